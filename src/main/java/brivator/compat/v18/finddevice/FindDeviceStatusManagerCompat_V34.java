package brivator.compat.v18.finddevice;

import android.content.Context;

/**
 * Vendor SDK 34 has the same status calls as the level below it.
 */
class FindDeviceStatusManagerCompat_V34 extends FindDeviceStatusManagerCompat_V31 {
    FindDeviceStatusManagerCompat_V34(Context context) {
        super(context);
    }

    static IFindDeviceStatusManagerCompat obtain(Context context) {
        return new FindDeviceStatusManagerCompat_V34(context);
    }
}
