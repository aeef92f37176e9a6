package com.wn.wnbase.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Directories for the app's files. Picked and cropped images (the "mypics" folder and
 * "temp.jpg") live in the storage root, which BaseActivity's clean-up task empties; sound files
 * and downloads live in the cache.
 */
public class StorageUtils {

    /** The external storage root when it is mounted, else the app's private files directory. */
    public static File getStorageDir(Context context) {
        if (customer.codec.StorageUtil.isExternalStorageMounted()) {
            return Environment.getExternalStorageDirectory();
        }
        return context.getFilesDir();
    }

    public static File getImageDirectory(Context context) {
        return getStorageDir(context);
    }

    public static File getTempDir(Context context) {
        return getStorageDir(context);
    }

    public static File getCacheDirectory(Context context) {
        return customer.codec.StorageUtil.getCacheDir(context);
    }

    public static File getCacheDir(Context context) {
        return getCacheDirectory(context);
    }
}
