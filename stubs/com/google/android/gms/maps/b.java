// Stand-in for the Google maps camera change factory, under the short name the code calls:
// a(target, zoom) makes a change to that target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b {
    public static CameraUpdate a(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
