package brivator.compat.v18.finddevice;

import android.content.Context;

/**
 * Vendor SDK 36 has the same status calls as the level below it.
 */
class FindDeviceStatusManagerCompat_V36 extends FindDeviceStatusManagerCompat_V34 {
    FindDeviceStatusManagerCompat_V36(Context context) {
        super(context);
    }

    static IFindDeviceStatusManagerCompat obtain(Context context) {
        return new FindDeviceStatusManagerCompat_V36(context);
    }
}
