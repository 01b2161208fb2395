package brivator.compat.v18.backup;

/**
 * Installd did not answer in time.
 */
public class InstalldInvokeTimeoutException extends Exception {
    public InstalldInvokeTimeoutException(Throwable cause) {
        super(cause);
    }
}
