package stream;

/**
 * Turns the bytes a transfer reads back into the file's own bytes, in place. skip moves the
 * decoder to an absolute offset of the file, so a part can be decoded on its own.
 */
public interface StreamDecoder {
    StreamDecoder clone();

    boolean isReady();

    void init();

    void skip(long offset);

    boolean canSkip();

    void decode(byte[] data, int offset, int length);
}
