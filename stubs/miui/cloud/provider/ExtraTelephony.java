/*
 * Stand-in for the vendor OS framework's telephony contract: the block list ("phone list") table,
 * served here by providerstub.PhoneListProvider under the authority "antispam".
 */
package miui.cloud.provider;

import android.net.Uri;

public class ExtraTelephony {

    public static class Phonelist {
        private static final Uri CONTENT_URI = Uri.parse("content://antispam/phonelist");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }

        public static String get_NUMBER() {
            return "number";
        }

        public static String get_DISPLAY_NUMBER() {
            return "display_number";
        }

        public static String get_NOTES() {
            return "notes";
        }

        public static String get_STATE() {
            return "state";
        }

        public static String get_IS_DISPLAY() {
            return "is_display";
        }

        public static String get_TYPE() {
            return "type";
        }

        public static String get_SIM_ID() {
            return "sim_id";
        }

        public static String get_SYNC_DIRTY() {
            return "sync_dirty";
        }

        public static String get_E_TAG() {
            return "e_tag";
        }

        public static String get_RECORD_ID() {
            return "record_id";
        }

        public static String get_LOCATION() {
            return "location";
        }

        /** Values of the sync_dirty column. */
        public static class SyncDirty {
            public static int get_SYNCED() {
                return 0;
            }

            public static int get_ADD() {
                return 1;
            }

            public static int get_UPDATE() {
                return 2;
            }

            public static int get_DELETE() {
                return 3;
            }
        }

        /** Values of the location column. */
        public static class Location {
            public static int get_IS_CLOUD() {
                return 1;
            }
        }
    }

    /* Query parameters and tables of the messaging providers that sms.sync.TelephonyUris builds on. */

    public static String get_CALLER_IS_SYNCADAPTER() {
        return "caller_is_syncadapter";
    }

    public static String get_PRIVACY_FLAG() {
        return "privacy_flag";
    }

    public static String get_PRIVACY_FLAG_ALL_MSG() {
        return "2";
    }

    public static String get_NO_NOTIFY_FLAG() {
        return "no_notify";
    }

    public static String get_NEED_FULL_INSERT_URI() {
        return "need_full_insert_uri";
    }

    public static String get_CHECK_DUPLICATION() {
        return "check_duplication";
    }

    public static class PrivateAddresses {
        private static final Uri CONTENT_URI = Uri.parse("content://mms-sms/private-addresses");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }
    }

    public static class SimCards {
        private static final Uri CONTENT_URI = Uri.parse("content://mms-sms/sim-cards");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }
    }
}
