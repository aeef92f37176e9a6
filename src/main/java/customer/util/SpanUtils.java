/*
 * Builds colored text spans and checks strings. buildColoredText joins up to three pieces, colors
 * the whole text black, then gives the middle piece its own color. isColorName decides whether
 * that color needs a '#' prefix.
 */
package customer.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class SpanUtils {
    
    /**
     * 构造firstText midText(color) secondText成为一段文字
     */
    public static SpannableString buildColoredText(String firstText, String colorString,
            String midText, String secondText) {
        String resCntString = "";
        if (!SpanUtils.isEmpty(firstText)) {
            resCntString += firstText;
        }
        if (!SpanUtils.isEmpty(midText)) {
            resCntString += midText;
        }
        if (!SpanUtils.isEmpty(secondText)) {
            resCntString += secondText;
        }
        SpannableString spStr = new SpannableString(resCntString);
        // The span bounds cover exactly the middle piece. For example, first 'Pay ', mid '100' and
        // second ' now' give start 4 and end 7; an empty middle gives an empty range.
        int startIdx = SpanUtils.isEmpty(firstText) ? 0 : firstText.length();
        int endIdx = startIdx + (SpanUtils.isEmpty(midText) ? 0 : midText.length());
        
        spStr.setSpan(new ForegroundColorSpan(Color.BLACK), 0, resCntString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!SpanUtils.isEmpty(colorString)) {
            if (SpanUtils.isColorName(colorString)) {
                
            } else {
                // Any value outside the known names is treated as hex digits, so 'FF0000' becomes
                // '#FF0000'. Color.parseColor throws IllegalArgumentException if the string cannot
                // be parsed.
                colorString = "#" + colorString;
            }
            
            spStr.setSpan(new ForegroundColorSpan(Color.parseColor(colorString)), startIdx, endIdx,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return spStr;
    }
    
    /**
     * 去掉两端
     */
    public static final String trimQuotes(String str) {
        // Drops the first and last character, so '"ab"' gives ab. Null and strings of length two
        // or less give the empty string.
        return str != null && str.length() > 2 ? str.substring(1, str.length() - 1) : "";
    }
    
    public static final boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Case-insensitive match against the fixed list of names below.
     */
    private static final boolean isColorName(String cName) {
        if (!SpanUtils.isEmpty(cName)) {
            String[] colorNames = new String[] { "black", "darkgray", "gray", "lightgray", "white",
                    "red", "green", "blue", "yellow", "cyan", "magenta" };
            for (String name : colorNames) {
                if (name.equalsIgnoreCase(cName)) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
