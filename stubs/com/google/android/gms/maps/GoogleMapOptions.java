// Stand-in for the Google maps options: each setter switches one map control or gesture; the
// start camera is kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {
    CameraPosition camera;
    /**
     * Only stored here: nothing reads these switches, unlike Google Maps, where these options set
     * the map's controls and gestures.
     */
    private final boolean[] switches = new boolean[8];

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        switches[2] = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        switches[3] = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        switches[4] = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        switches[5] = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        switches[7] = enabled;
        return this;
    }
}
