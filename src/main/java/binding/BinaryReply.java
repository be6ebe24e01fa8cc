package binding;

/**
 * The reply side of a binary channel message.
 */
public interface BinaryReply {
}
