package com.wn.wnbase.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading side of the audio disk cache (AudioCache).
 */
public class AudioLoader {

    /** An open cached audio file; close (or release) it once read. */
    public static class AudioHandle {
        private final InputStream stream;

        public AudioHandle(InputStream stream) {
            this.stream = stream;
        }

        public InputStream getInputStream() {
            return stream;
        }

        public InputStream getStream() {
            return stream;
        }

        public InputStream openStream() {
            return stream;
        }

        public void close() {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        public void release() {
            close();
        }
    }
}
