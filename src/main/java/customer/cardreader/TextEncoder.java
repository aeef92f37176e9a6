package customer.cardreader;

import java.nio.charset.StandardCharsets;

/**
 * Turns the hex text of a key into the ASCII bytes that CommandBuilder packs.
 */
final class TextEncoder {

    private TextEncoder() {
    }

    static byte[] encode(String text) {
        return text.trim().getBytes(StandardCharsets.US_ASCII);
    }
}
