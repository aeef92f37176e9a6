/*
 * Feeds platform location fixes from the GPS and network providers to one
 * LocationTracker.LocationCallback, adding a city and street address from Geocoder. startLocation
 * stores the context and callback, fetches the system LocationManager on first use, and registers
 * this object with one or both providers. The platform then drives onLocationChanged and the
 * provider hooks until stopLocation unregisters it. startLocation must run before any fix arrives,
 * because the Geocoder is built from the stored context. isBetterLocation is a static helper that
 * ranks two fixes by age, accuracy and provider.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.wn.wnbase.managers.LocationTracker.LocationCallback;
import com.wn.wnbase.managers.LocationTracker.LocationProvider;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位
 */
public class SystemLocationManager implements LocationListener {
    private LocationManager locationManager;
    private Context context;
    private LocationCallback listener;

    private static SystemLocationManager instance;

    /**
     * Creates one shared instance on first call; the public constructor still allows separate
     * instances, each with its own registrations.
     */
    public static SystemLocationManager getInstance() {
        if (instance == null) {
            instance = new SystemLocationManager();
        }
        return instance;
    }

    public SystemLocationManager() {

    }

    public void startLocation(Context context, LocationTracker.LocationProvider provider,
                              int timeInterval, int distance, LocationCallback listener) {
        this.context = context;
        this.listener = listener;
        if (locationManager == null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        switch (provider) {

        }

        // MIXED enters both blocks, so fixes from GPS and network both reach the same listener.
        // Each registration uses a fixed minimum of 600000 ms (ten minutes) and 100 metres.
        if (provider == LocationProvider.GPS_LOCATION_PROVIDER
                || provider == LocationProvider.MIXED_LOCATION_PROVIDER) {
            // Each request has its own try. An exception from one provider, such as a
            // SecurityException when location permission is missing, is printed, and the other
            // provider is still requested.
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 600000L, 100, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (provider == LocationProvider.NETWORK_LOCATION_PROVIDER
                || provider == LocationProvider.MIXED_LOCATION_PROVIDER) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 600000L, 100, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void stopLocation() {
        // One removeUpdates covers both providers because they share this listener. The
        // LocationManager is kept for the next startLocation.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Two nulls compare equal; a null against a non-null string does not.
     */
    private static boolean equalsNullSafe(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equals(s2);
    }

    /**
     * A fix 3 minutes newer wins outright, and one 3 minutes older loses. Within two minutes, take
     * a fix 1 minute newer with accuracy 50 against 30: accuracyDelta is 20, so it is less
     * accurate but not by more than 200, and it wins only when both fixes come from the same
     * provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
        boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = equalsNullSafe(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * The most recent fix received, used as the comparison base for isBetterLocation.
     */
    private Location lastLocation;

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            } else {
                lastLocation = location;
            }
            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lng = lastLocation.getLongitude();
                float speed = 0;
                float bearing = 0;
                String detailAddr = "";

                String provinceName = "";
                String cityName = "";
                String districtName = "";

                // Speed and bearing are reported only for gps fixes; province and district are
                // always sent empty from this class.
                if (location.getProvider().equalsIgnoreCase("gps")) {
                    speed = location.getSpeed();
                    bearing = location.getBearing();
                }

                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                List<Address> addrList = null;
                try {
                    // Asks for at most one address at the fix; getFromLocation is synchronous and
                    // runs on the thread delivering the callback.
                    addrList = gcd.getFromLocation(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(), 1);
                    if (addrList != null && addrList.size() > 0) {
                        cityName = addrList.get(0).getLocality();
                        // Locality is preferred for the city, with sub-locality as the fallback.
                        if (cityName == null) {
                            cityName = addrList.get(0).getSubLocality();
                        }
                        // The address joins city, sub-locality, thoroughfare and sub-thoroughfare
                        // with no separators and skips null parts.
                        detailAddr = cityName +
                                (addrList.get(0).getSubLocality() == null ? "" : addrList
                                        .get(0).getSubLocality()) +
                                (addrList.get(0).getThoroughfare() == null ? "" : addrList
                                        .get(0).getThoroughfare()) +
                                (addrList.get(0)
                                        .getSubThoroughfare() == null ? "" : addrList
                                        .get(0).getSubThoroughfare());
                    }
                } catch (IOException e) {
                    // On an IOException the callback still fires, with coordinates but an empty
                    // city and address.
                    Log.e("Google Map", e.getLocalizedMessage());
                }
                if (listener != null) {
                    listener.onLocationUpdated(lat, lng, speed, bearing, provinceName,
                            cityName, districtName, detailAddr);
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener != null) {
            // Provider names are matched by substring, so "gps" reports (true, false) and
            // "network" reports (false, true).
            listener.onProvidersDisabled(provider.contains(LocationManager.GPS_PROVIDER),
                    provider.contains(LocationManager.NETWORK_PROVIDER));
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (listener != null) {
            listener.onProvidersChanged(provider.contains(LocationManager.GPS_PROVIDER),
                    provider.contains(LocationManager.NETWORK_PROVIDER));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
