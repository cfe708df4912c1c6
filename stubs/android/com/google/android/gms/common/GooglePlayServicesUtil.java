// Stand-in for Google Play services' availability check: the map stand-in needs no services, so
// they are always there (0, SUCCESS).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
