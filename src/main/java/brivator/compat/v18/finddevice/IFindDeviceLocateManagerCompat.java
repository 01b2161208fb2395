package brivator.compat.v18.finddevice;

import android.content.Context;

/**
 * Locate switches of find-device: on low battery and on a power key press.
 */
interface IFindDeviceLocateManagerCompat {
    boolean isLocalLocateSupported(Context context);

    boolean isLowBatteryLocateEnabled(Context context);

    boolean isPowerPressLocateEnabled(Context context);

    void resetLowBatteryLocate(Context context);

    void resetPowerPressLocate(Context context);

    void setLowBatteryLocateEnabled(Context context, boolean enable);

    void setPowerPressLocateEnabled(Context context, boolean enable);
}
