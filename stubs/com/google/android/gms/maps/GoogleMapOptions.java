// Stand-in for the Google maps options, with the short setter names the code calls (each
// switches one map control or gesture); the start camera is kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {
    CameraPosition camera;
    private final boolean[] switches = new boolean[8];

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions c(boolean enabled) {
        switches[2] = enabled;
        return this;
    }

    public GoogleMapOptions d(boolean enabled) {
        switches[3] = enabled;
        return this;
    }

    public GoogleMapOptions e(boolean enabled) {
        switches[4] = enabled;
        return this;
    }

    public GoogleMapOptions f(boolean enabled) {
        switches[5] = enabled;
        return this;
    }

    public GoogleMapOptions h(boolean enabled) {
        switches[7] = enabled;
        return this;
    }
}
