/*
 * Process-wide Otto Bus singleton that accepts posts from any thread but delivers them on the
 * Android main thread, hopping through a main-looper Handler when needed.
 */
package com.wn.wnbase.managers;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class MainThreadDispatcher extends Bus {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private static MainThreadDispatcher instance;

    public MainThreadDispatcher() {
        super(ThreadEnforcer.ANY);
    }

    public static synchronized MainThreadDispatcher getInstance() {
        if (instance == null) {
            instance = new MainThreadDispatcher();
        }
        return instance;
    }


    @Override
    public void post(final Object obj) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(obj); // Already on main thread, safe to call directly
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The qualified MainThreadDispatcher.super is required here because inside the
                    // Runnable a plain super would not refer to Bus.
                    MainThreadDispatcher.super.post(obj); // Dispatch to main thread
                }
            });
        }
    }
}
