package com.wn.wnbase.util;

import android.app.Activity;

import com.wn.customer.R;

/**
 * The page animations of BaseActivity: pages slide in on start and out on finish; the
 * alternate start fades.
 */
public class ActivityTransitions {

    public static void animateStart(Activity activity) {
        activity.overridePendingTransition(R.anim.page_start_in, R.anim.page_start_out);
    }

    public static void animateStartAlternate(Activity activity) {
        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    public static void animateFinish(Activity activity) {
        activity.overridePendingTransition(R.anim.page_finish_in, R.anim.page_finish_out);
    }
}
