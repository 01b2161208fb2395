/*
 * Stand-in for the vendor OS framework's installd scan result for a file: digests and size.
 */
package miui.cloud.app.backup;

public class ScanFileInfo extends ScanInfo {
    public String md5;
    public String sha1;
    public long size;
}
