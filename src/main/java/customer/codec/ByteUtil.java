/*
 * Packs ints, longs and strings into byte arrays most significant byte first and reads them back,
 * with strings stored as two bytes per char, high byte first. The write methods return the offset
 * just past what they wrote, so several writes can be chained on one buffer. The int[] read
 * overloads share a cursor in offset[0] that each read moves forward. No method checks bounds, so
 * a buffer that is too short throws ArrayIndexOutOfBoundsException.
 */
package customer.codec;

// Big-endian reads and writes; the int[] overloads advance offset[0] past the data read.
public final class ByteUtil {

    public static int readInt(byte[] buffer, int offset) {
        // Masking each byte with 255 stops sign extension, so bytes 0x00 0x00 0x01 0x02 give 258.
        return ((buffer[offset] & 255) << 24) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255);
    }

    public static int readInt(byte[] buffer, int[] offset) {
        return readInt(buffer, advance(offset, 4));
    }

    public static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
        return offset + 4;
    }

    public static long readLong(byte[] buffer, int offset) {
        // Each 4-byte half is built as an int and masked with 4294967295L so that a negative low
        // half cannot set the top 32 bits; the first four bytes are then shifted into the high
        // half.
        return (((long) (((buffer[offset + 4] & 255) << 24) | ((buffer[offset + 5] & 255) << 16) | ((buffer[offset + 6] & 255) << 8) | (buffer[offset + 7] & 255))) & 4294967295L) | ((((long) (((buffer[offset] & 255) << 24) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset + 2] & 255) << 8) | (buffer[offset + 3] & 255))) & 4294967295L) << 32);
    }

    public static long readLong(byte[] buffer, int[] offset) {
        return readLong(buffer, advance(offset, 8));
    }

    public static int writeLong(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) ((int) (value >> 56));
        buffer[offset + 1] = (byte) ((int) (value >> 48));
        buffer[offset + 2] = (byte) ((int) (value >> 40));
        buffer[offset + 3] = (byte) ((int) (value >> 32));
        buffer[offset + 4] = (byte) ((int) (value >> 24));
        buffer[offset + 5] = (byte) ((int) (value >> 16));
        buffer[offset + 6] = (byte) ((int) (value >> 8));
        buffer[offset + 7] = (byte) ((int) value);
        return offset + 8;
    }

    public static String readString(byte[] buffer, int offset, int length) {
        // A zero or negative length gives null rather than an empty string.
        if (length <= 0) {
            return null;
        }
        // length counts bytes, two per char, so an odd length drops the last byte; for example,
        // length 5 reads 2 chars.
        int slength = length / 2;
        char[] chars = new char[slength];
        int j = 0;
        int pos = offset;
        while (j < slength) {
            chars[j] = (char) ((buffer[pos + 1] & 255) | ((buffer[pos] & 255) << 8));
            pos += 2;
            j++;
        }
        return new String(chars);
    }


    public static String readString(byte[] buffer, int[] offset, int length) {
        String result = readString(buffer, offset[0], length);
        // The cursor moves by twice the chars actually read, so an odd length leaves it one byte
        // short of offset plus length, and a null result leaves it where it was.
        offset[0] = offset[0] + stringByteLength(result);
        return result;
    }

    /**
     * No length prefix is written, so the reader must know the byte count; a null value writes
     * nothing and returns offset unchanged.
     */
    public static int writeString(byte[] buffer, int offset, String value) {
        int position;
        if (value != null) {
            int length = value.length();
            position = offset;
            for (int i = 0; i < length; i++) {
                char c = value.charAt(i);
                int next = position + 1;
                buffer[position] = (byte) (c >> 8);
                position = next + 1;
                buffer[next] = (byte) c;
            }
        } else {
            position = offset;
        }
        return position;
    }

    /**
     * Matches the number of bytes writeString emits, with null counting as 0.
     */
    public static int stringByteLength(String value) {
        if (value != null) {
            return value.length() * 2;
        }
        return 0;
    }

    // Returns the current offset and moves it forward by count.
    private static int advance(int[] offset, int count) {
        int current = offset[0];
        offset[0] = current + count;
        return current;
    }
}
