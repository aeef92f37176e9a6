// Stand-in for the ShareSDK resource helper: the cache folder of the sharing SDK.
package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

public class R {
    /** The folder "ShareSDK" (or a sub folder of it) in the app's cache directory. */
    public static String getCachePath(Context context, String category) {
        File dir = new File(context.getCacheDir(), "ShareSDK");
        if (category != null) {
            dir = new File(dir, category);
        }
        return dir.getAbsolutePath();
    }
}
