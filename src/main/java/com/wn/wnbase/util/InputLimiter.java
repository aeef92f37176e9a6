package com.wn.wnbase.util;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * Caps the number of characters of an input field.
 */
public class InputLimiter {

    public static void setMaxLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
