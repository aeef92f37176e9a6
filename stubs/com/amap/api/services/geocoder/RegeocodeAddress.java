// Stand-in for the AMap search SDK reverse geocoding answer.
package com.amap.api.services.geocoder;

/**
 * Only three fields; AMap's also carries district, roads, POIs.
 */
public class RegeocodeAddress {
    private final String formatAddress;
    private final String city;
    private final String province;

    RegeocodeAddress(String formatAddress, String city, String province) {
        this.formatAddress = formatAddress;
        this.city = city;
        this.province = province;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }
}
