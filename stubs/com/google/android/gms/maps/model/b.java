// Stand-in for the Google maps marker image factory under the short name the code calls:
// a(resourceId) is the image of that drawable.
package com.google.android.gms.maps.model;

public class b {
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
