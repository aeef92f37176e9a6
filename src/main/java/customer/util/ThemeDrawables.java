/*
 * Factories for themed drawables and color lists. Some build state-keyed color lists and drawable
 * lists; the others build rounded rectangles filled with a flat color or a linear gradient. Both
 * shape factories share buildCornerRadii, which turns a bit mask of corners into the eight-value
 * radius array that RoundRectShape expects. State lists use the first entry that matches, so the
 * order in which states are listed or added decides what shows.
 */
package customer.util;

import android.content.res.ColorStateList;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

public final class ThemeDrawables {
    
    /**
     * Reusable state specs for createStateDrawable; a negative attribute id means that state must
     * be absent.
     */
    private static final int[] STATE_ENABLED = new int[] { android.R.attr.state_enabled };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
    private static final int[] STATE_DISABLED = new int[] { -android.R.attr.state_enabled };
    private static final int[] STATE_ENABLED_PRESSED = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_pressed };
    private static final int[] STATE_ENABLED_FOCUSED = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_focused };
    private static final int[] STATE_ENABLED_CHECKED = new int[] {
            android.R.attr.state_enabled, android.R.attr.state_checked, };
    
    public static ColorStateList createColorStateList(int normal, int press) {
        // Focus reuses the pressed color and the disable slot reuses normal, so pressed or focused
        // gives press, and the other states give normal.
        return createColorStateListWithStates(normal, press, press, normal);
    }
    
    public static ColorStateList createColorStateListWithStates(int normal, int press, int focus,
            int disable) {
        // Colors pair with states by index. Pressed plus enabled picks press, enabled plus focused
        // picks focus, enabled alone picks normal, and focused alone picks focus. Window-focused
        // and the empty catch-all pick disable; the empty set matches any state, so it must stay
        // last.
        int[] colors = { press, focus, normal, focus, disable, disable };
        int[][] states = { { android.R.attr.state_pressed, android.R.attr.state_enabled },
                { android.R.attr.state_enabled, android.R.attr.state_focused },
                { android.R.attr.state_enabled }, { android.R.attr.state_focused },
                { android.R.attr.state_window_focused }, new int[] {} };
        return new ColorStateList(states, colors);
    }
    
    public static Drawable createGradientDrawable(int edgeFlag, int[] colors, float[] pos,
            float f_x1, float f_y1, float f_x2, float f_y2) {
        // The corner radius is fixed at 18 here, while createRoundRectDrawable takes it as a
        // parameter.
        float[] rads = buildCornerRadii(edgeFlag, 18);
        RoundRectShape shape = new RoundRectShape(rads, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        // pos must be null or the same length as colors. CLAMP repeats the end colors beyond the
        // line from (f_x1,f_y1) to (f_x2,f_y2).
        LinearGradient gradient = new LinearGradient(f_x1, f_y1, f_x2, f_y2, colors, pos,
                Shader.TileMode.CLAMP);
        drawable.getPaint().setShader(gradient);
        return drawable;
    }
    
    /**
     * 使用状态图型: normal, pressed, disabled, checked
     */
    public static Drawable createStateDrawable(Drawable normal, Drawable pressed, Drawable disabled,
            Drawable checked) {
        StateListDrawable stateDrawable = new StateListDrawable();
        // Pressed and focused-while-enabled are added before plain enabled; otherwise the
        // first-match rule would let STATE_ENABLED hide them.
        stateDrawable.addState(STATE_ENABLED_PRESSED, pressed);
        stateDrawable.addState(STATE_ENABLED_FOCUSED, pressed);
        if (null != checked) {
            stateDrawable.addState(STATE_ENABLED_CHECKED, checked);
        }
        // Entries added after this one match only when the view is not enabled, so the
        // focused-only and disabled drawables cover that case.
        stateDrawable.addState(STATE_ENABLED, normal);
        stateDrawable.addState(STATE_FOCUSED, pressed);
        if (null != disabled) {
            stateDrawable.addState(STATE_DISABLED, disabled);
        }
        
        return stateDrawable;
    }
    
    public static ShapeDrawable createRoundRectDrawable(int color, int edgeFlag, float radius) {
        float[] rads = buildCornerRadii(edgeFlag, radius);
        RoundRectShape shape = new RoundRectShape(rads, null, null);
        ShapeDrawable drawable = new ShapeDrawable(shape);
        // A stroke width of 1 with FILL_AND_STROKE draws a one-pixel outline around the fill, in
        // the same color.
        drawable.getPaint().setStrokeWidth(1);
        drawable.getPaint().setColor(color);
        drawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        return drawable;
    }
    
    /**
     * 
     * Edge有以下描述 NONE:0 TOP_LEFT:1 TOP_RIGHT:2 BOTTOM_RIGHT:4 BOTTOM_LEFT:8
     * ALL:15 TOP_LEFT = 1; TOP_RIGHT = 1 << 1; BOTTOM_RIGHT = 1 << 2;
     * BOTTOM_LEFT = 1 << 3; ALL = TOP_LEFT | TOP_RIGHT | BOTTOM_RIGHT |
     * BOTTOM_LEFT;
     */
    private static float[] buildCornerRadii(int edge, float radius) {
        // Radii are x,y pairs per corner in the order top-left, top-right, bottom-right,
        // bottom-left, matching bits 1, 2, 4 and 8. For example, edge 3 with radius 10 gives
        // {10,10,10,10,0,0,0,0}.
        float[] rads = new float[8];
        Arrays.fill(rads, 0.0f);
        // Edge 0 returns all-zero radii, which makes a plain rectangle; bits above 8 are ignored.
        if (0 == edge) {
            return rads;
        }
        if (0 != (edge & 1)) {
            rads[0] = rads[1] = radius;
        }
        if (0 != (edge & 2)) {
            rads[2] = rads[3] = radius;
        }
        if (0 != (edge & 4)) {
            rads[4] = rads[5] = radius;
        }
        if (0 != (edge & 8)) {
            rads[6] = rads[7] = radius;
        }
        return rads;
    }
}
