package customer.filecache;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.wn.wnbase.util.Md5Util;

import customer.cache.CacheStore;

/**
 * Keeps cached HTTP responses in one directory, one file per key, named by the MD5 of the key.
 * No size limit; see {@link LimitedFileCache}.
 */
public class FileCache implements CacheStore {
    protected final File cacheDir;

    public FileCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    @Override
    public File getFile(String key) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, fileName(key));
    }

    @Override
    public void put(String key, File file) {
    }

    protected static String fileName(String key) {
        return Md5Util.hexDigest(key.getBytes(StandardCharsets.UTF_8));
    }
}
