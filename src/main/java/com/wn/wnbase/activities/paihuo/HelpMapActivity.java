/*
 * Shows a map with one marker for the caller's own position and one marker per entry in a list of
 * other markers, all read from intent extras in onCreate. refreshMarkers clears the map and
 * redraws every marker; each other marker's icon is a bitmap drawn from its applicant. The invoke
 * source decides where the camera starts. The remaining callbacks pass each activity lifecycle
 * event on to the MapView.
 */
package com.wn.wnbase.activities.paihuo;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.activities.BaseActivity;
import com.wn.wnbase.managers.paihuo.entry.WNMarker;

import com.wn.customer.R;
import customer.applicant.view.ApplicantView;

import java.util.List;

public class HelpMapActivity extends BaseActivity {

    private WNMarker selfMarker;
    private List<WNMarker> otherMarkers;
    private MapView mapView;

    private AMap aMap;
    /**
     * Comes from the "invoke_source" extra and only controls camera placement in refreshMarkers.
     */
    private int invokeSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_map);

        initActionBar();
        setTitle("地图");

        // Defaults to 1 when the extra is absent, so the camera then centres on the self marker.
        invokeSource = getIntent().getIntExtra("invoke_source", 1);
        selfMarker = getIntent().getParcelableExtra("key_me");
        otherMarkers = getIntent().getParcelableArrayListExtra("key_other");

        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView must get onCreate with the saved state before getMap is called and markers
        // are drawn.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        refreshMarkers();
    }

    private void refreshMarkers() {
        // Clearing first lets this method run again without stacking duplicate markers.
        aMap.clear();

        LatLng latLng = selfMarker.getLatLng();
        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(latLng);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.wo));
        aMap.addMarker(markerOption);
        // With source 1 the camera centres on the self marker at zoom 15.
        if (invokeSource == 1) {
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }

        for (WNMarker marker : otherMarkers) {

            latLng = marker.getLatLng();
            markerOption = new MarkerOptions();
            markerOption.position(latLng);

            // The icon is rendered from a view built for this marker's applicant rather than
            // loaded from a resource.
            Bitmap bitmap = new ApplicantView(this, marker.getApplicant()).getApplicantBitmap();
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

            aMap.addMarker(markerOption);

            // With source 2 the camera centres only when exactly one other marker exists; with
            // three markers it stays at the map's default view.
            if (invokeSource == 2 && otherMarkers.size() == 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
