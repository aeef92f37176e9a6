/*
 * Holds one shared flag for whether Google Play services are available. getInstance creates the
 * instance once under the class lock, and init fills the flag using the application context.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;

/**
 * 地图资源管理类，检查 Google Play 服务是否可用
 */
public class MapServiceManager {
    private static MapServiceManager instance;
    private Context context;
    private boolean playServicesAvailable;

    public synchronized static MapServiceManager getInstance() {
        if (instance == null) {
            instance = new MapServiceManager();
            Log.d("MapManager", "Create MapManager");
        }
        return instance;
    }


    /**
     * Any exception thrown by the check counts as unavailable rather than propagating.
     */
    private boolean checkPlayServices(Context context) {
        try {
            // 返回 0 表示服务可用
            if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void init() {
        context = WNBaseApplication.getInstance();
        if (checkPlayServices(context)) {
            this.playServicesAvailable = true;
        } else {
            this.playServicesAvailable = false;
        }
    }
}
