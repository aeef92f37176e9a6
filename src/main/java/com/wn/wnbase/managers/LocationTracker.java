/*
 * Keeps the device's last known position, address text and country code in one shared instance,
 * and chooses which location backend to start. start resets the ready flag and detects the country
 * from the mobile network. It then starts AmapLocationManager when the country is "cn", or
 * SystemLocationManager otherwise, passing the private listener. The listener copies each fix into
 * the fields, sets ready and posts an EmptyTagOne on the application bus so other code can read
 * the getters again. stop halts both backends whichever one was started.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import customer.tagged.EmptyTagOne;

import java.util.List;

/**
 * Location service.
 */
public class LocationTracker {
    public interface LocationCallback {
        void onLocationUpdated(double latitude, double longitude, float accuracy, float altitude, String address,
                String city, String district, String placeName);

        void onProvidersChanged(boolean gpsEnabled, boolean networkEnabled);

        void onProvidersDisabled(boolean gpsEnabled, boolean networkEnabled);
    }

    public boolean isReady() {
        return ready;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getPlaceName() {
        // An unset place name reads as an empty string, never null.
        return TextUtils.isEmpty(placeName) ? "" : placeName;
    }

    public String getAddress() {
        return address;
    }

    public String getCountryCode() {
        // Falls back to "CN" before start has run; detectCountryCode leaves a non-null code on
        // every path.
        return null == countryCode ? "CN" : countryCode;
    }

    public enum LocationProvider {
        GPS_LOCATION_PROVIDER, NETWORK_LOCATION_PROVIDER, MIXED_LOCATION_PROVIDER,
    }

    private String city;
    private String address;
    private String district;
    private String placeName;
    private double latitude;
    private double longitude;
    private float accuracy;
    private float altitude;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private boolean ready;
    private String countryCode;

    /**
     * Handed to whichever backend start picks. Each update overwrites the stored fix except
     * placeName, which keeps its previous value when the new one is empty.
     */
    private LocationCallback listener = new LocationCallback() {

        @Override
        public void onLocationUpdated(double latitude, double longitude, float accuracy, float altitude, String address,
                String city, String district, String placeName) {

            LocationTracker.this.latitude = latitude;
            LocationTracker.this.longitude = longitude;
            LocationTracker.this.address = address;
            LocationTracker.this.city = city;
            LocationTracker.this.district = district;
            LocationTracker.this.accuracy = accuracy;
            LocationTracker.this.altitude = altitude;

            ready = true;
            if (!TextUtils.isEmpty(placeName)) {
                LocationTracker.this.placeName = placeName;
            }
            // Posted after every field is written, so a subscriber reading the getters in response
            // finds the new values.
            WNBaseApplication.getBus().post(new EmptyTagOne());
        }

        @Override
        public void onProvidersChanged(boolean gpsEnabled, boolean networkEnabled) {
            LocationTracker.this.gpsEnabled = gpsEnabled;
            LocationTracker.this.networkEnabled = networkEnabled;
        }

        @Override
        public void onProvidersDisabled(boolean gpsEnabled, boolean networkEnabled) {
            // Stores the negation of each argument, unlike onProvidersChanged, which stores them
            // as given.
            LocationTracker.this.gpsEnabled = !gpsEnabled;
            LocationTracker.this.networkEnabled = !networkEnabled;
        }

    };

    private LocationManager locationManager;
    private static LocationTracker instance = null;

    /**
     * Created on the first call and then reused by later calls.
     */
    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }

        return instance;
    }

    /**
     * Stops both AmapLocationManager and SystemLocationManager.
     */
    public void stop() {
        AmapLocationManager.getInstance().stopLocation();
        SystemLocationManager.getInstance().stopLocation();
    }

    public void start(Context context) {
        // ready stays false until the first fix arrives through the listener; both provider flags
        // start as true.
        ready = false;
        gpsEnabled = true;
        networkEnabled = true;
        // Must run before the branches below, which read getCountryCode to choose the backend.
        detectCountryCode(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Branches on which of the network and GPS providers the device lists: GPS only, network
        // only, or both. If neither is listed, no backend is started and ready stays false.
        List<String> providers = locationManager.getAllProviders();
        if (!providers.contains(android.location.LocationManager.NETWORK_PROVIDER)
                && providers.contains(android.location.LocationManager.GPS_PROVIDER)) {
            // Compared case-insensitively because the code is either the lowercase ISO value from
            // getNetworkCountryIso or the "CN" default.
            if (getCountryCode().equalsIgnoreCase("cn")) {
                AmapLocationManager.getInstance().startLocation(context, LocationProvider.MIXED_LOCATION_PROVIDER,
                        60, 20, listener);
            } else {
                SystemLocationManager.getInstance().startLocation(
                        context,
                        LocationProvider.MIXED_LOCATION_PROVIDER,
                        60,
                        20,
                        listener);
            }
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)
                && !providers.contains(LocationManager.GPS_PROVIDER)) {
            if (getCountryCode().equalsIgnoreCase("cn")) {
                AmapLocationManager.getInstance().startLocation(context, LocationProvider.MIXED_LOCATION_PROVIDER,
                        60, 20, listener);
            } else {
                // Outside "cn" with no GPS provider, the system backend is asked for the network
                // provider alone; every other started case asks for MIXED_LOCATION_PROVIDER.
                SystemLocationManager.getInstance().startLocation(
                        context,
                        LocationProvider.NETWORK_LOCATION_PROVIDER,
                        60,
                        20,
                        listener);
            }
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)
                && providers.contains(LocationManager.GPS_PROVIDER)) {
            if (getCountryCode().equalsIgnoreCase("cn")) {
                AmapLocationManager.getInstance().startLocation(context, LocationProvider.MIXED_LOCATION_PROVIDER,
                        60, 20, listener);
            } else {
                SystemLocationManager.getInstance().startLocation(
                        context,
                        LocationProvider.MIXED_LOCATION_PROVIDER,
                        60,
                        20,
                        listener);
            }
        }
    }

    private void detectCountryCode(Context context) {
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneMgr != null) {
            countryCode = phoneMgr.getNetworkCountryIso();
            // A null or empty network country is replaced by "CN".
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "CN";
            }

            Log.d("LocationManager", "Get country code " + countryCode);
            if (getCountryCode().isEmpty()) {
                countryCode = "CN";
            }
        } else {
            // Without a telephony service the default "CN" is used, which sends start to
            // AmapLocationManager.
            countryCode = "CN";
            Log.d("LocationManager", "Use default country code " + countryCode);
        }
    }

}
