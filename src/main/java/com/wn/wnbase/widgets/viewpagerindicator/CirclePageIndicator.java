package com.wn.wnbase.widgets.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/** Dots for the pages of a ViewPager: ViewPagerIndicator's CirclePageIndicator under the name the code uses. */
public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator {
    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
