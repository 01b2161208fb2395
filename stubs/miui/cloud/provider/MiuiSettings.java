/*
 * Stand-in for the vendor OS framework's settings: the messaging sync keys of Settings.System,
 * the secure-space flag and the virtual SIM, which this host does not have.
 */
package miui.cloud.provider;

import android.content.ContentResolver;
import android.content.Context;

public class MiuiSettings {

    public static class System {
        public static String get_MMS_PRIVATE_ADDRESS_MARKER() {
            return "mms_private_address_marker";
        }

        public static String get_MMS_THREAD_MARKER() {
            return "mms_thread_marker";
        }

        public static String get_MMS_SYNC_WILD_MSG_STATE() {
            return "mms_sync_wild_msg_state";
        }

        public static int get_MMS_SYNC_WILD_MSG_STATE_INIT() {
            return 0;
        }

        public static int get_MMS_SYNC_WILD_MSG_STATE_UPGRADE() {
            return 1;
        }

        public static int get_MMS_SYNC_WILD_MSG_STATE_UPGRADE_SIM() {
            return 2;
        }

        public static int get_MMS_SYNC_WILD_MSG_STATE_DOWNLOAD_PENDING() {
            return 3;
        }
    }

    public static class Secure {
        /** True while the user is in the second ("secure") space; the host has none. */
        public static boolean isSecureSpace(ContentResolver resolver) {
            return false;
        }
    }

    public static class VirtualSim {
        public static boolean isVirtualSimEnabled(Context context) {
            return false;
        }

        public static int getVirtualSimSlotId(Context context) {
            return android.telephony.SubscriptionManager.INVALID_SIM_SLOT_INDEX;
        }
    }
}
