/*
 * Stand-in for the vendor's sync settings provider, authority "com.miui.brivator": the table
 * sync_settings holds one value per (authority, name), e.g. ("com.android.contacts",
 * "contact_photo_wifi_only") = 0 lets contact photos sync on any network. As the vendor's
 * provider does, a query with no selection and the arguments {authority, name} reads that value.
 */
package providerstub;

import android.database.Cursor;
import android.net.Uri;

public class SyncSettingsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sync_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, authority TEXT,"
                    + " name TEXT, value INTEGER, UNIQUE (authority, name))"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (selection == null && selectionArgs != null && selectionArgs.length == 2) {
            return db().query(table(uri), new String[] {"value"}, "authority = ? AND name = ?",
                    selectionArgs, null, null, null);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
