package com.wn.wnbase.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.wn.wnbase.managers.NetworkManager;
import com.wn.wnbase.util.DeviceUtil;

import customer.config.AppConfig;

/**
 * The process-wide start-up work of WNBaseApplication.onCreate: init runs first, before any other
 * set-up, and start runs last, after the application's own onAppStarted.
 */
public class StartupTasks {

    /** Turns debug logging on for debuggable builds and reads the device details once. */
    public static void init(Context context) {
        AppConfig.debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        DeviceUtil.getCollector(context);
    }

    /** Starts the connectivity watch that the screens observe. */
    public static void start(WNBaseApplication application) {
        NetworkManager.getInstance().start(application);
    }
}
