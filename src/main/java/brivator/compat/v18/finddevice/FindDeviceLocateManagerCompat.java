/*
 * Gives static, version-neutral access to find-device locate settings: local locate support, plus
 * low-battery and power-press locate flags that can be read, set or reset. The static initializer
 * picks one implementation when the class loads, and every method forwards its Context to it. A
 * version change after loading is not seen, because the choice is kept in a static field.
 */
package brivator.compat.v18.finddevice;

import android.content.Context;

import platform.ContactPoint;

public class FindDeviceLocateManagerCompat {
    private static IFindDeviceLocateManagerCompat sFindDeviceLocateManagerImpl;

    static {
        // SDK version 32 and above get the V32 implementation; for example, 31 falls through to
        // Base.
        if (ContactPoint.sdkVersion >= 32) {
            sFindDeviceLocateManagerImpl = new FindDeviceLocateManagerCompat_V32();
        } else {
            sFindDeviceLocateManagerImpl = new FindDeviceLocateManagerCompat_Base();
        }
    }

    public static boolean isLocalLocateSupported(Context context) {
        return sFindDeviceLocateManagerImpl.isLocalLocateSupported(context);
    }

    public static boolean isLowBatteryLocateEnabled(Context context) {
        return sFindDeviceLocateManagerImpl.isLowBatteryLocateEnabled(context);
    }

    public static boolean isPowerPressLocateEnabled(Context context) {
        return sFindDeviceLocateManagerImpl.isPowerPressLocateEnabled(context);
    }

    public static void resetLowBatteryLocate(Context context) {
        sFindDeviceLocateManagerImpl.resetLowBatteryLocate(context);
    }

    public static void resetPowerPressLocate(Context context) {
        sFindDeviceLocateManagerImpl.resetPowerPressLocate(context);
    }

    public static void setLowBatteryLocateEnabled(Context context, boolean enable) {
        sFindDeviceLocateManagerImpl.setLowBatteryLocateEnabled(context, enable);
    }

    public static void setPowerPressLocateEnabled(Context context, boolean enable) {
        sFindDeviceLocateManagerImpl.setPowerPressLocateEnabled(context, enable);
    }
}
