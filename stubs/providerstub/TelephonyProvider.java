/*
 * Stand-in for the system telephony providers with the vendor's sync columns, one database
 * behind the authorities "sms", "mms" and "mms-sms" (and the "rms" table the SIM-card cleanup
 * reads): messages, threads with their canonical addresses, the bound SIM cards and the private
 * addresses. As on the device, a write that does not come from the sync adapter
 * (caller_is_syncadapter) leaves its row dirty, and one that does, without a sync state of its
 * own, leaves it synced. A message or thread insert finds or creates the thread of its
 * recipients; check_duplication makes an insert of a known source update that row instead, and
 * need_full_insert_uri answers content://AUTH/OUTCOME/ID (inserted, updated or ignored).
 */
package providerstub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TelephonyProvider extends SqliteProvider {
    private static final int DIRTY = 0;
    private static final int SYNCED = 2;
    private static final String SYNC_COLUMNS = "source TEXT, marker INTEGER DEFAULT 0,"
            + " sync_state INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0";
    /** Tables by the uri names the code uses; a table's own name addresses it too. */
    private static final Map<String, String> TABLES = Map.of("sms", "sms", "mms", "pdu", "rms", "rms",
            "conversations", "threads", "canonical-addresses", "canonical_addresses",
            "sim-cards", "sim_cards", "private-addresses", "private_addresses");

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " address TEXT, date INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0,"
                    + " type INTEGER DEFAULT 1, body TEXT, status INTEGER DEFAULT -1,"
                    + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1, bind_id INTEGER DEFAULT 0,"
                    + " account TEXT, mx_status INTEGER DEFAULT 0, timed INTEGER DEFAULT 0,"
                    + " block_type INTEGER DEFAULT 0, b2c_numbers TEXT, favorite_date INTEGER DEFAULT 0, "
                    + SYNC_COLUMNS + ")",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " bind_id INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE rms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " bind_id INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                    + " recipient_ids TEXT, stick_time INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " address TEXT UNIQUE)",
            "CREATE TABLE sim_cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " bind_id INTEGER, sim_id INTEGER DEFAULT -1, marker1 TEXT DEFAULT '0',"
                    + " marker2 TEXT DEFAULT '0', sync_extra_info TEXT,"
                    + " download_status INTEGER DEFAULT 0, sync_enabled INTEGER DEFAULT 0)",
            "CREATE TABLE private_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, "
                    + SYNC_COLUMNS + ")"
        };
    }

    /** The named table, or the authority's own table for content://AUTH and content://AUTH/ID. */
    @Override
    protected String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String name = segments.isEmpty() || TextUtils.isDigitsOnly(segments.get(0))
                ? uri.getAuthority() : segments.get(0);
        String table = TABLES.containsValue(name) ? name : TABLES.get(name);
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    @Override
    protected String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        String id = segments.isEmpty() ? null
                : TextUtils.isDigitsOnly(segments.get(0)) ? segments.get(0)
                : segments.size() > 1 && TextUtils.isDigitsOnly(segments.get(1)) ? segments.get(1) : null;
        if (id == null) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(id);
        return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority()) && segments.size() == 1
                && "threadID".equals(segments.get(0))) {
            long id = threadFor(uri.getQueryParameters("recipient"));
            return db().rawQuery("SELECT _id FROM threads WHERE _id = ?", new String[] {String.valueOf(id)});
        }
        if (segments.size() == 3 && "recipients".equals(segments.get(2))) {
            return db().query("threads", new String[] {"_id", "recipient_ids"}, "_id = ?",
                    new String[] {segments.get(1)}, null, null, null);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        markSyncState(uri, table, row);
        String outcome = "inserted";
        long id;
        if ("threads".equals(table) && !uri.getQueryParameters("recipient").isEmpty()) {
            id = threadFor(uri.getQueryParameters("recipient"));
            Long known = bySource(table, row);
            if (known != null) {
                id = known;
            }
            db().update(table, row, "_id = " + id, null);
            outcome = "updated";
        } else {
            if (("sms".equals(table) || "pdu".equals(table) || "rms".equals(table))
                    && !row.containsKey("thread_id")) {
                String recipients = row.getAsString("addresses");
                row.put("thread_id", threadFor(split(TextUtils.isEmpty(recipients)
                        ? row.getAsString("address") : recipients)));
            }
            row.remove("addresses");
            Long known = uri.getBooleanQueryParameter("check_duplication", false) ? bySource(table, row) : null;
            if (known != null) {
                id = known;
                try (Cursor c = db().query(table, new String[] {"marker"}, "_id = " + id, null, null, null, null)) {
                    c.moveToFirst();
                    outcome = TextUtils.equals(c.getString(0), row.getAsString("marker")) ? "ignored" : "updated";
                }
                if ("updated".equals(outcome)) {
                    db().update(table, row, "_id = " + id, null);
                }
            } else {
                id = db().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                if (id < 0) {
                    return null;
                }
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        Uri base = new Uri.Builder().scheme("content").authority(uri.getAuthority()).build();
        return ContentUris.withAppendedId(uri.getBooleanQueryParameter("need_full_insert_uri", false)
                ? base.buildUpon().appendPath(outcome).build() : base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        row.remove("addresses");
        markSyncState(uri, table(uri), row);
        return super.update(uri, row, selection, selectionArgs);
    }

    /** Dirty for a write from elsewhere, synced for a sync-adapter write naming no state. */
    private void markSyncState(Uri uri, String table, ContentValues row) {
        if ("sim_cards".equals(table) || "canonical_addresses".equals(table)
                || row.containsKey("sync_state")) {
            return;
        }
        row.put("sync_state", uri.getBooleanQueryParameter("caller_is_syncadapter", false) ? SYNCED : DIRTY);
    }

    /** The row already holding the values' source, or null. */
    private Long bySource(String table, ContentValues row) {
        String source = row.getAsString("source");
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        try (Cursor c = db().query(table, new String[] {"_id"}, "source = ?", new String[] {source},
                null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /** The thread whose recipients are exactly these addresses, created when there is none. */
    private long threadFor(List<String> addresses) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String address : addresses) {
            try (Cursor c = db().query("canonical_addresses", new String[] {"_id"}, "address = ?",
                    new String[] {address}, null, null, null)) {
                if (c.moveToFirst()) {
                    ids.add(c.getLong(0));
                    continue;
                }
            }
            ContentValues value = new ContentValues();
            value.put("address", address);
            ids.add(db().insert("canonical_addresses", null, value));
        }
        String recipientIds = TextUtils.join(" ", ids);
        try (Cursor c = db().query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipientIds}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds);
        thread.put("date", System.currentTimeMillis());
        return db().insert("threads", null, thread);
    }

    private static List<String> split(String addresses) {
        List<String> list = new ArrayList<String>();
        if (addresses != null) {
            for (String address : addresses.split(",")) {
                if (!address.isEmpty()) {
                    list.add(address);
                }
            }
        }
        return list.isEmpty() ? Collections.singletonList("") : list;
    }
}
