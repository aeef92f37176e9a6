/*
 * Gathers app, phone, network, display, locale and CPU details once in init and serves them
 * through the DeviceInfoProvider getters. Most getters just return fields that init filled, so
 * init must run first. isPortrait, isPackageInstalled, getNetworkTypes, getLocation and
 * getMetaData query the system at call time instead. Each probe in init has its own try block, so
 * a failing source leaves only its own fields unset while the rest are still collected. Constants
 * supplies the screen-size separator, the placeholder for missing values and the two network
 * labels.
 */
package customer.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class DeviceInfoCollector implements DeviceInfoProvider {
    /**
     * These are instance fields, so a caller can pass its own set to init. With the defaults, a
     * missing value reads "unknown" and a screen size reads like "1920x1080".
     */
    public static class Constants {
        public String separator = "x";
        public String unknownValue = "unknown";
        public String cellType = "cell";
        public String wifiType = "wifi";
    }

    private Context mContext;
    private boolean mInited = false;
    private boolean mFailed = false;
    private boolean mLoading = false;

    private String mCachedDeviceId = null;
    private String mScreenSize;
    private int mHeight;
    private int mWidth;
    private String mAppName;
    private String mPackageName;
    private String mVersionName;
    private String mVersionCode;
    private String mLanguageCode;
    private String mCountryCode;
    private String mCountryName;
    private String mTimeZone;
    private String mMAC;
    private float mDensity;
    private String mOperatorName;
    private String mDeviceId;
    private Constants mConstants;
    private String mSubscriberId;
    private String mCpuModel;

    /**
     * Keeps the application context rather than the one passed in. Most values go through
     * trimSpaces, so a null or empty value becomes the placeholder and spaces are stripped, e.g.
     * an operator name "My Net" becomes "MyNet".
     */
    public void init(Context con, Constants constants) {
        mContext = con.getApplicationContext();
        mConstants = constants;

        mPackageName = trimSpaces(con.getPackageName());

        try {
            PackageManager pm = con.getPackageManager();
            mAppName = pm.getApplicationLabel(pm.getApplicationInfo(mPackageName, 0)).toString();
        } catch (Exception ex) {
            Logger.logException(ex, "Failed to lookup application label.  Make sure this is specified in your AndroidManifest.xml");
        }
        // Covers both a failed label lookup and an empty label; the package name then doubles as
        // the app name.
        if (TextUtils.isEmpty(mAppName)) {
            mAppName = mPackageName;
        }

        try {
            PackageInfo pi = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            mVersionName = trimSpaces(pi.versionName);
            mVersionCode = trimSpaces(String.valueOf(pi.versionCode));
        } catch (Exception ex) {
            Logger.logException(ex, "Get PackageInfo exception.");
        }

        try {
            // All four telephony values need READ_PHONE_STATE. Without it they stay null rather
            // than the placeholder, except the country code, which falls back to the default
            // locale below.
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
                mCountryCode = tm.getNetworkCountryIso();
                mDeviceId = trimSpaces(tm.getDeviceId());
                mSubscriberId = trimSpaces(tm.getSubscriberId());
                mOperatorName = trimSpaces(tm.getNetworkOperatorName());
            }
        } catch (Exception ex) {
            Logger.logException(ex, "Get TelephonyManager exception.");
        }

        // Also taken when the network country ISO came back empty, not only when the permission
        // was missing.
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = trimSpaces(Locale.getDefault().getCountry());
        }

        try {
            if (hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiManager wifi = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                mMAC = trimSpaces(info.getMacAddress());
            }
        } catch (Exception ex) {
            Logger.logException(ex, "Get WifiManager exception.");
        }

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager mWindowManager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
            Display display = mWindowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            mHeight = metrics.heightPixels;
            mWidth = metrics.widthPixels;
            // Height comes first: a display 1920 pixels high and 1080 wide gives "1920x1080". The
            // metrics are read only here, so this value is not refreshed after init.
            mScreenSize = String.valueOf(mHeight) + mConstants.separator + String.valueOf(mWidth);
            mDensity = metrics.density;
        } catch (Exception ex) {
            Logger.logException(ex, "Get WindowManager exception.");
        }

        try {
            Configuration conf = con.getResources().getConfiguration();
            if (conf != null && conf.locale != null) {
                mCountryName = trimSpaces(conf.locale.getDisplayName());
                mLanguageCode = trimSpaces(conf.locale.toString());
                // Takes the raw offset of the default time zone (the locale only picks the
                // calendar) in whole hours, without daylight saving. Integer division truncates
                // toward zero: +5:30 is 19,800,000 ms and gives 5, while -3:30 gives -3.
                mTimeZone = trimSpaces(String.valueOf(Calendar.getInstance(conf.locale).getTimeZone().getRawOffset() / (60 * 60 * 1000)));
            } else {
                // Only the country name and language code get the placeholder; the time zone stays
                // null in this case.
                mCountryName = mLanguageCode = mConstants.unknownValue;
            }
        } catch (Exception ex) {
            Logger.logException(ex, "Get Configuration exception.");
        }

        try {
            // Reads only the first line and keeps what follows its first colon, with spaces
            // removed: "Processor : ARM v7" gives "ARMv7". With no colon, indexOf returns -1, so
            // the whole line is kept.
            FileReader reader = new FileReader("/proc/cpuinfo");
            if (reader != null) {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(reader, 1024);
                    String line = in.readLine();
                    if (line != null) {
                        mCpuModel = trimSpaces(line.substring(line.indexOf(":") + 1));
                    }
                } catch (IOException ex) {
                    Logger.errorWithCause("Could not read from file /proc/cpuinfo", ex);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    reader.close();
                }
            }
        } catch (Exception ex) {
            Logger.errorWithCause("Could not open file /proc/cpuinfo", ex);
        }
    }

    /**
     * Checks the permissions granted to the host package, using the context that init stored.
     */
    public boolean hasPermission(String p) {
        return mContext.getPackageManager().checkPermission(p, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean isPortrait() {
        return mContext != null && mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns false before init as well as for a package the package manager does not know. The
     * result depends only on whether the lookup succeeds.
     */
    @Override
    public boolean isPackageInstalled(final String packageName) {
        boolean installed = false;
        if (mContext != null) {
            final PackageManager pm = mContext.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (final PackageManager.NameNotFoundException ignored) {
                installed = false;
            }
        }
        return installed;
    }

    @Override
    public String getAppName() {
        return mAppName;
    }

    @Override
    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public String getVersionName() {
        return mVersionName;
    }

    @Override
    public String getVersionCode() {
        return mVersionCode;
    }

    @Override
    public String getLanguageTag() {
        return mLanguageCode;
    }

    @Override
    public String getLocaleName() {
        return mCountryName;
    }

    @Override
    public String getTimeZoneOffset() {
        return mTimeZone;
    }

    @Override
    public String getMacAddress2() {
        return mMAC;
    }

    /**
     * Falls back in order: telephony device id, then MAC address, then the ANDROID_ID setting. A
     * field that is null, empty or equal to the placeholder is skipped, which matters because
     * trimSpaces stores the placeholder for missing values.
     */
    @Override
    public String getDeviceId() {
        if (!TextUtils.isEmpty(mDeviceId) && !mConstants.unknownValue.equals(mDeviceId)) {
            return mDeviceId;
        }
        if (!TextUtils.isEmpty(mMAC) && !mConstants.unknownValue.equals(mMAC)) {
            return mMAC;
        }
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getScreenSize() {
        return mScreenSize;
    }

    /**
     * Wi-Fi wins when connected and leaves the subtype as the placeholder. Otherwise a connected
     * mobile network gives the cell label and its subtype name, e.g. {"cell", "LTE"}. No context,
     * no ACCESS_NETWORK_STATE or no connection gives {"unknown", "unknown"}.
     */
    @Override
    public String[] getNetworkTypes() {
        String[] networks = new String[]{mConstants.unknownValue, mConstants.unknownValue};// first
        // is
        // type,
        // second
        // is
        // subtype
        if (mContext == null) {
            return networks;
        }

        if (!hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return networks;
        }

        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                networks[0] = mConstants.wifiType;
            } else {
                NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
                    networks[0] = mConstants.cellType;
                    networks[1] = mobileInfo.getSubtypeName();
                }
            }
        }

        return networks;
    }

    /**
     * Uses only last-known fixes and never requests a new one: GPS first if fine location is
     * granted, then the network provider if coarse location is granted. Returns null when neither
     * gives a fix, and also after any exception, which is logged.
     */
    @Override
    public Location getLocation() {

        Location l = null;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null) {
                    Logger.debug("get location from gps:" + l.getLatitude() + "," + l.getLongitude());
                    return l;
                }
            }
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null) {
                    Logger.debug("get location from network:" + l.getLatitude() + "," + l.getLongitude());
                    return l;
                }
            }
            Logger.warn("Could not get loction from GPS or Cell-id, lack ACCESS_COARSE_LOCATION or ACCESS_COARSE_LOCATION permission?");
        } catch (Exception ex) {
            Logger.logException(ex, "");
        }

        return null;
    }

    @Override
    public String getOperatorName() {
        return mOperatorName;
    }

    /**
     * Returns the toString of the manifest meta-data entry for key, so numeric or boolean entries
     * come back as text. A missing key, no meta-data, a failed lookup or a call before init all
     * give null.
     */
    @Override
    public String getMetaData(String key) {
        if (mContext != null) {
            try {
                final ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    Object metaData = ai.metaData.get(key);
                    if (metaData != null) {
                        return metaData.toString();
                    }
                }
            } catch (Exception ignored) {
                Logger.error("Could not read meta-data from AndroidManifest.xml.");
            }
        }

        return null;
    }

    @Override
    public String getCpuModel() {
        return mCpuModel;
    }

    /**
     * Removes only plain spaces, not tabs or other whitespace. init assigns mConstants before its
     * first call here, because the placeholder is read from it.
     */
    private String trimSpaces(String str) {
        if (TextUtils.isEmpty(str)) {
            return mConstants.unknownValue;
        }
        return str.replaceAll(" ", "");
    }

    private boolean mLoaded = false;
}
