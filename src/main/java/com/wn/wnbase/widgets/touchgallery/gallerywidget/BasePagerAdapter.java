/*
 * Base for pager adapters over a list of resource strings. Subclasses write instantiateItem, which
 * must add the page view to the container and return that same view, because isViewFromObject
 * compares identity and destroyItem removes the object as a view. The pager calls setPrimaryItem
 * again and again; the last position is remembered so the listener hears only real changes.
 */
package com.wn.wnbase.widgets.touchgallery.gallerywidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A pager adapter over a list of resources; it reports each newly shown page to its
 * PageChangeListener.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public interface PageChangeListener {
        void onPageSelected(int position);
    }

    protected final Context context;
    protected final List<String> resources;
    /**
     * Starting at -1 makes the first setPrimaryItem call, even for position 0, notify the
     * listener.
     */
    private int currentPosition = -1;
    private PageChangeListener pageChangeListener;

    public BasePagerAdapter(Context context, List<String> resources) {
        this.context = context;
        this.resources = resources;
    }

    public void setPageChangeListener(PageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of a crash.
        return resources == null ? 0 : resources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Example: once settled on page 2, further calls with 2 do nothing, and moving to 3
        // notifies once.
        if (position != currentPosition) {
            currentPosition = position;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
