package com.wn.wnbase.widgets.pagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * One icon per page of a ViewPager whose adapter is an {@link IndicatorIconAdapter}:
 * ViewPagerIndicator's IconPageIndicator under the name the code uses.
 */
public class IconPageIndicator extends com.viewpagerindicator.IconPageIndicator {
    public IconPageIndicator(Context context) {
        super(context);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
