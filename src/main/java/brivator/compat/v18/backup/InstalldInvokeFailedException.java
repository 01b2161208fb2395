package brivator.compat.v18.backup;

/**
 * Installd could not be called.
 */
public class InstalldInvokeFailedException extends Exception {
    public InstalldInvokeFailedException(Throwable cause) {
        super(cause);
    }
}
