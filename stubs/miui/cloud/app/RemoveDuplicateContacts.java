/*
 * Stand-in for the vendor OS framework's duplicate remover: raw contacts, or groups, of an account
 * that carry the same server id are duplicates; the oldest row stays.
 */
package miui.cloud.app;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class RemoveDuplicateContacts {

    /** Removes duplicate raw contacts of the accounts, outright when asSyncAdapter. */
    public static void remove(Account[] accounts, ContentResolver resolver, boolean asSyncAdapter) {
        for (Account account : accounts) {
            removeDuplicates(resolver, ContactsContract.RawContacts.CONTENT_URI, account, asSyncAdapter);
        }
    }

    public static void removeGroups(Account account, ContentResolver resolver) {
        removeDuplicates(resolver, ContactsContract.Groups.CONTENT_URI, account, true);
    }

    private static void removeDuplicates(ContentResolver resolver, Uri uri, Account account,
            boolean asSyncAdapter) {
        Uri target = asSyncAdapter ? uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
        try (Cursor cursor = resolver.query(uri, new String[] {"_id"},
                "account_name=? AND account_type=? AND deleted=0 AND sourceid IS NOT NULL AND _id NOT IN"
                        + " (SELECT MIN(_id) FROM " + uri.getLastPathSegment()
                        + " WHERE account_name=? AND account_type=? AND deleted=0 AND sourceid IS NOT NULL"
                        + " GROUP BY sourceid)",
                new String[] {account.name, account.type, account.name, account.type}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                resolver.delete(target, "_id=?", new String[] {cursor.getString(0)});
            }
        }
    }
}
