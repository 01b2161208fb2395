package transfer;

/**
 * Listener of a storage transfer's progress; callers may pass null.
 */
public interface CallLogJsonCodec {
}
