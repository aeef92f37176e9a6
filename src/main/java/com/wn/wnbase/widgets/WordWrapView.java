package com.wn.wnbase.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** Wraps its children (labels) into lines like words, with a small gap between them. */
public class WordWrapView extends FlowLayout {
    private static final int SPACING_DP = 8;

    public WordWrapView(Context context) {
        super(context);
    }

    public WordWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordWrapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int defaultSpacing() {
        return (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
    }
}
