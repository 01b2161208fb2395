/*
 * Wraps one vendor FindDeviceStatusManager obtained at construction and forwards each call to it.
 * The two info reads copy only the isOpen flag into a FindDeviceInfoCompat, so callers never hold
 * vendor types. Subclasses for later SDK levels reuse this behavior through their own obtain
 * factories.
 */
package brivator.compat.v18.finddevice;

import android.content.Context;

import miui.cloud.finddevice.FindDeviceStatusManager;

/**
 * Passes every call to a vendor status manager of its own and copies the answers into
 * FindDeviceInfoCompat.
 */
class FindDeviceStatusManagerCompat_Base implements IFindDeviceStatusManagerCompat {
    private final FindDeviceStatusManager manager;

    FindDeviceStatusManagerCompat_Base(Context context) {
        manager = FindDeviceStatusManager.obtain(context);
    }

    /**
     * A static factory per class lets each SDK level's subclass return its own type behind the
     * interface.
     */
    static IFindDeviceStatusManagerCompat obtain(Context context) {
        return new FindDeviceStatusManagerCompat_Base(context);
    }

    @Override
    public void asyncOpen(boolean encryptIfNeed) {
        manager.asyncOpen(encryptIfNeed);
    }

    @Override
    public FindDeviceInfoCompat getFindDeviceInfo() {
        return new FindDeviceInfoCompat(manager.getFindDeviceInfo().isOpen);
    }

    @Override
    public FindDeviceInfoCompat getFindDeviceInfoFromServer() throws FindDeviceStatusManager.FindDeviceStatusManagerException {
        // The server read may throw the vendor's exception, which passes through unchanged.
        return new FindDeviceInfoCompat(manager.getFindDeviceInfoFromServer().isOpen);
    }

    @Override
    public void release() {
        manager.release();
    }

    @Override
    public void withdraw() throws FindDeviceStatusManager.FindDeviceStatusManagerException {
        manager.withdraw();
    }
}
