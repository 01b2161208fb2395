/*
 * Stand-in for the vendor OS framework's SubscriptionManager: the invalid slot index.
 */
package miui.cloud.telephony;

public class SubscriptionManager {

    public static int getInvalidSlotId() {
        return android.telephony.SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    }
}
