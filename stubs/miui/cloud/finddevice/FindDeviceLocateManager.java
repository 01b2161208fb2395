/*
 * Stand-in for the vendor OS framework's find-device locate switches: locate the phone when its
 * battery runs low, and when the power key is pressed. Each switch is a secure setting, off unless
 * set; local locating needs the location feature.
 */
package miui.cloud.finddevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class FindDeviceLocateManager {
    private static final String LOW_BATTERY = "find_device_low_battery_locate";
    private static final String POWER_PRESS = "find_device_power_press_locate";

    public static boolean isLocalLocateSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    public static boolean isLowBatteryLocateEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), LOW_BATTERY, 0) == 1;
    }

    public static boolean isPowerPressLocateEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), POWER_PRESS, 0) == 1;
    }

    public static void setLowBatteryLocateEnabled(Context context, boolean enable) {
        Settings.Secure.putInt(context.getContentResolver(), LOW_BATTERY, enable ? 1 : 0);
    }

    public static void setPowerPressLocateEnabled(Context context, boolean enable) {
        Settings.Secure.putInt(context.getContentResolver(), POWER_PRESS, enable ? 1 : 0);
    }

    /** Puts the switch back to its default, off. */
    public static void resetLowBatteryLocate(Context context) {
        setLowBatteryLocateEnabled(context, false);
    }

    public static void resetPowerPressLocate(Context context) {
        setPowerPressLocateEnabled(context, false);
    }
}
