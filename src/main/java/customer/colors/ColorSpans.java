/*
 * Builds a SpannableString whose whole text carries one foreground color chosen from a
 * semicolon-separated list of hex codes, falling back to a fixed gray. colorize consults
 * isNamedColor on each token to decide where the list stops.
 */
package customer.colors;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import customer.util.SpanUtils;

import java.util.HashMap;

public final class ColorSpans {

    private static final int DEFAULT_COLOR = 0xFF666666;

    public static final HashMap<String, Integer> colorMap = new HashMap<String, Integer>();

    /**
     * The last hex token that parses before any color name wins: for "FF0000;zz;00FF00" the bad
     * token is skipped and the text ends green, while "FF0000;red;00FF00" stops at red and keeps
     * FF0000.
     */
    public static SpannableString colorize(String text, String colorString) {
        int color = DEFAULT_COLOR;
        SpannableString span = new SpannableString(text);
        // The gray span is applied even when colorString is null, so the returned text always
        // carries a color.
        span.setSpan(new ForegroundColorSpan(color), 0,
                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (colorString != null) {
            String[] hexColors = colorString.split(";");
            for (String hexColor : hexColors) {
                // a named color ends the scan of hex values
                if (isNamedColor(hexColor)) {
                    break;
                }
                try {
                    color = Color.parseColor("#" + hexColor);
                } catch (Exception e) {
                    //Ignore
                }
            }
            span.setSpan(new ForegroundColorSpan(color), 0,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        }
        return span;
    }

    public static final boolean isNamedColor(String color) {
        if (!SpanUtils.isEmpty(color)) {
            String[] namedColors = { "black", "darkgray", "gray", "lightgray",
                    "white", "red", "green", "blue", "yellow", "cyan", "magenta" };
            for (String namedColor : namedColors) {
                if (namedColor.equalsIgnoreCase(color)) {
                    return true;
                }
            }
        }
        return false;
    }
}
