package brivator.compat.v18.backup;

/**
 * What installd found at a path: a {@link ScanDirInfo} or a {@link ScanFileInfo}.
 */
public abstract class ScanInfo {
    public final String path;

    ScanInfo(String path) {
        this.path = path;
    }
}
