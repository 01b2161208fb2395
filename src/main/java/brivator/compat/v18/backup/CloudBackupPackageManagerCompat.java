/*
 * Chooses the SDK 33 package-manager implementation when the platform level allows it and leaves
 * the field null otherwise. deletePackageAsUser forwards to that implementation only after the
 * support check. Unlike the installd counterpart, support here is only the level check, with no
 * run-time query of the implementation.
 */
package brivator.compat.v18.backup;

import android.content.Context;

import platform.ContactPoint;

public class CloudBackupPackageManagerCompat {

    private static ICloudBackupPackageManagerCompat sCloudBackupPackageManagerImpl;

    static {
        if (ContactPoint.sdkInt >= 33) {
            sCloudBackupPackageManagerImpl = new CloudBackupPackageManagerCompat_V33();
        } else {
            sCloudBackupPackageManagerImpl = null;
        }
    }
    
    public static boolean isSupport() {
        return sCloudBackupPackageManagerImpl != null;
    }

    public static void deletePackageAsUser(Context context, String packageName, int userId, int expectUid, long timeoutMS)
            throws InterruptedException, PackageManagerOperateFailedException, PackageManagerInvokeTimeoutException {
        // Below level 33 this throws the unchecked IllegalStateException rather than one of the
        // declared exceptions.
        if (!isSupport()) {
            throw new IllegalStateException("function not support. ");
        }

        sCloudBackupPackageManagerImpl.deletePackageAsUser(
                context, packageName, userId, expectUid, timeoutMS);
    }
}
