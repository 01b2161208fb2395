/*
 * Declares the one package manager call cloud backup uses: deleting a package for a user, guarded
 * by an expected uid and a timeout.
 */
package brivator.compat.v18.backup;

import android.content.Context;

/**
 * Package manager calls for cloud backup.
 */
interface ICloudBackupPackageManagerCompat {
    void deletePackageAsUser(Context context, String packageName, int userId, int expectUid, long timeoutMS)
            throws InterruptedException, PackageManagerOperateFailedException, PackageManagerInvokeTimeoutException;
}
