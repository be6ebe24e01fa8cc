package channel;

import binding.BinaryReply;

import java.nio.ByteBuffer;

/**
 * Handles a binary message arriving on a channel.
 */
public interface MessageHandler {
    void writeBuffer(ByteBuffer buffer, BinaryReply reply);
}
