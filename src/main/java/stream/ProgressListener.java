package stream;

/**
 * Told how far a transfer has come, in bytes.
 */
public interface ProgressListener {
    void received(long bytes);

    void sended(long bytes);

    void setReceivePos(long position);

    void setReceiveTotal(long total);

    void setSendPos(long position);

    void setSendTotal(long total);
}
