/*
 * Supplies a ViewPager with a caller-built list of views, adding each page's view to the container
 * when the pager asks for it and removing it when the pager discards that page.
 */
package com.wn.customer.fragments.homepage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class AdCarouselAdapter  extends PagerAdapter {
    private List<View> views ;

    public AdCarouselAdapter(List<View> lists) {
        this.views = lists;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    public int getCount() {
        return views.size();
    }

    /**
     * An identity check is enough because instantiateItem returns the page view itself as the page
     * key.
     */
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
