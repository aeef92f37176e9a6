package com.wn.wnbase.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text of bytes or UTF-8 strings, on one line, as the request parameters carry it.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encode(String text) {
        try {
            return encode(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return encode(text.getBytes());
        }
    }
}
