package stat.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Row counts of a contacts-style authority, for logs around steps that add or remove many rows.
 */
public class SyncInfo {
    private final String authority;
    private final int rawContacts;
    private final int dirtyRawContacts;
    private final int groups;

    private SyncInfo(String authority, int rawContacts, int dirtyRawContacts, int groups) {
        this.authority = authority;
        this.rawContacts = rawContacts;
        this.dirtyRawContacts = dirtyRawContacts;
        this.groups = groups;
    }

    /** Counts the authority's raw contacts, the dirty ones among them, and its groups. */
    public static SyncInfo query(Context context, String authority) {
        return new SyncInfo(authority, count(context, authority, "raw_contacts", null),
                count(context, authority, "raw_contacts", "dirty=1"),
                count(context, authority, "groups", null));
    }

    // -1 when the authority cannot be read.
    private static int count(Context context, String authority, String table, String selection) {
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://" + authority + "/" + table), new String[] {"_id"}, selection, null, null)) {
            return cursor == null ? -1 : cursor.getCount();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "SyncInfo{" + authority + ": rawContacts=" + rawContacts + ", dirty=" + dirtyRawContacts
                + ", groups=" + groups + "}";
    }
}
