/*
 * Static helpers that set a TextView's color from a resource or strike through its text, returning
 * the same view for chaining.
 */
package customer.parse;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

public class TextViewHelper {
    public static TextView setTextColorRes(final TextView textView, final Context context, final int colorRes) { textView.setTextColor(context.getResources().getColor(colorRes)); return textView; }
    public static TextView strikeThrough(final TextView textView) { textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); return textView; }
}
