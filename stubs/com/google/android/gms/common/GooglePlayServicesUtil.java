// Stand-in for the Google Play services availability check. Play services cannot be had here,
// so it always answers 1, "service missing"; only 0 would mean available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
