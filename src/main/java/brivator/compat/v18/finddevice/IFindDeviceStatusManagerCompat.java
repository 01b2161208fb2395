package brivator.compat.v18.finddevice;

import android.os.RemoteException;

import miui.cloud.finddevice.FindDeviceStatusManager;

/**
 * Find-device state of the phone: switch it on, read it locally or from the server, switch it
 * off (withdraw), and let go of the manager (release).
 */
interface IFindDeviceStatusManagerCompat {
    void asyncOpen(boolean encryptIfNeed);

    FindDeviceInfoCompat getFindDeviceInfo() throws InterruptedException, RemoteException;

    FindDeviceInfoCompat getFindDeviceInfoFromServer() throws InterruptedException, RemoteException, FindDeviceStatusManager.FindDeviceStatusManagerException;

    void release();

    void withdraw() throws InterruptedException, RemoteException, FindDeviceStatusManager.FindDeviceStatusManagerException;
}
