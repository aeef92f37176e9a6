/*
 * Converts between bytes, hex strings and text, and decrypts data with two-key triple DES in CBC
 * mode without padding. The conversion helpers return null for null input, and the range helpers
 * also do so for an empty array or a range past its end. decryptDesEde returns an empty array for
 * empty input or for any cipher exception it catches.
 */
package customer.cardreader;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class HexCodec {
    /**
     * Maps an ASCII hex digit of either case to 0-15 and anything else to -1, which hexToBytes
     * treats as a reason to return null.
     */
    private static byte hexDigitValue(char digit) {
        byte value;
        if (digit >= 48 && digit <= 57) {
            value = (byte) (digit - 48);
        } else if (digit >= 97 && digit <= 102) {
            value = (byte) (digit - 97 + 10);
        } else if (digit >= 65 && digit <= 70) {
            value = (byte) (digit - 65 + 10);
        } else {
            value = -1;
        }

        return value;
    }

    static String toHexString(byte[] bytes) {
        String result;
        if (bytes != null) {
            StringBuilder builder = new StringBuilder(bytes.length);
            int count = bytes.length;

            for (int index = 0; index < count; ++index) {
                byte value = bytes[index];
                // Adding 256 forces a three-digit result, so dropping the first digit leaves a
                // zero-padded pair: 0x0A gives 266, "10a", then "0a", and -1 masks to 255, giving
                // "1ff" and then "ff".
                String hex = Integer.toString((value & 255) + 256, 16);
                builder.append(hex.substring(1));
            }

            result = builder.toString().toUpperCase(Locale.ENGLISH);
        } else {
            result = null;
        }

        return result;
    }

    static String toHexStringRange(byte[] bytes, int offset, int length) {
        String result = null;
        // An empty array returns null rather than an empty string, as does a range ending beyond
        // the array.
        if (bytes != null && bytes.length != 0 && offset + length <= bytes.length) {
            byte[] range = new byte[length];
            System.arraycopy(bytes, offset, range, 0, length);
            result = toHexString(range);
        }

        return result;
    }

    /**
     * Spaces are removed first, so "0A 1b" becomes {0x0A, 0x1B}; an odd digit count or any non-hex
     * character yields null.
     */
    static byte[] hexToBytes(String hex) {
        byte[] result;
        if (hex == null) {
            result = null;
        } else {
            hex = hex.replaceAll(" ", "");
            if (hex.length() % 2 == 0) {
                result = new byte[hex.length() / 2];

                for (int index = 0; index < hex.length() / 2; ++index) {
                    char highChar = hex.charAt(index * 2);
                    char lowChar = hex.charAt(index * 2 + 1);
                    byte high = hexDigitValue(highChar);
                    byte low = hexDigitValue(lowChar);
                    if (high < 0 || low < 0) {
                        return null;
                    }

                    result[index] = (byte) ((high << 4) + low);
                }
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns an empty array for a null or empty key or data; the key must hold at least 16 bytes
     * for the copies below.
     */
    static byte[] decryptDesEde(byte[] key, byte[] data) {
        byte[] result;
        try {
            if (key == null || key.length == 0) {
                return new byte[0];
            }

            if (data == null || data.length == 0) {
                return new byte[0];
            }

            if (data.length % 8 != 0) {
                // Short data is zero-padded to whole 8-byte blocks: 13 bytes give ceil(13/8) = 2
                // blocks, a 16-byte array whose last 3 bytes are zero.
                int blocks = (int) Math.ceil((double) data.length / 8.0D);
                result = new byte[blocks * 8 - data.length + data.length];
                System.arraycopy(data, 0, result, 0, data.length);
            } else {
                result = data;
            }

            // Two-key triple DES: the first 8 key bytes are reused as the third key
            byte[] fullKey = new byte[24];
            // Key bytes 0-15 fill the first two DES keys and bytes 0-7 are copied again as the
            // third, giving K1, K2, K1.
            System.arraycopy(key, 0, fullKey, 0, 16);
            System.arraycopy(key, 0, fullKey, 16, 8);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            SecretKeySpec keySpec = new SecretKeySpec(fullKey, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keySpec, ivSpec);
            result = cipher.doFinal(result);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return new byte[0];
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return new byte[0];
        }

        return result;
    }

    /**
     * Turns each pair of hex digits into one character 0-255, so "4142" becomes "AB"; the input
     * must hold an even number of valid hex digits.
     */
    static String hexToText(String hex) {
        String result;
        if (hex != null) {
            StringBuilder builder = new StringBuilder();

            for (int index = 0; index < hex.length(); index += 2) {
                String pair = hex.substring(index, index + 2);
                char character = (char) Integer.parseInt(pair, 16);
                builder.append(character);
            }

            result = builder.toString();
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Keeps only bytes 1-127 of the range, skipping zero bytes and bytes of 128 or more, which are
     * negative in Java. So {0x41, 0x00, 0xC3, 0x42} gives "AB", and an empty range gives an empty
     * string.
     */
    static String bytesToTextRange(byte[] bytes, int offset, int length) {
        String result = null;
        if (bytes != null && bytes.length != 0 && offset + length <= bytes.length) {
            result = new String();

            for (int index = offset; index < offset + length; ++index) {
                if (bytes[index] > 0) {
                    result = result + (char) bytes[index];
                }
            }
        }

        return result;
    }
}
