package customer.diskcache;

import java.io.File;

/** Disk cache in one directory: an alias of Universal Image Loader's UnlimitedDiskCache. */
public class DiskCacheImpl extends com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache {
    public DiskCacheImpl(File cacheDir) {
        super(cacheDir);
    }
}
