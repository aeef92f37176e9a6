/*
 * Shows a 2D AMap centred at zoom 15 on the lat and lng intent extras, falling back to
 * AppConfig.defaultLatLng. A shop marker is placed there, and a second marker at the position
 * LocationTracker currently reports. The MapView is created with the saved state and receives
 * resume, pause and destroy from the matching activity callbacks.
 */
package com.wn.wnbase.activities;

import android.os.Bundle;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.wn.wnbase.managers.LocationTracker;

import com.wn.customer.R;
import customer.config.AppConfig;

/**
 * Address map Activity
 */

public class CommonMapActivity extends BaseActivity {

    private MapView mapView;
    private double latitude;
    private double longitude;
    private AMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();

        setContentView(R.layout.activity_map);
        setTitle("地图");

        // Each coordinate falls back on its own, so an intent carrying only lat gets the default
        // longitude.
        latitude = this.getIntent().getDoubleExtra("lat", AppConfig.defaultLatLng[0]);
        longitude = this.getIntent().getDoubleExtra("lng", AppConfig.defaultLatLng[1]);

        initMap(savedInstanceState);
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = (MapView)findViewById(R.id.amap);
        // The MapView must receive onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();

        LatLng targetLatLng = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 15));

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.position(targetLatLng);
        markerOption.draggable(false);
        markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.shop));
        map.addMarker(markerOption);

        // These locals shadow the fields, so the second marker uses the tracker's position, not
        // the intent's.
        double latitude = LocationTracker.getInstance().getLatitude();
        double longitude = LocationTracker.getInstance().getLongitude();

        MarkerOptions markerOption1 = new MarkerOptions();
        markerOption1.position(new LatLng(latitude, longitude));
        markerOption1.draggable(false);
        markerOption1.icon(BitmapDescriptorFactory.fromResource(R.drawable.me_zh));
        map.addMarker(markerOption1);
    }

    /**
     * Lifecycle calls are passed on to the MapView, which needs them to resume, pause and release
     * its map.
     */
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
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
