/*
 * Stand-in for the vendor OS framework's find-device status manager: whether find-device is on for
 * this phone, switched on by asyncOpen and off by withdraw. The state is the secure setting
 * "find_device_open"; this host keeps no other copy, so the server's answer is the same.
 */
package miui.cloud.finddevice;

import android.content.Context;
import android.provider.Settings;

public class FindDeviceStatusManager {
    private static final String OPEN = "find_device_open";
    private final Context context;

    public static class FindDeviceStatusManagerException extends Exception {
        public FindDeviceStatusManagerException(String message) {
            super(message);
        }
    }

    /** Find-device state of the phone. */
    public static class FindDeviceInfo {
        public boolean isOpen;
    }

    private FindDeviceStatusManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FindDeviceStatusManager obtain(Context context) {
        return new FindDeviceStatusManager(context);
    }

    /** Switches find-device on; this host has no storage to encrypt, so the flag changes nothing. */
    public void asyncOpen(boolean encryptIfNeed) {
        Settings.Secure.putInt(context.getContentResolver(), OPEN, 1);
    }

    public FindDeviceInfo getFindDeviceInfo() {
        FindDeviceInfo info = new FindDeviceInfo();
        info.isOpen = Settings.Secure.getInt(context.getContentResolver(), OPEN, 0) == 1;
        return info;
    }

    public FindDeviceInfo getFindDeviceInfoFromServer() throws FindDeviceStatusManagerException {
        return getFindDeviceInfo();
    }

    /** Switches find-device off. */
    public void withdraw() throws FindDeviceStatusManagerException {
        Settings.Secure.putInt(context.getContentResolver(), OPEN, 0);
    }

    /** Nothing is held open between calls. */
    public void release() {
    }
}
