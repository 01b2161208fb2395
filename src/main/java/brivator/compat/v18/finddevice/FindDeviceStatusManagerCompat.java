/*
 * Wraps a find-device status manager chosen by platform SDK version behind a single API. It opens
 * the manager, reads device info locally or from the server, withdraws, and releases it. Every
 * obtain call builds a new wrapper with its own implementation, so release should be called on
 * each one when it is done. The checks run from the highest version downward, so each range takes
 * the newest implementation it qualifies for.
 */
package brivator.compat.v18.finddevice;

import android.content.Context;
import android.os.RemoteException;

import platform.ContactPoint;

import miui.cloud.finddevice.FindDeviceStatusManager;

public class FindDeviceStatusManagerCompat {
    private final IFindDeviceStatusManagerCompat mFindDeviceStatusManagerImpl;

    private FindDeviceStatusManagerCompat(Context context) {
        int sdkVersion = ContactPoint.sdkVersion;
        // Examples: version 36 or higher gets V36, 35 gets V34, 33 gets V31, and 30 gets Base.
        if (sdkVersion >= 36) {
            mFindDeviceStatusManagerImpl = FindDeviceStatusManagerCompat_V36.obtain(context);
        } else if (sdkVersion >= 34) {
            mFindDeviceStatusManagerImpl = FindDeviceStatusManagerCompat_V34.obtain(context);
        } else if (sdkVersion >= 31) {
            mFindDeviceStatusManagerImpl = FindDeviceStatusManagerCompat_V31.obtain(context);
        } else {
            mFindDeviceStatusManagerImpl = FindDeviceStatusManagerCompat_Base.obtain(context);
        }
    }

    public static FindDeviceStatusManagerCompat obtain(Context context) {
        return new FindDeviceStatusManagerCompat(context);
    }

    public void asyncOpen(boolean encryptIfNeed) {
        mFindDeviceStatusManagerImpl.asyncOpen(encryptIfNeed);
    }

    public FindDeviceInfoCompat getFindDeviceInfo() throws InterruptedException, RemoteException {
        return mFindDeviceStatusManagerImpl.getFindDeviceInfo();
    }

    public FindDeviceInfoCompat getFindDeviceInfoFromServer() throws InterruptedException, RemoteException, FindDeviceStatusManager.FindDeviceStatusManagerException {
        return mFindDeviceStatusManagerImpl.getFindDeviceInfoFromServer();
    }

    public void release() {
        mFindDeviceStatusManagerImpl.release();
    }

    public void withdraw() throws InterruptedException, RemoteException, FindDeviceStatusManager.FindDeviceStatusManagerException {
        mFindDeviceStatusManagerImpl.withdraw();
    }
}
