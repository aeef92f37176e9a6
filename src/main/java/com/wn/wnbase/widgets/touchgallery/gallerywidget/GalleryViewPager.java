/*
 * A ViewPager that passes each touch event to a GestureDetector before normal dispatch, so taps
 * are detected alongside swipes. A confirmed single tap is mapped by pageAt to the page under it
 * and handed to the listener.
 */
package com.wn.wnbase.widgets.touchgallery.gallerywidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager of gallery pages that reports a single tap, with the tapped page, to its
 * OnSingleTapListener.
 */
public class GalleryViewPager extends ViewPager {

    public interface OnSingleTapListener {
        void onSingleTap(View view);
    }

    private OnSingleTapListener onSingleTapListener;
    private final GestureDetector gestureDetector;

    public GalleryViewPager(Context context) {
        this(context, null);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onSingleTapConfirmed fires only after the double-tap timeout passes with no second tap,
        // so the callback comes a little after the finger lifts.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTapListener != null) {
                    onSingleTapListener.onSingleTap(pageAt(e.getX()));
                }
                // dispatchTouchEvent ignores the detector's return value, so this does not stop
                // the pager from handling the touch.
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        onSingleTapListener = listener;
    }

    /** The page under the x position, or this pager when no page is there. */
    private View pageAt(float x) {
        // Page edges are in the pager's scrolled content coordinates. Example: scrollX 1080 and a
        // tap at x 300 give 1380, inside a page laid out from 1080 to 2160.
        float contentX = x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (contentX >= child.getLeft() && contentX < child.getRight()) {
                return child;
            }
        }
        // Falling back to the pager itself means the listener always receives a non-null view.
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Called before super, so the detector also sees the events the pager takes for swiping.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
