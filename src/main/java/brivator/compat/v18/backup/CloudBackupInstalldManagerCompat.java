/*
 * Picks an implementation of the installd-backed backup operations once, when the class loads,
 * based on the SDK level, and exposes those operations as static calls. Levels 35 and above get
 * the V35 implementation, levels 33 and 34 get V33, and anything lower gets none. Each operation
 * checks isSupport() first and throws the unchecked IllegalStateException when it is false, so
 * callers should check isSupport() before calling. Otherwise the checked exceptions from the
 * chosen implementation pass through unchanged.
 */
package brivator.compat.v18.backup;

import android.content.Context;

import platform.ContactPoint;

import feature.SmsProviderUris;

public class CloudBackupInstalldManagerCompat {
    
    /**
     * Null means the platform level has no implementation, and isSupport() treats that as
     * unsupported.
     */
    private static ICloudBackupInstalldManagerCompat sCloudBackupInstalldManagerImpl;

    static {
        int sdkInt = ContactPoint.sdkInt;
        // For example, an sdkInt of 34 fails this test and passes the next one, so it selects V33,
        // while 32 fails both and leaves the field null.
        if (sdkInt >= 35) {
            sCloudBackupInstalldManagerImpl = new CloudBackupInstalldManagerCompat_V35();
        } else if (sdkInt >= 33) {
            sCloudBackupInstalldManagerImpl = new CloudBackupInstalldManagerCompat_V33();
        } else {
            sCloudBackupInstalldManagerImpl = null;
        }
    }

    public static void moveData(Context context, String sourceType, String source,
                                String destPlugin, String destPath, int userId, boolean readOnly,
                                int uid, boolean blocking, long timeoutMS)
            throws InterruptedException, InstalldInvokeFailedException
            , InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        // All arguments, including the blocking flag, are forwarded unchanged to the chosen
        // implementation.
        sCloudBackupInstalldManagerImpl.moveData(
                context, sourceType, source, destPlugin, destPath, userId, readOnly, uid, blocking, timeoutMS);
    }

    public static ScanInfo getDataFileInfo(Context context, String srcFile, long timeoutMS)
            throws InterruptedException
            , InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        return sCloudBackupInstalldManagerImpl.getDataFileInfo(
                context, srcFile, timeoutMS);
    }

    public static ListDataDirResult listDataDir(Context context, String path, long paddingVersionCode, int deep, long timeout)
            throws InterruptedException, InstalldInvokeFailedException
            , InstalldOperateFailedException, InstalldInvokeTimeoutException {
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }
        return sCloudBackupInstalldManagerImpl.listDataDir(
                context, path, paddingVersionCode, deep, timeout);
    }

    public static boolean isSupport() {
        // Support needs both an implementation for this level and a run-time yes from that
        // implementation, so a non-null field alone is not enough.
        return sCloudBackupInstalldManagerImpl != null && sCloudBackupInstalldManagerImpl.isSupport();
    }

    public static boolean isFileChangeCheckSupport() {
        // File-change checking also needs the named feature flag to be enabled, on top of basic
        // support.
        return isSupport() && SmsProviderUris.isFeatureEnabled("support_file_change_check");
    }
}
