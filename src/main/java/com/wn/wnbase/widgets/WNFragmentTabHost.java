package com.wn.wnbase.widgets;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host. tabSwitchBlocked is set while a switch is held back behind the
 * grab-job entry dialog, and cleared when the dialog closes.
 */
public class WNFragmentTabHost extends FragmentTabHost {

    public boolean tabSwitchBlocked = false;

    public WNFragmentTabHost(Context context) {
        super(context);
    }

    public WNFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
