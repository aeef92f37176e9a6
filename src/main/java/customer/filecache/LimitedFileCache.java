/*
 * Keeps the shared cache directory under a byte limit after each put by deleting the files with
 * the oldest modification times, skipping the file just added.
 */
package customer.filecache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A {@link FileCache} whose files together stay within maxSize bytes: after each put the least
 * recently written files are deleted until the total fits.
 */
public class LimitedFileCache extends FileCache {
    private final int maxSize;

    public LimitedFileCache(File cacheDir, int maxSize) {
        super(cacheDir);
        this.maxSize = maxSize;
    }

    @Override
    public synchronized void put(String key, File file) {
        // Stamping the new file now makes it sort last in the oldest-first order.
        file.setLastModified(System.currentTimeMillis());
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // trimmed.
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: maxSize is 100 and the files, oldest first, are 60, 50 and 30 bytes, with the
        // 30 being new. The total is 140, deleting the 60 leaves 80, and the loop stops.
        for (File f : files) {
            if (total <= maxSize) {
                break;
            }
            if (!f.equals(file)) {
                long length = f.length();
                if (f.delete()) {
                    total -= length;
                }
            }
        }
    }
}
