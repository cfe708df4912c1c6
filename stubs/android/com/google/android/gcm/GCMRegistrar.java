// Stand-in for the GCM client library's GCMRegistrar and for the push service behind it: the
// registration id is kept in the app's preferences, and register() answers as the push service
// does, with a new id in a REGISTRATION broadcast to the app.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent registration = new Intent(GCMBroadcastReceiver.REGISTRATION);
        registration.setPackage(context.getPackageName());
        registration.addCategory(context.getPackageName());
        registration.putExtra("registration_id", UUID.randomUUID().toString());
        context.sendBroadcast(registration);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
}
