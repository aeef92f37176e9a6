/*
 * A runnable on the main-thread handler moves to the next page and always posts itself again, so
 * the loop runs while autoScroll is set. scheduleNext is the one place that posts it. Touch,
 * attach and detach restart or stop the loop. The page animation length is changed by swapping in
 * a DurationScroller via reflection.
 */
package com.wn.wnbase.widgets.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves to the next page every interval, from the last page back to the first.
 * Touching the pager pauses the advance until the finger is lifted.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final long DEFAULT_INTERVAL = 1500;

    /**
     * The main looper runs the page changes on the UI thread, whichever thread starts the advance.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = DEFAULT_INTERVAL;
    private boolean autoScroll;
    private boolean touching;
    private DurationScroller scroller;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // A touch only skips this step; the loop goes on. With one page or fewer it never
            // moves.
            if (autoScroll && !touching && adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                setCurrentItem(next >= adapter.getCount() ? 0 : next, true);
            }
            // Posting again here keeps the loop going after each step, including a skipped one.
            scheduleNext();
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts the automatic advance. */
    public void startAutoScroll() {
        autoScroll = true;
        scheduleNext();
    }

    public void setInterval(long interval) {
        this.interval = interval;
        if (autoScroll) {
            scheduleNext();
        }
    }

    /** Stretches the page change animation by this factor. */
    public void setAutoScrollDurationFactor(double factor) {
        // While the swap fails, scroller stays null, so each later call tries install again, and
        // the factor is dropped until one succeeds.
        if (scroller == null) {
            scroller = DurationScroller.install(this);
        }
        if (scroller != null) {
            scroller.factor = factor;
        }
    }

    private void scheduleNext() {
        // Removing the pending advance first leaves at most one queued, so a new interval or a
        // release waits a full interval from now.
        handler.removeCallbacks(advance);
        if (autoScroll) {
            handler.postDelayed(advance, interval);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // Posting again on release waits a full interval before the next advance, so the page
            // does not jump at once after the finger lifts.
            scheduleNext();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the posting loop while the view is off the window; onAttachedToWindow posts it
        // again.
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    /** The pager's scroller, with each scroll's duration multiplied by a factor. */
    private static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /** Puts a DurationScroller in place of the pager's own scroller, or returns null if it cannot. */
        static DurationScroller install(ViewPager pager) {
            try {
                // The lookups use the pager's private field names; if either field is missing, the
                // exception leaves the pager's own scroller in place.
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                DurationScroller scroller = new DurationScroller(pager.getContext(),
                        (Interpolator) interpolatorField.get(null));
                scrollerField.set(pager, scroller);
                return scroller;
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Durations are scaled and truncated to int: 200 ms with a factor of 2.5 becomes 500
            // ms.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
