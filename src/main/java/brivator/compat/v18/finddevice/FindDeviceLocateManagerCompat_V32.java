/*
 * Forwards each locate-switch query and change straight to the vendor FindDeviceLocateManager's
 * static methods with the caller's Context. It adds no state, checks or caching of its own.
 */
package brivator.compat.v18.finddevice;

import android.content.Context;

import miui.cloud.finddevice.FindDeviceLocateManager;

/**
 * Passes every call to the vendor locate manager.
 */
class FindDeviceLocateManagerCompat_V32 implements IFindDeviceLocateManagerCompat {
    @Override
    public boolean isLocalLocateSupported(Context context) {
        return FindDeviceLocateManager.isLocalLocateSupported(context);
    }

    @Override
    public boolean isLowBatteryLocateEnabled(Context context) {
        return FindDeviceLocateManager.isLowBatteryLocateEnabled(context);
    }

    @Override
    public boolean isPowerPressLocateEnabled(Context context) {
        return FindDeviceLocateManager.isPowerPressLocateEnabled(context);
    }

    @Override
    public void resetLowBatteryLocate(Context context) {
        // What a reset restores is decided by the vendor manager; this class supplies no default
        // of its own.
        FindDeviceLocateManager.resetLowBatteryLocate(context);
    }

    @Override
    public void resetPowerPressLocate(Context context) {
        FindDeviceLocateManager.resetPowerPressLocate(context);
    }

    @Override
    public void setLowBatteryLocateEnabled(Context context, boolean enable) {
        // The flag is passed on unchanged; nothing here calls isLocalLocateSupported first, so a
        // caller that needs that check must make it itself.
        FindDeviceLocateManager.setLowBatteryLocateEnabled(context, enable);
    }

    @Override
    public void setPowerPressLocateEnabled(Context context, boolean enable) {
        FindDeviceLocateManager.setPowerPressLocateEnabled(context, enable);
    }
}
