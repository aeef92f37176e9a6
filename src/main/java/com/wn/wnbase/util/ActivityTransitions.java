package com.wn.wnbase.util;

import android.app.Activity;

import customer.res.AppResources;

/**
 * The page animations of BaseActivity: pages slide in on start and out on finish; the
 * alternate start fades.
 */
public class ActivityTransitions {

    public static void animateStart(Activity activity) {
        activity.overridePendingTransition(AppResources.AnimRes.page_start_in, AppResources.AnimRes.page_start_out);
    }

    public static void animateStartAlternate(Activity activity) {
        activity.overridePendingTransition(AppResources.AnimRes.abc_fade_in, AppResources.AnimRes.abc_fade_out);
    }

    public static void animateFinish(Activity activity) {
        activity.overridePendingTransition(AppResources.AnimRes.page_finish_in, AppResources.AnimRes.page_finish_out);
    }
}
