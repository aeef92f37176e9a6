package com.wn.wnbase.util;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.widget.EditText;

/**
 * Price inputs: digits with at most one decimal point and two decimals.
 */
public class EditTextUtils {

    public static void setPriceFilter(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                // Rejects the edit when the text would stop being a price with two decimals.
                return result.matches("\\d*(\\.\\d{0,2})?") ? null : "";
            }
        }});
    }

    public static void setPriceInputFilter(EditText editText) {
        setPriceFilter(editText);
    }

    public static void setupPriceInput(EditText editText) {
        setPriceFilter(editText);
    }
}
