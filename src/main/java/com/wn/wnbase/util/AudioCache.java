package com.wn.wnbase.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache for downloaded audio, keyed by URL. Each entry is one file named by the MD5 of its
 * key. After each write the oldest files are dropped until the cache fits its byte limit.
 */
public class AudioCache {

    private final File directory;
    private final long maxBytes;

    private AudioCache(File directory, long maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    /**
     * @param directory  the cache directory, made if missing
     * @param appVersion the version of the cached data; kept for the callers' signature, entries
     *                   do not change between versions
     * @param maxBytes   the most bytes the cache keeps
     */
    public static AudioCache open(File directory, int appVersion, int maxBytes) throws IOException {
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Cannot create cache directory " + directory);
        }
        return new AudioCache(directory, maxBytes);
    }

    private File fileFor(String key) {
        return new File(directory, Md5Util.hexDigest(key.getBytes(StandardCharsets.UTF_8)));
    }

    /** The cached entry for the key, or null when there is none. */
    public AudioLoader.AudioHandle get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            file.setLastModified(System.currentTimeMillis());
            return new AudioLoader.AudioHandle(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public AudioLoader.AudioHandle load(String key) {
        return get(key);
    }

    public AudioLoader.AudioHandle loadAudio(String key) {
        return get(key);
    }

    /**
     * A stream that writes the entry for the key. The entry appears only when the stream is
     * closed, so a cut download never leaves a half file under the key.
     */
    public OutputStream openOutputStream(String key) throws IOException {
        final File target = fileFor(key);
        final File temp = new File(directory, target.getName() + ".tmp");
        return new FileOutputStream(temp) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                super.close();
                if (!closed) {
                    closed = true;
                    if (!temp.renameTo(target)) {
                        temp.delete();
                        throw new IOException("Cannot store cache entry " + target);
                    }
                    trim();
                }
            }
        };
    }

    private synchronized void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > maxBytes; i++) {
            // Entries still being written are left alone.
            if (!files[i].getName().endsWith(".tmp")) {
                total -= files[i].length();
                files[i].delete();
            }
        }
    }
}
