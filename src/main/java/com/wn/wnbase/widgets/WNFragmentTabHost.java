package com.wn.wnbase.widgets;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

/**
 * The main screen's tab host. tabSwitchBlocked records that the last switch was refused and
 * turned back (a tab behind a first-use tip).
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
