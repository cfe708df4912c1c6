// Stand-in for the GCM client library's GCMBroadcastReceiver: hands each push intent to the
// package's .GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
