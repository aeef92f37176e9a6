package com.wn.wnbase.widgets.pagerindicator;

import com.viewpagerindicator.IconPagerAdapter;

/** A pager adapter that names an indicator icon per page (ViewPagerIndicator's IconPagerAdapter). */
public interface IndicatorIconAdapter extends IconPagerAdapter {
    int getIndicatorIcon(int index);

    @Override
    default int getIconResId(int index) {
        return getIndicatorIcon(index);
    }
}
