package channel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Decodes channel messages that carry UTF-8 text.
 */
public final class TextCodec {
    private TextCodec() {
    }

    /**
     * The UTF-8 text of the buffer's remaining bytes, leaving its position as it was; a null
     * buffer gives null.
     */
    public static String decode(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        // Only position to limit is copied; e.g. a wrapped "hi" gives 2 bytes.
        byte[] bytes = new byte[buffer.remaining()];
        // The duplicate shares the bytes but has its own position, so the caller's buffer is not
        // advanced.
        buffer.duplicate().get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
