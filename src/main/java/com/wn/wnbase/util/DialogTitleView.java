/*
 * A frame that builds its own centered title TextView in code and exposes it as a public field, so
 * callers set the title text directly on it.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The title bar of CommonDialog: a frame holding the title text.
 */
public class DialogTitleView extends FrameLayout {

    public TextView titleText;

    public DialogTitleView(Context context) {
        this(context, null);
    }

    public DialogTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        // The view spans the full width and centers its own text, so the title stays centered
        // across the whole bar.
        addView(titleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
