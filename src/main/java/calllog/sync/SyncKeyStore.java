/*
 * Reads and writes a per-account sync state blob through the ExtraContacts AccountSyncState
 * provider. Rows are keyed by account name, account type and a phone-number column.
 * CallLogSyncAdapter passes its bind id as that key and stores its JSON sync state as the blob.
 */
package calllog.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;

import miui.cloud.provider.ExtraContacts;

public abstract class SyncKeyStore {
    /**
     * Matches one account plus the key value; the selection arguments must follow this order.
     */
    private static final String selection = "account_name=? AND account_type=? AND " + ExtraContacts.AccountSyncState.get_PHONE_NUMBER() + "=?";
    /**
     * The blob is read by index 1, so the water-mark column must stay second.
     */
    private static final String[] projection = new String[]{"_id", ExtraContacts.AccountSyncState.get_WATER_MARK()};

    public SyncKeyStore() {
    }

    /**
     * Returns the blob of the first matching row, or null when none matches. A null cursor becomes
     * a RemoteException thrown undeclared. Once obtained, the cursor is closed on every path.
     */
    public static byte[] getSyncState(Context context, Account account, String phoneNumber) {
        try {
            Cursor cursor = context.getContentResolver().query(ExtraContacts.AccountSyncState.get_CONTENT_URI(), projection, selection, new String[]{account.name, account.type, phoneNumber}, null);
            if (cursor == null) {
                throw new RemoteException();
            } else {
                try {
                    byte[] state;
                    if (cursor.moveToFirst()) {
                        state = cursor.getBlob(1);
                        return state;
                    } else {
                        state = null;
                        return state;
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes only through insert, never update; the key columns are the same three that selection
     * matches on.
     */
    public static void putSyncState(Context context, Account account, String phoneNumber, byte[] state) {
        ContentValues values = new ContentValues();
        values.put("account_name", account.name);
        values.put("account_type", account.type);
        values.put(ExtraContacts.AccountSyncState.get_PHONE_NUMBER(), phoneNumber);
        values.put(ExtraContacts.AccountSyncState.get_WATER_MARK(), state);
        context.getContentResolver().insert(ExtraContacts.AccountSyncState.get_CONTENT_URI(), values);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
