/*
 * Vibrates the device once with a fixed pattern, through a lazily created shared instance that
 * holds the system vibrator service from the application context.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.os.Vibrator;

import com.wn.wnbase.application.WNBaseApplication;

public class VibrateManager {

    private static VibrateManager instance;

    public static VibrateManager getInstance() {
        if (instance == null) {
            instance = new VibrateManager(WNBaseApplication.getInstance());
        }
        return instance;
    }

    private Context context;

    Vibrator vibrator;

    public VibrateManager(Context context) {
        this.context = context;
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate() {
        // Alternating off and on durations in ms: wait 1000, buzz 10, pause 100, buzz 1000.
        long[] pattern = {1000, 10, 100, 1000};

        // -1: play the pattern once, no repeat
        vibrator.vibrate(pattern, -1);

    }
}
