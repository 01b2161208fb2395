/*
 * Stand-in for the vendor OS framework's telephony contract: the block list ("phone list") table,
 * served here by providerstub.PhoneListProvider under the authority "antispam"; and the vendor
 * columns, states and query flags of the sms, mms and mms-sms providers with their SIM-card and
 * private-address tables, served by providerstub.TelephonyProvider.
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

    /** Query parameter: the caller is the sync adapter, so its writes keep or set sync states. */
    public static String get_CALLER_IS_SYNCADAPTER() {
        return "caller_is_syncadapter";
    }

    /** Query parameter: which messages a query may see with respect to privacy. */
    public static String get_PRIVACY_FLAG() {
        return "privacy_flag";
    }

    /** Value of PRIVACY_FLAG: private and public messages alike. */
    public static String get_PRIVACY_FLAG_ALL_MSG() {
        return "2";
    }

    /** Query parameter: no change notification. */
    public static String get_NO_NOTIFY_FLAG() {
        return "no_notify";
    }

    /** Query parameter: an insert answers content://AUTH/KEYWORD/ID, KEYWORD being the outcome. */
    public static String get_NEED_FULL_INSERT_URI() {
        return "need_full_insert_uri";
    }

    /** Query parameter: an insert of a row whose source is already there does not add another. */
    public static String get_CHECK_DUPLICATION() {
        return "check_duplication";
    }

    /** Sync extra naming one local messaging sync step. */
    public static String get_LOCAL_SYNC_NAME() {
        return "local_sync_name";
    }

    public static String get_LOCAL_STICKY_THREAD_SYNC() {
        return "local_sticky_thread_sync";
    }

    public static String get_LOCAL_PRIVATE_ADDRESS_SYNC() {
        return "local_private_address_sync";
    }

    public static String get_LOCAL_SMS_SYNC() {
        return "local_sms_sync";
    }

    /** Vendor columns of the sms table. */
    public static class Sms {
        public static String get_SOURCE() {
            return "source";
        }

        public static String get_BIND_ID() {
            return "bind_id";
        }

        public static String get_MARKER() {
            return "marker";
        }

        public static String get_DELETED() {
            return "deleted";
        }

        public static String get_ACCOUNT() {
            return "account";
        }

        public static String get_MX_STATUS() {
            return "mx_status";
        }

        public static String get_TIMED() {
            return "timed";
        }

        public static String get_BLOCK_TYPE() {
            return "block_type";
        }

        public static String get_B2C_NUMBERS() {
            return "b2c_numbers";
        }

        public static String get_FAVORITE_DATE() {
            return "favorite_date";
        }

        public static String get_SYNC_STATE() {
            return "sync_state";
        }

        /** Insert-only: the comma-separated recipients that pick the thread. */
        public static String get_ADDRESSES() {
            return "addresses";
        }
    }

    /** Vendor columns of the mms (pdu) table. */
    public static class Mms {
        public static String get_SOURCE() {
            return "source";
        }

        public static String get_BIND_ID() {
            return "bind_id";
        }

        public static String get_MARKER() {
            return "marker";
        }

        public static String get_DELETED() {
            return "deleted";
        }

        public static String get_ACCOUNT() {
            return "account";
        }

        public static String get_MX_STATUS() {
            return "mx_status";
        }

        public static String get_TIMED() {
            return "timed";
        }

        public static String get_BLOCK_TYPE() {
            return "block_type";
        }

        public static String get_FAVORITE_DATE() {
            return "favorite_date";
        }

        public static String get_SYNC_STATE() {
            return "sync_state";
        }

        public static String get_ADDRESSES() {
            return "addresses";
        }

        public static String get_FILE_ID() {
            return "file_id";
        }

        public static String get_DATE_MS_PART() {
            return "date_ms_part";
        }

        public static String get_MX_TYPE() {
            return "mx_type";
        }

        public static String get_MX_EXTENSION() {
            return "mx_extension";
        }

        public static String get_NEED_DOWNLOAD() {
            return "need_download";
        }

        public static String get_ERROR_TYPE() {
            return "err_type";
        }
    }

    /** Sync states shared by messages, threads and private addresses, and insert outcomes. */
    public static class MmsSms {
        public static int get_SYNC_STATE_DIRTY() {
            return 0;
        }

        public static int get_SYNC_STATE_SYNCING() {
            return 1;
        }

        public static int get_SYNC_STATE_SYNCED() {
            return 2;
        }

        public static int get_SYNC_STATE_ERROR() {
            return 3;
        }

        public static int get_SYNC_STATE_NOT_UPLOADABLE() {
            return 4;
        }

        public static int get_SYNC_STATE_MARKED_DELETING() {
            return 5;
        }

        public static String get_INSERT_PATH_INSERTED() {
            return "inserted";
        }

        public static String get_INSERT_PATH_UPDATED() {
            return "updated";
        }

        public static String get_INSERT_PATH_IGNORED() {
            return "ignored";
        }

        public static String get_INSERT_PATH_RESTORED() {
            return "restored";
        }
    }

    /** Vendor columns of the threads table. */
    public static class Threads {
        public static String get_SOURCE() {
            return "source";
        }

        public static String get_MARKER() {
            return "marker";
        }

        public static String get_STICK_TIME() {
            return "stick_time";
        }

        public static String get_SYNC_STATE() {
            return "sync_state";
        }
    }

    /** The SIMs bound to the account on the server, one row per bind id. */
    public static class SimCards {
        private static final Uri CONTENT_URI = Uri.parse("content://mms-sms/sim-cards");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }

        public static String get__ID() {
            return "_id";
        }

        public static String get_BIND_ID() {
            return "bind_id";
        }

        public static String get_MARKER1() {
            return "marker1";
        }

        public static String get_MARKER2() {
            return "marker2";
        }

        public static String get_SYNC_EXTRA_INFO() {
            return "sync_extra_info";
        }

        public static String get_DL_STATUS() {
            return "download_status";
        }

        public static String get_SIM_ID() {
            return "sim_id";
        }

        public static String get_NUMBER() {
            return "number";
        }

        public static String get_SYNC_ENABLED() {
            return "sync_enabled";
        }

        /** Values of the download status column. */
        public static class DLStatus {
            public static int get_INIT() {
                return 0;
            }

            public static int get_NEED() {
                return 1;
            }

            public static int get_FINISH() {
                return 2;
            }
        }

        /** Values of the sync enabled column; DIRTY_MASK is added while a change is not uploaded. */
        public static class SyncStatus {
            public static int get_ACTIVE() {
                return 0;
            }

            public static int get_INACTIVE() {
                return 1;
            }

            public static int get_CLOSED() {
                return 2;
            }

            public static int get_DIRTY_MASK() {
                return 16;
            }
        }
    }

    /** Addresses whose messages are kept private. */
    public static class PrivateAddresses {
        private static final Uri CONTENT_URI = Uri.parse("content://mms-sms/private-addresses");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }

        public static String get_SOURCE() {
            return "source";
        }

        public static String get_MARKER() {
            return "marker";
        }

        public static String get_DELETED() {
            return "deleted";
        }

        public static String get_ADDRESS() {
            return "address";
        }

        public static String get_SYNC_STATE() {
            return "sync_state";
        }
    }

    /** Values of the mx status column: how a message went over the vendor's data channel. */
    public static class Mx {
        public static int get_TYPE_COMMON() {
            return 0;
        }

        public static int get_TYPE_INCOMING() {
            return 1;
        }

        public static int get_TYPE_SENT() {
            return 2;
        }

        public static int get_TYPE_PENDING() {
            return 3;
        }

        public static int get_TYPE_WEB() {
            return 4;
        }

        public static int get_TYPE_DELIVERED() {
            return 5;
        }

        public static int get_TYPE_READ() {
            return 6;
        }

        public static int get_TYPE_FAILED() {
            return 7;
        }
    }

    /** Values of the mx type column; types above MMS are extensions. */
    public static class MxType {
        public static int get_NONE_MX() {
            return 0;
        }

        public static int get_RED() {
            return 1;
        }

        public static int get_MMS() {
            return 2;
        }

        public static int get_AUDIO() {
            return 3;
        }
    }

    public static class FirewallLog {
        /** Values of the block type column; up to NONE_BUT_MUTE a message is not blocked. */
        public static class SmsBlockType {
            public static int get_NONE_BUT_MUTE() {
                return 1;
            }
        }
    }
}
