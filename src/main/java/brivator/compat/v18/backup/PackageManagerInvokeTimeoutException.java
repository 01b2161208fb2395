package brivator.compat.v18.backup;

/**
 * The package manager did not answer in time.
 */
public class PackageManagerInvokeTimeoutException extends Exception {
    public PackageManagerInvokeTimeoutException(String message) {
        super(message);
    }
}
