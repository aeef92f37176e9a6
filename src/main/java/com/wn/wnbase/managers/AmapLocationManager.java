/*
 * Wraps the AMap location proxy as one shared instance and passes its fixes to a single
 * LocationTracker.LocationCallback. startLocation stores the callback, fetches the proxy on first
 * use, turns the provider choice into the string the proxy expects, and registers this object as
 * the listener. After that the proxy drives onLocationChanged and the provider enable and disable
 * hooks. stopLocation unregisters and drops the proxy, so a later startLocation fetches it again.
 * A later startLocation replaces the stored callback, and only the latest callback hears about
 * fixes.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.wn.wnbase.managers.LocationTracker.LocationCallback;

public class AmapLocationManager implements AMapLocationListener {
    public static String TAG = "LocationGaodeManager";
    private LocationManagerProxy locationManager;
    private LocationCallback listener;

    private static AmapLocationManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static AmapLocationManager getInstance() {
        if (instance == null) {
            instance = new AmapLocationManager();
        }
        return instance;
    }

    /**
     * Clearing the proxy after removeUpdates means startLocation must run again before any further
     * fixes arrive.
     */
    public void stopLocation() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (locationManager != null) {
            locationManager = null;
        }
    }

    public void startLocation(Context context, LocationTracker.LocationProvider provider,
                              int timeInterval, int distance,
                              LocationCallback listener) {
        this.listener = listener;
        if (locationManager == null) {
            locationManager = LocationManagerProxy.getInstance(context);
        }
        // Starts at network, so any provider value not matched below falls back to network; MIXED
        // maps to the proxy's lbs mode.
        String providerStr = "network";
        switch (provider) {
            case GPS_LOCATION_PROVIDER:
                providerStr = "gps";
                break;
            case NETWORK_LOCATION_PROVIDER:
                providerStr = "network";
                break;
            case MIXED_LOCATION_PROVIDER:
                providerStr = "lbs";
                break;
        }
        // timeInterval is taken in seconds and converted to milliseconds, so 5 becomes 5000;
        // distance is passed through unchanged.
        locationManager.requestLocationData(providerStr, timeInterval * 1000, distance, this);
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location != null) {
            // Only a fix whose AMap error code is 0 reaches the callback.
            if (location.getAMapException().getErrorCode() == 0) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                String detailAddr = "";
                float speed = 0;
                float bearing = 0;
                String provinceName = "";
                String cityName = "";
                String districtName = "";

                // Speed, bearing and district are read only for gps fixes, so other fixes report
                // 0, 0 and an empty district; the address stays empty when AMap gives none.
                if (location.getProvider().equalsIgnoreCase("gps")) {
                    speed = location.getSpeed();
                    bearing = location.getBearing();
                    provinceName = location.getProvince();
                    cityName = location.getCity();
                    districtName = location.getDistrict();
                    if (!TextUtils.isEmpty(location.getAddress())) {
                        detailAddr = location.getAddress();
                    }
                } else {
                    provinceName = location.getProvince();
                    cityName = location.getCity();
                    if (!TextUtils.isEmpty(location.getAddress())) {
                        detailAddr = location.getAddress();
                    }
                }

                if (listener != null) {
                    listener.onLocationUpdated(lat, lng, speed, bearing, provinceName, cityName, districtName, detailAddr);
                }
            }
            Log.d("TAG", "" + location.getAMapException().getErrorCode()
            );
        }
        if (location != null) {
            Log.d("TAG", "" + location.getAMapException().getErrorCode()
            );
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged ");
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null) {
            listener.onProvidersDisabled(provider.contains(LocationManager.GPS_PROVIDER),
                    provider.contains(LocationManager.NETWORK_PROVIDER));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "onStatusChanged " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (listener != null) {
            listener.onProvidersChanged(provider.contains(LocationManager.GPS_PROVIDER),
                    provider.contains(LocationManager.NETWORK_PROVIDER));
        }
    }
}
