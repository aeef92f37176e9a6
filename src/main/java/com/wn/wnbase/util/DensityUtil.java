/*
 * Thin static wrappers over the context's resources for screen density and dimension sizes.
 */
package com.wn.wnbase.util;

import android.content.Context;

/**
 * Screen density helpers.
 */
public class DensityUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** A dimension resource in whole pixels. */
    public static int getDimensionPixels(Context context, int dimenId) {
        // Rounds to whole pixels, and keeps any nonzero size at least one pixel.
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    public static int getDimenPixels(Context context, int dimenId) {
        return getDimensionPixels(context, dimenId);
    }
}
