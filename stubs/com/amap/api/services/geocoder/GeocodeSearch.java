// Stand-in for the AMap search SDK geocoder (the map search service cannot be had). It answers
// only from what it is given: a point is reverse-geocoded to its own coordinates as the address
// text ("lat,lng"), in the city that the setting "wn.location.city" names, as the location
// stand-in does (default empty), with an empty province; a name is geocoded to itself, with a point only
// when the name is such a "lat,lng" text, else with none. Answers come on the main thread with
// result code 0.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.point;
        final RegeocodeResult result = new RegeocodeResult(
                new RegeocodeAddress(point.getLatitude() + "," + point.getLongitude(),
                        System.getProperty("wn.location.city", ""), ""));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 0);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        List<GeocodeAddress> addresses = new ArrayList<>();
        addresses.add(new GeocodeAddress(query.locationName, parsePoint(query.locationName)));
        final GeocodeResult result = new GeocodeResult(addresses);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGeocodeSearched(result, 0);
                }
            }
        });
    }

    /** The point of a "lat,lng" text, or null for any other name. */
    private static LatLonPoint parsePoint(String name) {
        if (name == null) {
            return null;
        }
        String[] parts = name.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new LatLonPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
