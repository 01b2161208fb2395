/*
 * Stand-in for the vendor OS framework's installd adapter error: the daemon could not be called.
 */
package miui.cloud.app.backup;

public class InstalldInvokeFailedException extends Exception {
    public InstalldInvokeFailedException(String message) {
        super(message);
    }
}
