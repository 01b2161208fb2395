/*
 * Stand-in for the vendor OS framework's installd scan result: what is at a path.
 */
package miui.cloud.app.backup;

public abstract class ScanInfo {
    public String path;
}
