/*
 * Carries a storage failure from a server response, or a wrapped cause, in public fields that
 * AssetUploader reads to pick the exception it throws.
 */
package app.cloud;

import sync.ResultCode;

public class StorageException extends Exception {
    public String message;
    public ResultCode errorCode;
    public int errorSubCode;
    public boolean shouldRetry;
    public long retryDelay;

    /**
     * This constructor leaves errorCode null, which handleException treats as a plain
     * CloudSyncException using toString.
     */
    public StorageException(String msg, Throwable cause) {
        super(cause);
        message = msg;
    }

    @Override
    public String toString() {
        // Gives text such as StorageException[IOException:timeout], then two spaces and the
        // message; the cause and the message are each skipped when null.
        String result = getClass().getSimpleName();
        Throwable cause = getCause();
        if (cause != null) {
            result = result + "[" + cause.getClass().getSimpleName();
            if (cause.getMessage() != null) {
                result = result + ":" + cause.getMessage();
            }
            result = result + "]";
        }
        if (message != null) {
            result = result + ",  " + message;
        }
        return result;
    }

    /**
     * The message is kept only in the public field, not passed to Exception, so getMessage returns
     * null here.
     */
    public StorageException(String message,
                            ResultCode errorCode,
                            int errorSubCode,
                            boolean shouldRetry,
                            long retryDelay) {
        this.message = message;
        this.errorCode = errorCode;
        this.errorSubCode = errorSubCode;
        this.shouldRetry = shouldRetry;
        this.retryDelay = retryDelay;
    }
}
