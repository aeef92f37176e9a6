package com.wn.wnbase.util;

/**
 * Parses numbers from the strings the server and the input fields give. Null, blank or malformed
 * text gives 0 instead of an exception.
 */
public class NumberUtils {

    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // The trim is needed because Integer.parseInt rejects surrounding spaces; text past
            // the int range also fails here, and the double-to-int cast then clamps it, so
            // "3000000000" gives Integer.MAX_VALUE.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            // A decimal such as "12.0" keeps its whole part.
            return (int) toDouble(text);
        }
    }

    public static int parseInt(String text) {
        return toInt(text);
    }

    public static int parseInteger(String text) {
        return toInt(text);
    }

    public static int parseNumber(String text) {
        return toInt(text);
    }

    public static int toAccountId(String text) {
        return toInt(text);
    }

    public static double toDouble(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double parseDouble(String text) {
        return toDouble(text);
    }

    public static double parseDecimal(String text) {
        return toDouble(text);
    }

    public static float toFloat(String text) {
        return (float) toDouble(text);
    }

    public static float parseFloat(String text) {
        return toFloat(text);
    }

    public static long toLong(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            // The cast drops the fraction toward zero, so "-7.9" gives -7, and text Double cannot
            // read still ends as 0.
            return (long) toDouble(text);
        }
    }
}
