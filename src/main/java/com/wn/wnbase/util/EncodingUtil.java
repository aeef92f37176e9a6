package com.wn.wnbase.util;

import android.util.Base64;

/**
 * Base64 encoding that gives the encoded bytes, for callers that build the String themselves.
 */
public class EncodingUtil {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
