/*
 * A directory found by an installd scan; it carries only its path.
 */
package brivator.compat.v18.backup;

public class ScanDirInfo extends ScanInfo {
    public ScanDirInfo(String path) {
        super(path);
    }
}
