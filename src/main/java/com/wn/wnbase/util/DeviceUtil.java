package com.wn.wnbase.util;

import android.content.Context;
import android.content.pm.PackageManager;

import customer.common.DeviceInfoCollector;

/**
 * Device and app facts for the request headers and the image pickers. The details come from one
 * DeviceInfoCollector, filled on first use.
 */
public class DeviceUtil {

    private static DeviceInfoCollector collector;

    public static synchronized DeviceInfoCollector getCollector(Context context) {
        if (collector == null) {
            DeviceInfoCollector info = new DeviceInfoCollector();
            info.init(context, new DeviceInfoCollector.Constants());
            collector = info;
        }
        return collector;
    }

    /** The system HTTP agent, e.g. "Dalvik/2.1.0 (Linux; U; Android 9; ...)". */
    public static String getUserAgent(Context context) {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static String getAppVersion(Context context) {
        return getCollector(context).getVersionName();
    }

    public static String getDeviceId(Context context) {
        return getCollector(context).getDeviceId();
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
