package customer.store;

import android.content.Context;

import customer.codec.StorageUtil;

import java.io.File;

/**
 * The default response cache directory of HttpDataService, seen as a whole so that it can be cleared.
 */
public class CacheStore {

    private static final String CACHE_ROOT_DIR = "data-cache";

    private final File directory;

    public CacheStore(Context context) {
        directory = StorageUtil.getSubCacheDir(context, CACHE_ROOT_DIR);
    }

    /** Deletes every cached response. */
    public void removeAll() {
        File[] files = directory == null ? null : directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
