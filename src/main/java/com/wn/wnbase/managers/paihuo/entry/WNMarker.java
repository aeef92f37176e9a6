package com.wn.wnbase.managers.paihuo.entry;

import com.amap.api.maps2d.model.LatLng;

/**
 * A person's position on a help request map, titled with the person's name ("me" for the user).
 */
public class WNMarker {

    private final LatLng latLng;
    private final String title;

    public WNMarker(LatLng latLng, String title) {
        this.latLng = latLng;
        this.title = title;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** The name of the person the marker stands for. */
    public String getApplicant() {
        return title;
    }
}
