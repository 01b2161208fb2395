/*
 * Stand-in for the vendor OS framework's installd adapter error: the daemon ran the operation and
 * it failed with errCode.
 */
package miui.cloud.app.backup;

public class InstalldOperateFailedException extends Exception {
    public int errCode;
}
