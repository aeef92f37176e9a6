package com.wn.wnbase.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

/**
 * String helpers: null-safe checks, HTML colour wrapping for text fed to Html.fromHtml, and the
 * normalising of local file paths.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Also true for text of spaces only, or the literal "null" sent by the server. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0 || "null".equalsIgnoreCase(text.trim());
    }

    public static String defaultIfNull(String text, String defaultText) {
        return text == null ? defaultText : text;
    }

    /** Keeps the first maxLength characters and marks the cut with "...". */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Wraps the text (or the number) in a font tag of the given "#rrggbb" colour; an empty colour
     * leaves the text as it is.
     */
    public static String colorText(Object text, String color) {
        if (TextUtils.isEmpty(color)) {
            return String.valueOf(text);
        }
        return "<font color=\"" + color + "\">" + text + "</font>";
    }

    public static String toColoredHtml(Object text, String color) {
        return colorText(text, color);
    }

    public static String wrapWithColor(Object text, String color) {
        return colorText(text, color);
    }

    public static String colorize(Object text, String color) {
        return colorText(text, color);
    }

    public static String highlight(Object text, String color) {
        return colorText(text, color);
    }

    /**
     * Turns a file URI or path into a plain file system path: drops the "file://" scheme and
     * decodes escaped characters. Null or empty input gives null.
     */
    public static String normalizePath(String path) {
        if (isEmpty(path)) {
            return null;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return android.net.Uri.decode(path);
    }

    public static String toFilePath(String path) {
        return normalizePath(path);
    }

    public static String getLocalPath(String path) {
        return normalizePath(path);
    }

    public static String processImagePath(String path) {
        return normalizePath(path);
    }

    public static String formatImagePath(String path) {
        return normalizePath(path);
    }

    public static String preparePath(String path) {
        return normalizePath(path);
    }

    public static String toImagePath(String path) {
        return normalizePath(path);
    }

    /** JPEG bytes of the bitmap in Base64, as the avatar upload sends them. */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64Util.encode(out.toByteArray());
    }
}
