/*
 * Stand-in for the system telephony providers with the vendor's sync columns, one database
 * behind the authorities "sms", "mms", "mms-sms", "rms" and "b2c-address": messages, MMS parts,
 * RCS messages with their files, threads with their canonical addresses, pending sends,
 * the bound SIM cards, the private addresses and business names. As on the device, a write that
 * does not come from the sync adapter (caller_is_syncadapter) leaves its row dirty, and one that
 * does, without a sync state of its own, leaves it synced; a write of only the local columns
 * need_download and thumb_path leaves the state as it is. A message or thread insert finds or
 * creates the thread of its recipients; check_duplication makes an insert of a known source
 * update that row, in its own thread, instead, and need_full_insert_uri answers
 * content://AUTH/OUTCOME/ID (inserted, updated or ignored). A message the sync adapter inserts
 * with a file id needs its body downloaded (need_download=1).
 *
 * <p>MMS parts are content://mms/ID/part (insert, query) and content://mms/part/ID; a part without
 * text keeps its bytes in a file, opened through the part uri. A part row given with "data"
 * (base64, how the start's input carries bytes) gets those bytes as its file.
 * content://mms-sms/pending?protocol=mms&message=ID reads the pending send of a message.
 *
 * <p>RCS messages are content://rms; content://rms/rms_log addresses the same rows (the code
 * deletes the messages whose file cannot be downloaded through it). Their files are plain files
 * at file_path and thumb_path, under /sdcard/ on the device.
 */
