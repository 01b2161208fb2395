/*
 * Fallback locate manager that reports no local locate support and every switch off, and ignores
 * resets and changes, so callers can use one interface where the vendor calls are absent.
 */
package brivator.compat.v18.finddevice;

import android.content.Context;

/**
 * Vendor SDKs before 32 have no locate switches: nothing is supported or on, and changes are
 * dropped.
 */
class FindDeviceLocateManagerCompat_Base implements IFindDeviceLocateManagerCompat {
    @Override
    public boolean isLocalLocateSupported(Context context) {
        return false;
    }

    @Override
    public boolean isLowBatteryLocateEnabled(Context context) {
        return false;
    }

    @Override
    public boolean isPowerPressLocateEnabled(Context context) {
        return false;
    }

    /**
     * Resets and sets do nothing here, so a later read still returns false.
     */
    @Override
    public void resetLowBatteryLocate(Context context) {
    }

    @Override
    public void resetPowerPressLocate(Context context) {
    }

    @Override
    public void setLowBatteryLocateEnabled(Context context, boolean enable) {
    }

    @Override
    public void setPowerPressLocateEnabled(Context context, boolean enable) {
    }
}
