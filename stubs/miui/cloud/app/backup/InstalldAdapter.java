/*
 * Stand-in for the vendor OS framework's installd adapter, through which cloud backup moves, scans
 * and lists app data as the system daemon. This host has no such daemon: it reports no support and
 * every call fails to reach it.
 */
package miui.cloud.app.backup;

import android.content.Context;

public class InstalldAdapter {
    public static boolean isSupport() {
        return false;
    }

    public static void moveData(Context context, String sourceType, String source, String destPlugin,
            String destPath, int userId, boolean readOnly, int uid, long timeoutMS)
            throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException,
            InstalldInvokeTimeoutException {
        throw unreachable();
    }

    public static ScanInfo getDataFileInfo(Context context, String path, long timeoutMS)
            throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException,
            InstalldInvokeTimeoutException {
        throw unreachable();
    }

    public static ListDataDirResult listDataDir(Context context, String path, long paddingVersionCode,
            int deep, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException,
            InstalldOperateFailedException, InstalldInvokeTimeoutException {
        throw unreachable();
    }

    private static InstalldInvokeFailedException unreachable() {
        return new InstalldInvokeFailedException("installd is not on this host");
    }
}
