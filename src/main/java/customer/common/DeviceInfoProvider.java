/*
 * Read-only source of device and app facts for the ad code; most answers come back as strings,
 * while network types are an array and the location is an android Location.
 */
package customer.common;

import android.location.Location;

/**
 * Facts about the device and the app that the ad code reads.
 */
public interface DeviceInfoProvider {
    boolean isPortrait();

    boolean isPackageInstalled(String packageName);

    String getAppName();

    String getPackageName();

    String getVersionName();

    String getVersionCode();

    String getLanguageTag();

    String getLocaleName();

    String getTimeZoneOffset();

    String getMacAddress2();

    String getDeviceId();

    String getScreenSize();

    String[] getNetworkTypes();

    Location getLocation();

    String getOperatorName();

    String getMetaData(String key);

    String getCpuModel();
}
