package com.wn.wnbase.util;

import android.graphics.Typeface;

import com.wn.wnbase.application.WNBaseApplication;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, loaded once per path.
 */
public class FontUtil {

    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /** The typeface of the asset font at the path, or the default one if it cannot be loaded. */
    public static synchronized Typeface getTypeface(String assetPath) {
        Typeface typeface = typefaces.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(WNBaseApplication.getInstance().getAssets(), assetPath);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(assetPath, typeface);
        }
        return typeface;
    }
}
