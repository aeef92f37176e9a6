/*
 * Static lookups that read the app's state from the system: whether the app's process is in the
 * foreground, plus the version name, debuggable flag and version code taken from the package
 * manager.
 */
package com.wn.wnbase.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.List;

/**
 * Facts about the running build and process.
 */
public class BuildInfo {

    /** True while one of the app's activities is in the foreground. */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Either the service or the process list may be null, and both cases are treated as "not
        // in the foreground".
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process whose name equals the package name counts, and the first such
            // process found decides the result.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppForeground(Context context) {
        return isAppInForeground(context);
    }

    private static PackageInfo packageInfo() {
        // Requires the application instance to exist, and a failed lookup yields null.
        Context context = WNBaseApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        // Returns "" when the package info or its version name is missing.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** A test build is a debuggable one. */
    public static boolean isTestVersion() {
        // Tests the debuggable bit in the application flags.
        return (WNBaseApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The internal build number, the version code. */
    public static String getTestVersion() {
        PackageInfo info = packageInfo();
        // The int version code turned into text, or "" when no package info is available.
        return info == null ? "" : String.valueOf(info.versionCode);
    }
}
