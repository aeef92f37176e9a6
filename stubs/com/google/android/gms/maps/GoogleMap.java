// Stand-in for the Google map. No map renderer can be had, so it draws nothing; it keeps its
// markers, camera and click listeners so that the calling code runs. moveCamera and animateCamera
// both move the camera at once, clear() removes the markers. A tap on the view of its fragment is
// reported as a click at the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /** Marker click listener; true consumes the click. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    LatLng target;
    float zoom = 10f;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(CameraPosition camera) {
        if (camera != null) {
            target = camera.target;
            zoom = camera.zoom;
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
    }

    /** A tap on the map's view: reported as a click at the camera target. */
    void onTap() {
        if (mapClickListener != null && target != null) {
            mapClickListener.onMapClick(target);
        }
    }
}
