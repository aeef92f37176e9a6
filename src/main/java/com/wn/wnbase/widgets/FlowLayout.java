/*
 * onMeasure and onLayout walk the visible children with the same line-breaking rule, so each child
 * is placed on the line it was measured on. onLayout reuses the sizes onMeasure stored. Spacing
 * comes from a child's FlowLayoutParams, else from defaultSpacing, which subclasses override.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit.
 * Each child keeps the spacing of its {@link FlowLayoutParams} to its right and below it.
 */
public class FlowLayout extends ViewGroup {

    /** Layout params of a child: the horizontal and vertical spacing after it; width and height wrap the content unless set. */
    public static class FlowLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Set once per child at construction; to change a gap, give the child new params.
         */
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addItem(View view) {
        addView(view);
    }

    public void clearItems() {
        removeAllViews();
    }

    /** Spacing after children added without FlowLayoutParams. */
    protected int defaultSpacing() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit every child fits on one line; otherwise the right padding is taken
        // off so no child reaches into it.
        int limit = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int maxRight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // The x check keeps a child wider than the line from leaving an empty line: it goes
            // alone at the line start. Example with width 300, no padding, children 100 wide and
            // spacing 10: they start at 0 and 110, then 220 + 100 = 320 > 300, so the third one
            // wraps.
            if (x > getPaddingLeft() && x + width > limit) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            // Taken before adding the spacing, so the gap after the last child does not widen the
            // layout.
            maxRight = Math.max(maxRight, x + width);
            x += width + horizontalSpacing(child);
            // A line is as tall as its tallest child plus that child's vertical spacing, which
            // also becomes the gap to the next line.
            lineHeight = Math.max(lineHeight, height + verticalSpacing(child));
        }
        int desiredWidth = maxRight + getPaddingRight();
        // The bottom line's vertical spacing is counted too, so it adds to the height above the
        // bottom padding.
        int desiredHeight = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This must break lines exactly like onMeasure; it uses the laid-out width, where
        // onMeasure used the measure spec.
        int limit = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + width > limit) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(x, y, x + width, y + height);
            x += width + horizontalSpacing(child);
            lineHeight = Math.max(lineHeight, height + verticalSpacing(child));
        }
    }

    private int horizontalSpacing(View child) {
        LayoutParams params = child.getLayoutParams();
        return params instanceof FlowLayoutParams ? ((FlowLayoutParams) params).horizontalSpacing : defaultSpacing();
    }

    private int verticalSpacing(View child) {
        LayoutParams params = child.getLayoutParams();
        return params instanceof FlowLayoutParams ? ((FlowLayoutParams) params).verticalSpacing : defaultSpacing();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        // FlowLayoutParams are kept so their spacing survives; other params become plain
        // LayoutParams and fall back to defaultSpacing.
        return params instanceof FlowLayoutParams ? params : new LayoutParams(params);
    }
}
