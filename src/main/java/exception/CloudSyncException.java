package exception;

/**
 * A cloud sync step that failed and is not worth retrying as is; code is the server's sub code
 * when there is one.
 */
public class CloudSyncException extends Exception {
    public final int code;

    public CloudSyncException(String message) {
        this(message, 0);
    }

    public CloudSyncException(String message, int code) {
        super(message);
        this.code = code;
    }

    public CloudSyncException(Throwable cause) {
        super(cause);
        this.code = 0;
    }
}