package providerstub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TelephonyProvider extends SqliteProvider {
    private static final int DIRTY = 0;
    private static final int SYNCED = 2;
    private static final String SDCARD = "/sdcard/";
    private static final String SYNC_COLUMNS = "source TEXT, marker INTEGER DEFAULT 0,"
            + " sync_state INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0";
    /** Tables by the uri names the code uses; a table's own name addresses it too. */
    private static final Map<String, String> TABLES = Map.ofEntries(Map.entry("sms", "sms"),
            Map.entry("mms", "pdu"), Map.entry("rms", "rms"), Map.entry("conversations", "threads"),
            Map.entry("canonical-addresses", "canonical_addresses"), Map.entry("sim-cards", "sim_cards"),
            Map.entry("private-addresses", "private_addresses"), Map.entry("pending", "pending_msgs"),
            Map.entry("b2c-address", "b2c_address"), Map.entry("part", "part"),
            Map.entry("rms_log", "rms"));
    /** The tables whose rows carry a sync state. */
    private static final Set<String> SYNCED_TABLES = Set.of("sms", "pdu", "rms", "threads",
            "private_addresses");
    /** Columns the device keeps for itself. */
    private static final Set<String> LOCAL_COLUMNS = Set.of("need_download", "thumb_path");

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
                    + " m_type INTEGER, msg_box INTEGER DEFAULT 1, date INTEGER DEFAULT 0,"
                    + " date_ms_part INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0, sub TEXT,"
                    + " sub_cs INTEGER, st INTEGER, ct_t TEXT, read INTEGER DEFAULT 0,"
                    + " seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " sim_id INTEGER DEFAULT -1, bind_id INTEGER DEFAULT 0, account TEXT, file_id TEXT,"
                    + " need_download INTEGER DEFAULT 0, err_type INTEGER DEFAULT 0,"
                    + " mx_status INTEGER DEFAULT 0, mx_type INTEGER DEFAULT 0, mx_extension TEXT,"
                    + " timed INTEGER DEFAULT 0, block_type INTEGER DEFAULT 0,"
                    + " favorite_date INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                    + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                    + " cid TEXT, cl TEXT, _data TEXT, text TEXT)",
            "CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT, proto_type INTEGER,"
                    + " msg_id INTEGER, err_type INTEGER DEFAULT 0)",
            "CREATE TABLE rms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                    + " rms_address TEXT, date INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0,"
                    + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, locked INTEGER DEFAULT 0,"
                    + " rms_status INTEGER DEFAULT 0, rms_type INTEGER DEFAULT 1, rms_body TEXT,"
                    + " rms_message_type INTEGER DEFAULT 0, rms_error_code INTEGER DEFAULT 0,"
                    + " file_name TEXT, file_type TEXT, file_path TEXT, file_expire INTEGER DEFAULT 0,"
                    + " file_duration INTEGER DEFAULT 0, thumb_path TEXT, trans_id TEXT,"
                    + " file_size INTEGER DEFAULT 0, trans_size INTEGER DEFAULT 0, imdn_string TEXT,"
                    + " imdn_type INTEGER DEFAULT 0, imdn_status TEXT, timestamp INTEGER DEFAULT 0,"
                    + " group_chat_id TEXT, contribution_id TEXT, conversation_id TEXT,"
                    + " rms_extension TEXT, mix_type INTEGER DEFAULT 0, file_tag TEXT, file_record TEXT,"
                    + " favorite_date INTEGER DEFAULT 0, timed INTEGER DEFAULT 0, file_id TEXT,"
                    + " need_download INTEGER DEFAULT 0, account TEXT, bind_id INTEGER DEFAULT 0,"
                    + " sub_id INTEGER DEFAULT -1, sim_id INTEGER DEFAULT -1, mx_status INTEGER DEFAULT 0,"
                    + " block_type INTEGER DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE b2c_address (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE,"
                    + " display_name TEXT)",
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
        if (isMessageParts(segments)) {
            return "part";
        }
        String name = segments.isEmpty() || TextUtils.isDigitsOnly(segments.get(0))
                ? uri.getAuthority() : segments.get(0);
        String table = TABLES.containsValue(name) ? name : TABLES.get(name);
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    @Override
    protected String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null
                : TextUtils.isDigitsOnly(segments.get(0)) ? segments.get(0)
                : segments.size() > 1 && TextUtils.isDigitsOnly(segments.get(1)) ? segments.get(1) : null;
    }

    /** content://mms/ID/part names its parts by their message. */
    @Override
    protected String idColumn(Uri uri) {
        return isMessageParts(uri.getPathSegments()) ? "mid" : "_id";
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
        if ("pending".equals(table(uri))) {
            return db().query("pending_msgs", projection, "proto_type = ? AND msg_id = ?",
                    new String[] {"mms".equals(uri.getQueryParameter("protocol")) ? "1" : "0",
                            uri.getQueryParameter("message")}, null, null, null);
        }
        if (segments.size() == 3 && "recipients".equals(segments.get(2))) {
            return db().query("threads", projection, "_id = ?",
                    new String[] {segments.get(1)}, null, null, null);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if ("part".equals(table)) {
            return insertPart(uri, values);
        }
        ContentValues row = new ContentValues(values);
        markSyncState(uri, table, row);
        if ("rms".equals(table)) {
            storeFile(row);
        }
        String outcome = "inserted";
        long id;
        if ("threads".equals(table) && !uri.getQueryParameters("recipient").isEmpty()) {
            Long known = bySource(table, row);
            id = known != null ? known : threadFor(uri.getQueryParameters("recipient"));
            db().update(table, row, "_id = ?", new String[] {String.valueOf(id)});
            outcome = "updated";
        } else {
            Long known = uri.getBooleanQueryParameter("check_duplication", false) ? bySource(table, row) : null;
            if (known == null && ("sms".equals(table) || "pdu".equals(table) || "rms".equals(table))
                    && !row.containsKey("thread_id")) {
                String recipients = row.getAsString("addresses");
                row.put("thread_id", threadFor(split(TextUtils.isEmpty(recipients)
                        ? row.getAsString("rms".equals(table) ? "rms_address" : "address") : recipients)));
            }
            row.remove("addresses");
            if (known != null) {
                id = known;
                try (Cursor c = db().query(table, new String[] {"marker"}, "_id = ?",
                        new String[] {String.valueOf(id)}, null, null, null)) {
                    c.moveToFirst();
                    outcome = TextUtils.equals(c.getString(0), row.getAsString("marker")) ? "ignored" : "updated";
                }
                if ("updated".equals(outcome)) {
                    db().update(table, row, "_id = ?", new String[] {String.valueOf(id)});
                }
            } else {
                if (uri.getBooleanQueryParameter("caller_is_syncadapter", false)
                        && !TextUtils.isEmpty(row.getAsString("file_id")) && !row.containsKey("need_download")) {
                    row.put("need_download", 1);
                }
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
        if ("rms".equals(table(uri))) {
            storeFile(row);
        }
        return super.update(uri, row, selection, selectionArgs);
    }

    /**
     * Dirty for a write from elsewhere, synced for a sync-adapter write naming no state; a write of
     * local columns only keeps the state.
     */
    private void markSyncState(Uri uri, String table, ContentValues row) {
        if (!SYNCED_TABLES.contains(table) || row.containsKey("sync_state")
                || LOCAL_COLUMNS.containsAll(row.keySet())) {
            return;
        }
        row.put("sync_state", uri.getBooleanQueryParameter("caller_is_syncadapter", false) ? SYNCED : DIRTY);
    }

    /** content://mms/ID/part: the parts of one message. */
    private static boolean isMessageParts(List<String> segments) {
        return segments.size() == 2 && TextUtils.isDigitsOnly(segments.get(0)) && "part".equals(segments.get(1));
    }

    /** A part of the message the uri names; a part without text gets a file for its bytes. */
    private Uri insertPart(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isMessageParts(uri.getPathSegments())) {
            row.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
        }
        byte[] data = row.containsKey("data") ? Base64.decode(row.getAsString("data"), Base64.DEFAULT) : null;
        row.remove("data");
        long id = db().insert("part", null, row);
        if (row.getAsString("text") == null) {
            File file = new File(new File(getContext().getFilesDir(), "parts"), "PART_" + id);
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), data == null ? new byte[0] : data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ContentValues path = new ContentValues();
            path.put("_data", file.getPath());
            db().update("part", path, "_id = ?", new String[] {String.valueOf(id)});
        }
        return ContentUris.withAppendedId(Uri.parse("content://mms/part"), id);
    }

    /**
     * The device's shared storage (/sdcard/) in an RCS row's paths is Robolectric's external
     * storage; a row given with "data" (base64) gets those bytes as the file at its file_path.
     */
    private static void storeFile(ContentValues row) {
        for (String column : new String[] {"file_path", "thumb_path"}) {
            String path = row.getAsString(column);
            if (path != null && path.startsWith(SDCARD)) {
                row.put(column, new File(Environment.getExternalStorageDirectory(),
                        path.substring(SDCARD.length())).getPath());
            }
        }
        if (row.containsKey("data")) {
            File file = new File(row.getAsString("file_path"));
            try {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), Base64.decode(row.getAsString("data"), Base64.DEFAULT));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            row.remove("data");
        }
    }

    /** Opens the file of a part, content://mms/part/ID. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        String path = null;
        if (segments.size() == 2 && "part".equals(segments.get(0))) {
            try (Cursor c = db().query("part", new String[] {"_data"}, "_id = ?",
                    new String[] {segments.get(1)}, null, null, null)) {
                path = c.moveToFirst() ? c.getString(0) : null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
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
