// Stand-in for the Google maps coordinate; the code reads the latitude as field a and the
// longitude as field b.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double a;
    public final double b;

    public LatLng(double latitude, double longitude) {
        a = latitude;
        b = longitude;
    }
}
