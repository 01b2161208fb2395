package brivator.compat.v18.finddevice;

/**
 * Find-device state of the phone, in this package's own type.
 */
public class FindDeviceInfoCompat {
    public final boolean isOpen;

    public FindDeviceInfoCompat(boolean isOpen) {
        this.isOpen = isOpen;
    }
}
