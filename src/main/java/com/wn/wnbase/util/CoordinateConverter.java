package com.wn.wnbase.util;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Converts between the map's LatLng and the search service's LatLonPoint; both are plain
 * latitude/longitude pairs in the same coordinate system.
 */
public class CoordinateConverter {

    public static LatLng convert(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    public static LatLonPoint convert(LatLng latLng) {
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }

    public static LatLng toLatLng(LatLonPoint point) {
        return convert(point);
    }

    public static LatLonPoint toLatLonPoint(LatLng latLng) {
        return convert(latLng);
    }
}
