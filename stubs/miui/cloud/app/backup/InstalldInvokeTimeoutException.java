/*
 * Stand-in for the vendor OS framework's installd adapter error: the daemon did not answer in time.
 */
package miui.cloud.app.backup;

public class InstalldInvokeTimeoutException extends Exception {
    public InstalldInvokeTimeoutException(String message) {
        super(message);
    }
}
