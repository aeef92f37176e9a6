/*
 * Draws five bars whose heights grow in equal steps from left to right. Each setVolumeLevel call
 * stores the level and asks for a redraw.
 */
package com.wn.wnbase.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recording volume as a row of five bars rising in height; the bars up to the level (1 to 5)
 * are lit.
 */
public class VolumeBarView extends View {

    private static final int BAR_COUNT = 5;

    private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double volumeLevel;

    public VolumeBarView(Context context) {
        this(context, null);
    }

    public VolumeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        litPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        dimPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
    }

    public void setVolumeLevel(double volumeLevel) {
        this.volumeLevel = volumeLevel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float slot = getWidth() / (float) BAR_COUNT;
        for (int i = 0; i < BAR_COUNT; i++) {
            // Bar i is (i + 1) fifths of the view's height and stands on the bottom edge.
            float barHeight = getHeight() * (i + 1) / (float) BAR_COUNT;
            // Each bar takes the middle 60% of its fifth of the width; with a width of 100 the
            // first bar spans 4 to 16.
            float left = i * slot + slot * 0.2f;
            // The comparison is with a double, so a level of 2.5 lights three bars and 0 lights
            // none.
            canvas.drawRect(left, getHeight() - barHeight, left + slot * 0.6f, getHeight(),
                    i < volumeLevel ? litPaint : dimPaint);
        }
    }
}
