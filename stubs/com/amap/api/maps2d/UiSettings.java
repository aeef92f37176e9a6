// Stand-in for the AMap 2D map SDK control settings; the values are kept, nothing is drawn.
package com.amap.api.maps2d;

public class UiSettings {
    boolean allGesturesEnabled = true;
    boolean zoomControlsEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
