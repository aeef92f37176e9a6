package com.wn.wnbase.util;

/**
 * Local file paths from file URIs.
 */
public class PathUtil {

    public static String toLocalPath(String path) {
        return StringUtils.normalizePath(path);
    }
}
