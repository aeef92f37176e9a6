// Stand-in for the AMap 2D map SDK initializer; there is no map engine to start.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.RemoteException;

public class MapsInitializer {
    public static void initialize(Context context) throws RemoteException {
    }
}
