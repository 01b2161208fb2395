package brivator.compat.v18.finddevice;

import android.content.Context;

/**
 * Vendor SDK 31 has the same status calls as the level below it.
 */
class FindDeviceStatusManagerCompat_V31 extends FindDeviceStatusManagerCompat_Base {
    FindDeviceStatusManagerCompat_V31(Context context) {
        super(context);
    }

    static IFindDeviceStatusManagerCompat obtain(Context context) {
        return new FindDeviceStatusManagerCompat_V31(context);
    }
}
