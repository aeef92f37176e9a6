// Stand-in for the Google map under the short names the code calls: a(listener) sets the map
// click (c.a) or marker click (c.b) listener, a(MarkerOptions) adds a marker, a/b(CameraUpdate)
// move the camera at once or animated, b() clears the markers. It draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class c extends GoogleMap {
    /** Map click listener. */
    public interface a {
        void a(LatLng latLng);
    }

    /** Marker click listener; true consumes the click. */
    public interface b {
        boolean a(com.google.android.gms.maps.model.c marker);
    }

    private a clickListener;
    private b markerClickListener;

    c() {
        super(null);
    }

    public void a(a listener) {
        clickListener = listener;
    }

    public void a(b listener) {
        markerClickListener = listener;
    }

    public com.google.android.gms.maps.model.c a(MarkerOptions options) {
        return addMarker(options);
    }

    public void a(CameraUpdate update) {
        moveCamera(update);
    }

    public void b(CameraUpdate update) {
        moveCamera(update);
    }

    public void b() {
        markers.clear();
    }

    @Override
    void onTap() {
        super.onTap();
        if (clickListener != null && target != null) {
            clickListener.a(target);
        }
    }
}
