package transfer;

import stream.ProgressListener;

/**
 * Listener of a storage transfer's progress; callers may pass null.
 */
public interface CallLogJsonCodec extends ProgressListener {
}
