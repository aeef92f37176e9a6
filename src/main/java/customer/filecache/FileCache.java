package customer.filecache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
