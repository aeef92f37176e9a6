/*
 * Detects a byte order mark on the first read: it peeks up to four bytes, drops a matching mark,
 * pushes the other bytes back and builds an InputStreamReader with the mark's charset, else the
 * fallback, else the platform default when the fallback is null. Marks are tried in declaration
 * order and the first full match wins.
 */
package customer.bom;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

/**
 * A BOM-detecting reader to read the content of some {@link java.io.InputStream}
 */
public final class BomReader implements Closeable {
    private static final ByteOrderMark[] byteOrderMarks = ByteOrderMark.values();
    private final PushbackInputStream stream;
    private final String fallbackCharset;
    private InputStreamReader reader;

    /**
     * Construct with a input stream, which can be one of the buffered stream
     */
    public BomReader(InputStream stream, String fallbackCharset) {
        // Capacity four matches the peek buffer, so every peeked byte fits back.
        this.stream = new PushbackInputStream(stream, 4);
        this.fallbackCharset = fallbackCharset;
    }

    /**
     * Read a part of characters from the stream
     */
    public int read(char[] buffer) throws IOException {
        // Detection runs only on the first call; later calls find the reader already built.
        detectCharset();
        return reader.read(buffer);
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        } else {
            stream.close();
        }
    }

    private void detectCharset() throws IOException {
        if (reader == null) {
            byte[] bytes = new byte[4];
            // An empty stream gives -1, which matches no mark.
            int read = stream.read(bytes, 0, bytes.length);
            int length = read;
            String encoding = fallbackCharset;

            for (ByteOrderMark byteOrderMark : byteOrderMarks) {
                int bomSize = byteOrderMark.match(bytes, read);
                if (bomSize > 0) {
                    length -= bomSize;
                    // A mark whose charset the runtime lacks is still stripped, but the fallback
                    // charset is used.
                    if (byteOrderMark.isSupported) {
                        encoding = byteOrderMark.encoding;
                    }

                    break;
                }
            }

            // push back everything after the BOM
            if (length > 0) {
                // Example: bytes EF BB BF 41 with read 4 match the UTF-8 mark of size 3, so length
                // is 1 and only the 41 at offset 3 is pushed back.
                stream.unread(bytes, read - length, length);
            }

            if (encoding == null) {
                reader = new InputStreamReader(stream);
            } else {
                reader = new InputStreamReader(stream, encoding);
            }
        }
    }

    /**
     * Byte Order Mark
     */
    public enum ByteOrderMark {
        UTF_8("UTF-8", (byte) 0xEF, (byte) 0xBB, (byte) 0xBF),
        UTF_16BE("UTF-16BE", (byte) 0xFE, (byte) 0xFF),
        UTF_16LE("UTF-16LE", (byte) 0xFF, (byte) 0xFE),
        UTF_32BE("UTF_32BE", (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF),
        UTF_32LE("UTF-32LE", (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00);

        public final boolean isSupported;
        public final String encoding;
        protected final byte[] bytes;

        ByteOrderMark(String encoding, byte... bytes) {
            this.isSupported = isSupported(encoding);
            this.encoding = encoding;
            this.bytes = bytes;
        }

        /**
         * Returns the mark's length when b's first length bytes begin with it, else -1, including
         * when length is shorter than the mark.
         */
        public int match(byte[] b, int length) {
            int size = -1;
            int bomLength = bytes.length;
            if (length >= bomLength) {
                for (int i = 0; i < bomLength; i++) {
                    if (b[i] != bytes[i]) {
                        return size;
                    }
                }
                size = bomLength;
            }

            return size;
        }

        private static boolean isSupported(String encoding) {
            boolean result = false;
            try {
                // Charset.isSupported throws on a null or illegal name; catching that makes the
                // mark report false.
                result = Charset.isSupported(encoding);
            } catch (RuntimeException e) {
            }

            return result;
        }
    }
}
