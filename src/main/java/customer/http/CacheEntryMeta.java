/*
 * Holds cache summary data and serializes it as one record: a four-byte data length, then the long
 * content length, then charset, last-modified and e-tag, each as a four-byte byte count followed
 * by its bytes. read parses such a record back and skip passes over it; both start with
 * readLength, and after the payload both set a mark where the stream supports it, so a later reset
 * returns to just past the record.
 */
package customer.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import customer.codec.ByteUtil;

/**
 * 响应缓存项元数据，对缓存数据的摘要(meta)信息
 */
public final class CacheEntryMeta {
    public long contentLength = -1L;
    public String charset = null;
    public String lastModified = null;
    public String eTag = null;

    public String toString() {
        return new StringBuilder(64).append("content length(").append(contentLength)
                .append("), charset(").append(charset).append("), last modified(").append(lastModified).append("), ")
                .append("e-tag(").append(eTag).append(")").toString();
    }

    /**
     * 将实例属性值写入字节流，并以首部的4个字节表示其后数据的长度int值 |
     * contentLength(long)8Byte | charset.bytes.length(int)4Byte |
     * charset.bytes | lastModified.bytes.length(int)4Byte | lastModified.bytes |
     * eTag.bytes.length(int)4Byte | eTag.bytes
     */
    public void write(OutputStream output) throws IOException {
        int charsetBytesLength = ByteUtil.stringByteLength(charset);
        int lastModifiedBytesLength = ByteUtil.stringByteLength(lastModified);
        int eTagBytesLength = ByteUtil.stringByteLength(eTag);
        // 12 is the eight-byte content length plus the charset count; each later 4 is one string
        // count. If stringByteLength gave 5 for the charset and 0 for the others, dataLength would
        // be 25.
        int dataLength = charsetBytesLength + 12 + 4 + lastModifiedBytesLength
                + 4 + eTagBytesLength;
        // The leading four-byte prefix is not counted in dataLength.
        byte[] b = new byte[dataLength + 4];
        // Each write call returns the offset after what it wrote, which becomes the next offset.
        int pos = ByteUtil.writeInt(b, 0, dataLength); // write data length
        pos = ByteUtil.writeLong(b, pos, contentLength);
        pos = ByteUtil.writeInt(b, pos, charsetBytesLength); // write charset
                                                             // bytes
        pos = ByteUtil.writeString(b, pos, charset);
        pos = ByteUtil.writeInt(b, pos,
            lastModifiedBytesLength); // write lastModified bytes
        pos = ByteUtil.writeString(b, pos, lastModified);
        pos = ByteUtil.writeInt(b, pos, eTagBytesLength); // write eTag bytes
        ByteUtil.writeString(b, pos, eTag);
        output.write(b);
    }

    public static CacheEntryMeta read(InputStream input) throws IOException {
        CacheEntryMeta entryData = null;
        int dataLength = readLength(input);
        // A prefix of zero or less yields null with nothing more read.
        if (dataLength > 0) {
            byte[] dataBytes = new byte[dataLength];
            input.read(dataBytes);
            if (input.markSupported()) {
                input.mark(0); // inputStream.read(byte[]) cause a cursorMove
            }
            // One-element array acting as a shared cursor that each ByteUtil read advances.
            int[] cursor = {0};
            entryData = new CacheEntryMeta();
            entryData.contentLength = ByteUtil.readLong(dataBytes, cursor);
            int charsetBytesLength = ByteUtil.readInt(dataBytes, cursor);
            entryData.charset = ByteUtil.readString(dataBytes, cursor, charsetBytesLength);
            int lastModifiedBytesLength = ByteUtil.readInt(dataBytes, cursor);
            entryData.lastModified = ByteUtil.readString(dataBytes, cursor, lastModifiedBytesLength);
            int eTagBytesLength = ByteUtil.readInt(dataBytes, cursor);
            entryData.eTag = ByteUtil.readString(dataBytes, cursor, eTagBytesLength);
        }

        return entryData;
    }

    public static void skip(InputStream input) throws IOException {
        int dataLength = readLength(input);
        if (dataLength > 0) {
            input.skip(dataLength);
            if (input.markSupported()) {
                input.mark(0); // inputStream.read(byte[]) cause a cursorMove
            }
        }
    }

    private static int readLength(InputStream input) throws IOException {
        byte[] b = new byte[4];
        // readLength uses the plain-offset readInt, unlike the cursor form used in read.
        input.read(b);
        int dataLength = ByteUtil.readInt(b, 0);
        return dataLength;
    }
}
