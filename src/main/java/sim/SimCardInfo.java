package sim;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The device's SIM slots and the subscription in each.
 */
public abstract class SimCardInfo {
    /** The number of SIM slots the modem has. */
    public static int getSimCount() {
        Context context = ActivityThread.currentApplication();
        return context.getSystemService(TelephonyManager.class).getActiveModemCount();
    }

    public static boolean isMultiSim() {
        return getSimCount() > 1;
    }

    private static SubscriptionInfo info(Context context, int slot) {
        SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
        return sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    /** The ICCID of the SIM in the slot, or null when the slot is empty. */
    public static String getIccid(Context context, int slot) {
        SubscriptionInfo info = info(context, slot);
        return info == null ? null : info.getIccId();
    }

    /** The subscription id of the SIM in the slot; -1 when the slot is empty. */
    public static long getSimId(Context context, int slot) {
        SubscriptionInfo info = info(context, slot);
        return info == null ? SubscriptionManager.INVALID_SUBSCRIPTION_ID : info.getSubscriptionId();
    }
}
