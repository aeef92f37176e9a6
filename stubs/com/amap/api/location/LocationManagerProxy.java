// Stand-in for the AMap location SDK's location manager. There is no positioning device, so it
// reports the position that settings give: Java system properties "wn.location.lat" and
// "wn.location.lng" (default customer.config.AppConfig.defaultLatLng) and "wn.location.city"
// (default empty). The address text is the coordinates themselves. A fix is delivered on the
// main thread right after requestLocationData; then the setting is read again every minTime
// milliseconds (when > 0) until removeUpdates, and a fix is delivered when it lies at least
// minDistance metres from the last one delivered.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import customer.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Runnable> requests = new HashMap<>();

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy();
        }
        return instance;
    }

    public void requestLocationData(final String provider, final long minTime, final float minDistance,
                                    final AMapLocationListener listener) {
        removeUpdates(listener);
        Runnable report = new Runnable() {
            private AMapLocation last;

            @Override
            public void run() {
                AMapLocation location = currentLocation(provider);
                if (last == null || last.distanceTo(location) >= minDistance) {
                    last = location;
                    listener.onLocationChanged(location);
                }
                if (minTime > 0 && requests.get(listener) == this) {
                    handler.postDelayed(this, minTime);
                }
            }
        };
        requests.put(listener, report);
        handler.post(report);
    }

    public void removeUpdates(AMapLocationListener listener) {
        Runnable report = requests.remove(listener);
        if (report != null) {
            handler.removeCallbacks(report);
        }
    }

    /** The position that the settings name, as a fix from the given provider. */
    static AMapLocation currentLocation(String provider) {
        double lat = setting("wn.location.lat", AppConfig.defaultLatLng[0]);
        double lng = setting("wn.location.lng", AppConfig.defaultLatLng[1]);
        AMapLocation location = new AMapLocation(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setCity(System.getProperty("wn.location.city", ""));
        location.setAddress(lat + "," + lng);
        return location;
    }

    private static double setting(String name, double defaultValue) {
        try {
            return Double.parseDouble(System.getProperty(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
