/*
 * Adapts the platform's cloud-backup installd adapter to this package's interface for SDK 33 and
 * up. Each method forwards its arguments to the matching adapter call and converts the adapter's
 * three exception types into this package's same-named types, keeping the original exception as
 * the cause. For operate failures it also copies the error code. Adapter results are rebuilt as
 * this package's ScanDirInfo, ScanFileInfo and ListDataDirResult, so callers never handle the
 * platform's classes.
 */
package brivator.compat.v18.backup;

import android.content.Context;

import miui.cloud.app.backup.InstalldAdapter;

public class CloudBackupInstalldManagerCompat_V33 implements ICloudBackupInstalldManagerCompat {
    
    @Override
    public void moveData(Context context, String sourceType, String source, String destPlugin, String destPath, int userId, boolean readOnly, int uid, boolean blocking, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        try {
            InstalldAdapter.moveData(
                    context,
                    sourceType,
                    source,
                    destPlugin,
                    destPath,
                    userId,
                    readOnly,
                    uid,
                    timeoutMS);
        } catch (miui.cloud.app.backup.InstalldInvokeFailedException e) {
            throw new InstalldInvokeFailedException(e);
        } catch (miui.cloud.app.backup.InstalldOperateFailedException e) {
            // The adapter's errCode is carried into the local exception, so callers can tell
            // operate failures apart by code.
            throw new InstalldOperateFailedException(e.errCode, e);
        } catch (miui.cloud.app.backup.InstalldInvokeTimeoutException e) {
            throw new InstalldInvokeTimeoutException(e);
        }
    }

    @Override
    public ScanInfo getDataFileInfo(
            Context context, String path, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        try {
            miui.cloud.app.backup.ScanInfo info = InstalldAdapter.getDataFileInfo(context, path, timeoutMS);
            // A directory result carries only a path, while a file result also carries md5, sha1
            // and size, so the two subtypes are tested and copied separately.
            if (info instanceof miui.cloud.app.backup.ScanDirInfo) {
                return new ScanDirInfo(((miui.cloud.app.backup.ScanDirInfo) info).path);
            } else if (info instanceof miui.cloud.app.backup.ScanFileInfo) {
                miui.cloud.app.backup.ScanFileInfo scanFileInfo = (miui.cloud.app.backup.ScanFileInfo) info;
                return new ScanFileInfo(scanFileInfo.path, scanFileInfo.md5, scanFileInfo.sha1, scanFileInfo.size);
            }

            // Any other result ends here, including null because instanceof is false for null.
            // IllegalStateException is unchecked and is not among the declared exceptions.
            throw new IllegalStateException("unknown scan info " + info);
        } catch (miui.cloud.app.backup.InstalldInvokeFailedException e) {
            throw new InstalldInvokeFailedException(e);
        } catch (miui.cloud.app.backup.InstalldOperateFailedException e) {
            throw new InstalldOperateFailedException(e.errCode, e);
        } catch (miui.cloud.app.backup.InstalldInvokeTimeoutException e) {
            throw new InstalldInvokeTimeoutException(e);
        }
    }

    @Override
    public ListDataDirResult listDataDir(Context context, String path, long paddingVersionCode, int deep, long timeoutMS) throws InterruptedException, InstalldInvokeFailedException, InstalldOperateFailedException, InstalldInvokeTimeoutException {
        try {
            miui.cloud.app.backup.ListDataDirResult result =
                    InstalldAdapter.listDataDir(context, path, paddingVersionCode, deep, timeoutMS);
            // The local result is built from just the adapter's list and offset fields.
            return new ListDataDirResult(result.list, result.offset);
        } catch (miui.cloud.app.backup.InstalldInvokeFailedException e) {
            throw new InstalldInvokeFailedException(e);
        } catch (miui.cloud.app.backup.InstalldOperateFailedException e) {
            throw new InstalldOperateFailedException(e.errCode, e);
        } catch (miui.cloud.app.backup.InstalldInvokeTimeoutException e) {
            throw new InstalldInvokeTimeoutException(e);
        }
    }

    @Override
    public boolean isSupport() {
        // Run-time support is decided by the adapter, and CloudBackupInstalldManagerCompat
        // combines this answer with its own null check.
        return InstalldAdapter.isSupport();
    }
}
