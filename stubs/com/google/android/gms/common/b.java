// Stand-in for the Google Play services availability check (under the short name the code
// calls). Play services cannot be had here, so it always answers 1, "service missing"; only 0
// would mean available.
package com.google.android.gms.common;

import android.content.Context;

public class b {
    public static int a(Context context) {
        return 1;
    }
}
