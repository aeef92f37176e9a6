package com.wn.wnbase.util;

import android.text.TextUtils;

import java.io.File;

/**
 * Removes the temporary files (recorded sounds, picked images) that a screen leaves behind.
 */
public class FileCleaner {

    /** Deletes the file at the path; a null, empty or missing path is ignored. */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    public static boolean clean(String path) {
        return deleteFile(path);
    }
}
