/*
 * Deletes a package for one user only when its current uid matches the expected one, then blocks
 * on a latch until the platform delete observer reports a result or the timeout passes. A uid
 * mismatch, a timeout and any result other than DELETE_SUCCEEDED each end in an exception, so a
 * normal return means the delete succeeded.
 */
package brivator.compat.v18.backup;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Deletes a package for one user through the platform package manager and waits for its answer.
 */
public class CloudBackupPackageManagerCompat_V33 implements ICloudBackupPackageManagerCompat {

    /**
     * Deletes only while the package still has the expected uid, so a package installed again in
     * the meantime is kept.
     */
    @Override
    public void deletePackageAsUser(Context context, String packageName, int userId, int expectUid, long timeoutMS)
            throws InterruptedException, PackageManagerOperateFailedException, PackageManagerInvokeTimeoutException {
        PackageManager pm = context.getPackageManager();
        int uid;
        try {
            uid = pm.getPackageUidAsUser(packageName, userId);
        } catch (PackageManager.NameNotFoundException e) {
            // A package not installed for this user counts as uid -1, so it passes the check only
            // when expectUid is -1 as well.
            uid = -1;
        }
        if (uid != expectUid) {
            throw new PackageManagerOperateFailedException(PackageManager.DELETE_FAILED_INTERNAL_ERROR,
                    packageName + " has uid " + uid + ", not " + expectUid);
        }
        CountDownLatch done = new CountDownLatch(1);
        // The observer runs on another thread, so its result code comes back through this one-slot
        // array; the latch's countDown before await returns makes the write visible here.
        int[] returnCode = new int[1];
        pm.deletePackageAsUser(packageName, new IPackageDeleteObserver.Stub() {
            @Override
            public void packageDeleted(String name, int code) {
                returnCode[0] = code;
                done.countDown();
            }
        }, 0, userId);
        // await returns false once timeoutMS passes with no callback, and an interrupt while
        // waiting surfaces as InterruptedException.
        if (!done.await(timeoutMS, TimeUnit.MILLISECONDS)) {
            throw new PackageManagerInvokeTimeoutException("delete " + packageName + " timed out");
        }
        if (returnCode[0] != PackageManager.DELETE_SUCCEEDED) {
            throw new PackageManagerOperateFailedException(returnCode[0], "delete " + packageName + " failed");
        }
    }
}
