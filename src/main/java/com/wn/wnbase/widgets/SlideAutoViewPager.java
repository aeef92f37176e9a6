/*
 * ViewPager that loops over a fixed list of page views and can advance on a timer. init stores the
 * pages, builds one indicator per page and installs LoopPagerAdapter. For two or more pages the
 * adapter reports Integer.MAX_VALUE virtual positions, maps each to a real page by modulo, and
 * starts near the middle so both directions have room. With a non-zero interval and several pages,
 * init also slows page changes and pauses the timer while touched. The owner starts the timer with
 * startAutoScroll and stops it with stopAutoScroll.
 */
package com.wn.wnbase.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import customer.state.ImageUrlHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlideAutoViewPager extends ViewPager {

    /**
     * Auto-advance period in ms. A value of 0 skips the custom scroller and the touch listener in
     * init.
     */
    int interval = 0;
    /**
     * previousIndex and currentIndex are real page indexes from 0 to size - 1, used to move the
     * selected indicator.
     */
    int previousIndex = 0;
    int currentIndex = 0;
    /**
     * Set by startAutoScroll; stopAutoScroll cancels it and sets it back to null.
     */
    Timer timer;
    List<View> pageViews;
    /**
     * Used to inflate the indicators and to post timer ticks onto the UI thread.
     */
    Activity activity;

    private ImageLoader imageLoader;

    private DisplayImageOptions displayOptions;

    private List<String> imageUrls;

    public SlideAutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Optional. When all three values are non-null, each page view is cast to ImageView and loaded
     * from the URL at its real index, so there must be at least as many URLs as pages.
     */
    public void setImages(ImageLoader imageLoader, DisplayImageOptions displayOptions,
            List<String> imageUrls) {
        this.imageLoader = imageLoader;
        this.displayOptions = displayOptions;
        this.imageUrls = imageUrls;
    }

    /**
     * Call once after construction. layout may be null to skip indicators. itemlayout is inflated
     * once per page, and indicator is the id inside it whose background switches between
     * indicatorSelected and indicatorUnselected.
     */
    public void init(Activity activity, List<View> pageViews, int interval,
                     final LinearLayout layout, final int itemlayout,
                     final int indicator, final int indicatorSelected, final int indicatorUnselected) {
        this.activity = activity;
        this.pageViews = pageViews;
        this.interval = interval;

        // setupIndicators reads activity and pageViews, so both must be assigned first.
        setupIndicators(layout, itemlayout, indicator, indicatorSelected,
            indicatorUnselected);

        setAdapter(new LoopPagerAdapter());

        if ((interval != 0) && (pageViews.size() > 1)) {
            // When the reflection in attachTo succeeds, each page change, swiped or timer-driven,
            // takes 1100 ms.
            DurationScroller scroller = new DurationScroller(activity);
            scroller.attachTo(this, 1100);

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch except a release or cancel stops the timer, and a release or
                    // cancel restarts it, so auto-advance pauses while a finger is down.
                    // Returning false lets the pager still handle swipes.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        startAutoScroll();
                    } else {
                        stopAutoScroll();
                    }
                    return false;
                }
            });
        }

        // A single page has an adapter count of 1, so it needs no middle offset.
        if (this.pageViews.size() > 1) {
            // Start in the middle of the virtual page range so the user can scroll both ways.
            int middle = 0;
            int max = Integer.MAX_VALUE / 2;
            int size = this.pageViews.size();
            // Largest multiple of size not above MAX_VALUE / 2, so the start maps to real page 0.
            // For size 4: max = 1073741823, max % 4 = 3, middle = 1073741820.
            middle = max - (max % size);
            this.setCurrentItem(middle);
        }
    }

    private void setupIndicators(final LinearLayout layout,
                                 final int itemlayout, final int indicator,
                                 final int indicatorSelected,
                                 final int indicatorUnselected) {
        if (layout != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);

            for (int i = 0; i < pageViews.size(); i++) {
                View v = inflater.inflate(itemlayout, null);
                layout.addView(v);
            }

            // The first indicator starts selected, matching the start position that maps to page
            // 0. Child 0 must exist, so the list needs at least one page.
            View v = layout.getChildAt(0);
            v.findViewById(indicator).setBackgroundResource(indicatorSelected);

            setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Virtual to real index; for example, position 1073741825 with 4 pages gives
                    // 1. The old indicator is cleared before the new one is marked.
                    currentIndex = position % pageViews.size();

                    View v = layout.getChildAt(previousIndex);
                    v.findViewById(indicator).setBackgroundResource(
                            indicatorUnselected);

                    v = layout.getChildAt(currentIndex);
                    v.findViewById(indicator).setBackgroundResource(
                            indicatorSelected);

                    previousIndex = currentIndex;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    public int getCurIndex() {
        return currentIndex;
    }

    public void stopAutoScroll() {
        if (timer != null) {
            timer.cancel();
            timer = null;

        }
    }

    /**
     * Creates a new timer whose first tick and each later one come interval ms apart; each tick
     * moves to the next virtual page on the UI thread. interval must be positive, because Timer
     * rejects a period of 0.
     */
    public void startAutoScroll() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moving forward one virtual position continues the loop without any wrap
                        // logic, since the count is Integer.MAX_VALUE.
                        SlideAutoViewPager.this
                                .setCurrentItem(SlideAutoViewPager.this
                                        .getCurrentItem() + 1);
                    }
                });
            }
        }, interval, interval);
    }

    /**
     * Scroller that runs every scroll for one stored duration and ignores the duration the pager
     * asks for.
     */
    class DurationScroller extends Scroller {
        private int duration = 1100;
        Context context;

        public DurationScroller(Context context) {
            super(context);

            this.context = context;
        }

        public void attachTo(ViewPager pager, int duration) {
            // Replace the pager's private scroller so page changes use the fixed duration.
            try {
                // Reads the support ViewPager's private mScroller field. If the field is missing
                // or the set fails, the exception is swallowed and the default scroll speed stays.
                Field scroller = ViewPager.class.getDeclaredField("mScroller");
                scroller.setAccessible(true);
                setDuration(duration);
                scroller.set(pager, this);
            } catch (Exception e) {
            }
        }

        /**
         * Behavior change. Overriding the inherited method.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration) {
            // The requested duration is discarded in favour of the stored one.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        /**
         * Uses the fixed duration instead of the default one.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }
    }

    private class LoopPagerAdapter extends PagerAdapter {

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A single page gets a count of 1, so it cannot be swiped; any other size gets an
            // effectively unbounded count for looping.
            if (pageViews.size() == 1) {
                return pageViews.size();
            } else {
                return Integer.MAX_VALUE;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One real view backs many virtual positions. When every page is already a child, the
            // view about to be reused is detached first, because a view can have only one parent.
            if (((ViewPager) container).getChildCount() == pageViews.size()) {
                ((ViewPager) container)
                        .removeView(pageViews.get(position % pageViews.size()));
            }
            ((ViewPager) container).addView(
                pageViews.get(position % pageViews.size()), 0);

            // Runs on every instantiate, so a page reloads its image each time it comes back into
            // range. The URL at the same real index passes through ImageUrlHelper.toFullUrl first.
            if (imageLoader != null && displayOptions != null && imageUrls != null) {
                imageLoader.displayImage(
                    ImageUrlHelper.toFullUrl(imageUrls.get(position
                        % pageViews.size())),
                    (ImageView) pageViews.get(position % pageViews.size()),
                    displayOptions);
            }

            return pageViews.get(position % pageViews.size());
        }

        /**
         * Views are left attached here; instantiateItem detaches a page itself before reusing it.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

}
