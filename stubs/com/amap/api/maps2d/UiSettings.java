// Stand-in for the AMap 2D map SDK control settings; the values are kept, nothing is drawn.
package com.amap.api.maps2d;

public class UiSettings {
    boolean allGesturesEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean compassEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean scaleControlsEnabled = true;

    /**
     * Leaves the scroll and zoom flags unchanged, unlike the AMap SDK, where it switches every
     * gesture.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }
}
