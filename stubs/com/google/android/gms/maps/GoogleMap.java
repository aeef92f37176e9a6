// Stand-in for the Google map. No map renderer can be had, so it draws nothing; it keeps its
// markers, camera and click listener so that the calling code runs. A tap on the view of its
// fragment is reported as a click at the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    final List<com.google.android.gms.maps.model.c> markers = new ArrayList<>();
    LatLng target;
    float zoom = 10f;
    private OnMapClickListener mapClickListener;

    GoogleMap(CameraPosition camera) {
        if (camera != null) {
            target = camera.target;
            zoom = camera.zoom;
        }
    }

    public com.google.android.gms.maps.model.c addMarker(MarkerOptions options) {
        com.google.android.gms.maps.model.c marker = new com.google.android.gms.maps.model.c(markers, options);
        markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    /** A tap on the map's view: reported as a click at the camera target. */
    void onTap() {
        if (mapClickListener != null && target != null) {
            mapClickListener.onMapClick(target);
        }
    }
}
