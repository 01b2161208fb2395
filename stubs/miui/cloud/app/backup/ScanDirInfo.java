/*
 * Stand-in for the vendor OS framework's installd scan result for a directory.
 */
package miui.cloud.app.backup;

public class ScanDirInfo extends ScanInfo {
}
