package customer.cache;

import java.io.File;

/**
 * Where HttpDataService keeps cached responses: one file per cache key.
 */
public interface CacheStore {

    /** The file that holds (or will hold) the entry of this key. */
    File getFile(String key);

    /** Records that the file of this key has been written. */
    void put(String key, File file);
}
