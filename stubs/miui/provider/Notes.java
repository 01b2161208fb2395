/*
 * Stand-in for the vendor notes provider's contract, authority "notes": the account table that
 * holds the one synced account's row (_id, account_name, account_type, data), the sync adapter
 * flag on a uri, and clearing that table.
 */
package miui.provider;

import android.content.Context;
import android.net.Uri;

public class Notes {
    public static final String AUTHORITY = "notes";

    /** Marks a change as made by the sync adapter, so the provider does not mark it dirty. */
    public static Uri appendSyncAdapterFlag(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    public static class Account {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account");

        public static String get_ID() {
            return "_id";
        }
    }

    public static class Utils {
        /**
         * Removes the account rows. The flag asks to delete the account's notes as well; this
         * host keeps no notes.
         */
        public static boolean clearAccount(Context context, boolean deleteNotes) {
            return context.getContentResolver().delete(Account.CONTENT_URI, null, null) >= 0;
        }
    }
}
