/*
 * Draws the 27 entries of LETTERS in equal cells down the view's height and maps a touch's y
 * position to a cell. The chosen field holds the cell under the finger. onTouchEvent updates it
 * and notifies the listener and the optional TextView only when the cell changes. It then calls
 * invalidate so onDraw highlights that cell. On release or cancel, chosen goes back to -1 and the
 * TextView is hidden.
 */
package com.wn.wnbase.widgets.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter index at the side of a sorted list: A to Z and "#". Touching or sliding over a
 * letter reports it to the listener and shows it in the given TextView until the touch ends.
 */
public class SideBar extends View {
    /**
     * "#" is last, at index 26, matching its place at the bottom of the bar.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * -1 means no letter is highlighted.
     */
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Example: a height of 540 gives cells of 20 px, so the text size is the smaller of 16 px
        // and 14sp in pixels.
        float cell = (float) height / LETTERS.length;
        paint.setTextSize(Math.min(cell * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
            paint.setFakeBoldText(i == chosen);
            float x = (width - paint.measureText(LETTERS[i])) / 2;
            // The baseline sits at 80% of each cell, leaving room below for descenders.
            float y = cell * i + cell * 0.8f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: y = 270 on a height of 540 gives 13.5, which becomes 13, "N". The cast
        // truncates toward zero, so a touch just above the top, such as y = -5, still maps to 0,
        // "A".
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            // Returning true for every event keeps the move events coming while the finger slides.
            return true;
        }
        // Skipping the cell already chosen means one callback per letter, not one per move event;
        // indexes outside 0..26 from touches beyond the ends are ignored.
        if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            if (textDialog != null) {
                textDialog.setText(LETTERS[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}
