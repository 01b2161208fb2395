/*
 * Stand-in for the vendor OS framework's contacts contract extras: the vendor's data kinds (each a
 * mimetype with its value in data1 and, where it has types, its type in data2), the call log's
 * extra columns and the per-account sync state table, served here by providerstub.ContactsProvider
 * and providerstub.CallLogProvider.
 */
package miui.cloud.provider;

import android.net.Uri;

public class ExtraContacts {

    public static class AnimalSign {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/animalSign";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_DOG() {
            return 1;
        }

        public static int get_TYPE_DRAGON() {
            return 2;
        }

        public static int get_TYPE_GOAT() {
            return 3;
        }

        public static int get_TYPE_HORSE() {
            return 4;
        }

        public static int get_TYPE_MONKEY() {
            return 5;
        }

        public static int get_TYPE_OX() {
            return 6;
        }

        public static int get_TYPE_PIG() {
            return 7;
        }

        public static int get_TYPE_RABBIT() {
            return 8;
        }

        public static int get_TYPE_RAT() {
            return 9;
        }

        public static int get_TYPE_ROOSTER() {
            return 10;
        }

        public static int get_TYPE_SNAKE() {
            return 11;
        }

        public static int get_TYPE_TIGER() {
            return 12;
        }
    }

    public static class BloodType {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/bloodType";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_A() {
            return 1;
        }

        public static int get_TYPE_AB() {
            return 2;
        }

        public static int get_TYPE_B() {
            return 3;
        }

        public static int get_TYPE_O() {
            return 4;
        }
    }

    public static class Characteristic {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/characteristic";
        }

        public static String get_VALUE() {
            return "data1";
        }
    }

    public static class Constellation {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/constellation";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_AQUARIUS() {
            return 1;
        }

        public static int get_TYPE_ARIES() {
            return 2;
        }

        public static int get_TYPE_CANCER() {
            return 3;
        }

        public static int get_TYPE_CAPRICORN() {
            return 4;
        }

        public static int get_TYPE_GEMINI() {
            return 5;
        }

        public static int get_TYPE_LEO() {
            return 6;
        }

        public static int get_TYPE_LIBRA() {
            return 7;
        }

        public static int get_TYPE_PISCES() {
            return 8;
        }

        public static int get_TYPE_SAGITTARIUS() {
            return 9;
        }

        public static int get_TYPE_SCORPION() {
            return 10;
        }

        public static int get_TYPE_TAURUS() {
            return 11;
        }

        public static int get_TYPE_VIRGO() {
            return 12;
        }
    }

    public static class EmotionStatus {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/emotionStatus";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_MARRIED() {
            return 1;
        }

        public static int get_TYPE_SINGLEL() {
            return 2;
        }

        public static int get_TYPE_UNMARRIED() {
            return 3;
        }
    }

    public static class Gender {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/gender";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_FEMALE() {
            return 1;
        }

        public static int get_TYPE_MALE() {
            return 2;
        }
    }

    public static class Hobby {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/hobby";
        }

        public static String get_VALUE() {
            return "data1";
        }
    }

    public static class Interest {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/interest";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static int get_TYPE_BOY() {
            return 1;
        }

        public static int get_TYPE_FRIENDS() {
            return 2;
        }

        public static int get_TYPE_GIRL() {
            return 3;
        }
    }

    public static class LunarBirthday {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/lunarBirthday";
        }

        public static String get_VALUE() {
            return "data1";
        }
    }

    public static class Schools {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/schools";
        }

        public static String get_VALUE() {
            return "data1";
        }

        public static String get_TYPE() {
            return "data2";
        }

        public static int get_TYPE_HIGHSCHOOL() {
            return 1;
        }

        public static int get_TYPE_UNIVERSITY() {
            return 2;
        }
    }

    public static class XiaomiId {
        public static String get_CONTENT_ITEM_TYPE() {
            return "vnd.com.miui.cursor.item/xiaomiId";
        }

        public static String get_VALUE() {
            return "data1";
        }
    }

    /** Extra columns of the call log's calls table. */
    public static class Calls {
        public static String get_SIM_ID() {
            return "simid";
        }

        public static String get_SOURCE_ID() {
            return "source_id";
        }

        public static String get_SYNC1() {
            return "sync1";
        }

        public static String get_SYNC2() {
            return "sync2";
        }

        public static String get_MARK_DELETED() {
            return "mark_deleted";
        }

        public static String get_MY_NUMBER() {
            return "my_number";
        }

        public static String get_FIREWALL_TYPE() {
            return "firewalltype";
        }

        public static String get_FORWARDED_CALL() {
            return "forwarded_call";
        }

        public static String get_PHONE_CALL_TYPE() {
            return "phone_call_type";
        }

        public static int get_NEWCONTACT_TYPE() {
            return 10;
        }

        public static int get_PHONE_CALL_TYPE_NONE() {
            return 0;
        }

        public static int get_PHONE_CALL_TYPE_VOIP() {
            return 1;
        }

        public static int get_PHONE_CALL_TYPE_CALLBACK() {
            return 2;
        }
    }

    /** Sync state blobs kept per account and key. */
    public static class AccountSyncState {
        private static final Uri CONTENT_URI = Uri.parse("content://com.android.contacts/account_sync_state");

        public static Uri get_CONTENT_URI() {
            return CONTENT_URI;
        }

        public static String get_PHONE_NUMBER() {
            return "phone_number";
        }

        public static String get_WATER_MARK() {
            return "water_mark";
        }
    }
}
