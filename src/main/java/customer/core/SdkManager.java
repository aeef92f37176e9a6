package customer.core;

import android.content.Context;

import customer.common.DeviceInfoCollector;
import customer.common.DeviceInfoProvider;

/**
 * Holds the application context and the device facts of the ad code; init must run first.
 */
public final class SdkManager {
    private static SdkManager instance;
    private Context context;
    private DeviceInfoCollector deviceInfo;

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        deviceInfo = new DeviceInfoCollector();
        deviceInfo.init(this.context, new DeviceInfoCollector.Constants());
    }

    public Context getContext() {
        return context;
    }

    public DeviceInfoProvider getDeviceInfo() {
        return deviceInfo;
    }
}
