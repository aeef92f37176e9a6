/*
 * GridView that, after setExpanded(true), measures itself at the full height of all its rows
 * instead of scrolling, so it can sit inside another scrolling container. Otherwise it measures as
 * a normal grid. A change to the flag takes effect on the next measure pass.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

    boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // Measure with the largest possible height so all rows are laid out.
            int expandSpec = MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            // Writes the measured height back into the layout params so the parent lays the grid
            // out at its full content height; layout params must already be set.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            // Non-expanded (small) mode. Goes to normal GridView behaviour.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
