/*
 * Declares the installd operations cloud backup needs: moving data, reading scan info for one path
 * and paging through a data directory listing, plus a support check. Each blocking call takes a
 * timeout and reports call failure, operation failure and timeout as separate exceptions.
 */
package brivator.compat.v18.backup;

import android.content.Context;

/**
 * Installd calls for cloud backup, in this package's own types.
 */
interface ICloudBackupInstalldManagerCompat {
    void moveData(Context context, String sourceType, String source, String destPlugin, String destPath, int userId, boolean readOnly, int uid, boolean blocking, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException;

    ScanInfo getDataFileInfo(Context context, String path, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException;

    ListDataDirResult listDataDir(Context context, String path, long paddingVersionCode, int deep, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException;

    boolean isSupport();
}
