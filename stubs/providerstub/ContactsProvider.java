/*
 * Stand-in for the system contacts provider, authority "com.android.contacts": raw contacts, their
 * data rows, groups, the raw_contact_entities view, the same three for the device profile under
 * profile/, the sync state tables, the vendor's per-account sync state (one row per account and
 * key), the partial call log flag and the vendor's sync progress signal. An insert stores what it
 * is given (a raw contact inserted with account_name/account_type query parameters gets that
 * account). As in Android, an update or delete not marked caller_is_syncadapter=true makes its raw
 * contact or group dirty (an update that sets dirty itself keeps its value), and such a delete
 * only marks the row deleted; updates and deletes raise the raw contact's version.
 *
 * <p>Photos: a photo row's display photo is kept in photo_files, data14 naming it; a data1 given
 * as a content uri (the vendor's way to set a display photo) is read into photo_files, and
 * raw_contacts/ID/display_photo reads it back. Text given for data15 or photo_files.data is
 * base64, so inputs can seed photos; so is a data row's display_photo, stored as its display photo. The flag miprofile_initial_sync (the vendor's marker that
 * the profile card has not synced yet) starts "true". A display photo written to
 * raw_contacts/ID/display_photo becomes that raw contact's display photo when it is closed.
 *
 * <p>A raw contact's display_name is the data1 of its structured-name row, kept current as that row
 * is inserted, updated or deleted.
 *
 * <p>Contacts: each new raw contact gets a contact of its own (lookup key "r" and the raw contact
 * id); an aggregation exception of type keep-together moves the second raw contact's contact into
 * the first one's. raw_contacts/ID/data reads and inserts the raw contact's data rows, read with
 * their contact_id and lookup.
 *
 * <p>The vendor's card cache: miprofile holds one card per sid and type (an insert replaces it),
 * miprofile_number its numbers (one per sid and number); numbers are read through the
 * miprofile_message view, which adds each number's card type, name, status and json.
 */
package providerstub;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends SqliteProvider {
    private static final String[] PREFIXES = {"", "profile_"};

    @Override
    protected String[] schema() {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE account_sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, phone_number TEXT, water_mark BLOB,"
                + " UNIQUE (account_name, account_type, phone_number))");
        sql.add("CREATE TABLE partial_calls (_id INTEGER PRIMARY KEY, partialCallsKey INTEGER)");
        sql.add("INSERT INTO partial_calls (_id, partialCallsKey) VALUES (1, 0)");
        sql.add("CREATE TABLE photo_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB)");
        sql.add("CREATE TABLE miprofile_initial_sync (_id INTEGER PRIMARY KEY, miprofile_initial_sync TEXT)");
        sql.add("INSERT INTO miprofile_initial_sync (_id, miprofile_initial_sync) VALUES (1, 'true')");
        sql.add("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
        sql.add("CREATE TABLE miprofile (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, name TEXT, type TEXT,"
                + " expireTime INTEGER, json TEXT, read INTEGER NOT NULL DEFAULT 0, createTime INTEGER,"
                + " acceptTime INTEGER, status TEXT, UNIQUE (sid, type))");
        sql.add("CREATE TABLE miprofile_number (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, number TEXT,"
                + " hasUpdate INTEGER NOT NULL DEFAULT 0, UNIQUE (sid, number))");
        sql.add("CREATE VIEW miprofile_message AS SELECT n._id AS _id, n.sid AS sid, n.number AS number,"
                + " n.hasUpdate AS hasUpdate, p.type AS type, p.name AS name, p.status AS status, p.json AS json,"
                + " p.read AS read, p.expireTime AS expireTime FROM miprofile_number n JOIN miprofile p ON p.sid = n.sid");
        sql.add("CREATE TABLE sync_contacts_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, state TEXT, info TEXT)");
        sql.add("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                + " deleted INTEGER NOT NULL DEFAULT 0, title TEXT, title_res INTEGER, res_package TEXT, notes TEXT,"
                + " system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, favorites INTEGER NOT NULL DEFAULT 0,"
                + " auto_add INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        for (String p : PREFIXES) {
            sql.add("CREATE TABLE " + p + "raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, contact_id INTEGER,"
                    + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, display_name TEXT)");
            sql.add("CREATE TABLE " + p + "data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, res_package TEXT, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                    + " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
                    + " data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
            // display_name is the name row's data1, kept current as name rows come and go.
            for (String[] change : new String[][] {{"INSERT", "NEW.raw_contact_id"},
                    {"UPDATE", "OLD.raw_contact_id, NEW.raw_contact_id"}, {"DELETE", "OLD.raw_contact_id"}}) {
                sql.add("CREATE TRIGGER " + p + "display_name_on_" + change[0] + " AFTER " + change[0] + " ON " + p
                        + "data BEGIN UPDATE " + p + "raw_contacts SET display_name = (SELECT data1 FROM " + p
                        + "data d WHERE d.raw_contact_id = " + p + "raw_contacts._id AND d.mimetype = "
                        + "'vnd.android.cursor.item/name' ORDER BY d._id LIMIT 1) WHERE _id IN (" + change[1] + "); END");
            }
            sql.add("CREATE VIEW " + p + "raw_contact_entities AS SELECT r._id AS _id, r.account_name AS account_name,"
                    + " r.account_type AS account_type, r.data_set AS data_set, r.sourceid AS sourceid,"
                    + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted, r.contact_id AS contact_id,"
                    + " r.starred AS starred, r.custom_ringtone AS custom_ringtone, r.sync1 AS sync1,"
                    + " r.sync2 AS sync2, r.sync3 AS sync3, r.sync4 AS sync4, d._id AS data_id,"
                    + " d.res_package AS res_package, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                    + " d.is_super_primary AS is_super_primary, d.data_version AS data_version,"
                    + " g.sourceid AS group_sourceid, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
                    + " d.data4 AS data4, d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8,"
                    + " d.data9 AS data9, d.data10 AS data10, d.data11 AS data11, d.data12 AS data12,"
                    + " d.data13 AS data13, d.data14 AS data14, d.data15 AS data15, d.data_sync1 AS data_sync1,"
                    + " d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4"
                    + " FROM " + p + "raw_contacts r LEFT JOIN " + p + "data d ON d.raw_contact_id = r._id"
                    + " LEFT JOIN groups g ON d.mimetype = 'vnd.android.cursor.item/group_membership'"
                    + " AND g._id = d.data1");
            sql.add("CREATE VIEW " + p + "raw_contact_data AS SELECT d.*, r.contact_id AS contact_id,"
                    + " c.lookup AS lookup FROM " + p + "data d JOIN " + p + "raw_contacts r ON r._id = d.raw_contact_id"
                    + " LEFT JOIN contacts c ON c._id = r.contact_id");
            sql.add("CREATE TABLE " + p + "syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data BLOB, UNIQUE (account_name, account_type))");
        }
        return sql.toArray(new String[0]);
    }

    /**
     * profile/TABLE addresses the profile's TABLE; raw_contacts/ID/data the raw contact's data
     * with its contact; the card numbers are read with their cards.
     */
    @Override
    protected String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (rawContactOfData(uri) != null) {
            return ("profile".equals(segments.get(0)) ? "profile_" : "") + "raw_contact_data";
        }
        return "profile".equals(segments.get(0)) ? "profile_" + segments.get(1) : segments.get(0);
    }

    @Override
    protected String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int idAt = "profile".equals(segments.get(0)) ? 2 : 1;
        return segments.size() <= idAt ? null : segments.get(idAt);
    }

    @Override
    protected String idColumn(Uri uri) {
        return rawContactOfData(uri) != null ? "raw_contact_id" : "_id";
    }

    // The raw contact ID of a raw_contacts/ID/data uri, else null.
    private static String rawContactOfData(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int at = "profile".equals(segments.get(0)) ? 1 : 0;
        return segments.size() == at + 3 && segments.get(at).equals("raw_contacts")
                && segments.get(at + 2).equals("data") ? segments.get(at + 1) : null;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    // "" or "profile_", for the raw contacts a data table belongs to.
    private static String prefix(String table) {
        return table.startsWith("profile_") ? "profile_" : "";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The entity iterators read one raw contact's rows in a run.
        boolean entities = table(uri).endsWith("raw_contact_entities");
        if (table(uri).equals("miprofile_number")) {
            uri = Uri.withAppendedPath(Uri.parse("content://" + uri.getAuthority()), "miprofile_message");
        }
        return super.query(uri, projection, selection, selectionArgs,
                sortOrder == null && entities ? "_id" : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String rawContactId = rawContactOfData(uri);
        if (rawContactId != null) {
            values = new ContentValues(values);
            values.put("raw_contact_id", Long.parseLong(rawContactId));
            uri = Uri.parse("content://" + uri.getAuthority() + (table(uri).startsWith("profile_") ? "/profile" : "") + "/data");
        }
        String table = table(uri);
        ContentValues row = photo(table, values);
        if (table.endsWith("raw_contacts") || table.equals("groups")) {
            for (String key : new String[] {"account_name", "account_type"}) {
                if (!row.containsKey(key) && uri.getQueryParameter(key) != null) {
                    row.put(key, uri.getQueryParameter(key));
                }
            }
        }
        Uri inserted = super.insert(uri.buildUpon().clearQuery().build(), row);
        if (inserted != null && table.equals("raw_contacts") && !row.containsKey("contact_id")) {
            ContentValues contact = new ContentValues();
            contact.put("lookup", "r" + ContentUris.parseId(inserted));
            ContentValues owner = new ContentValues();
            owner.put("contact_id", db().insert("contacts", null, contact));
            db().update("raw_contacts", owner, "_id = ?", new String[] {String.valueOf(ContentUris.parseId(inserted))});
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        if (table.equals("sync_contacts_state")) {
            ContentValues row = new ContentValues();
            row.put("state", uri.getQueryParameter("sync_contacts_state"));
            row.put("info", uri.getQueryParameter("sync_contacts_info"));
            db().insert("sync_contacts_state", null, row);
            return 1;
        }
        if (table.equals("aggregation_exceptions")) {
            return keepTogether(values);
        }
        String where = where(uri, selection);
        String[] whereArgs = whereArgs(uri, selectionArgs);
        if (table.endsWith("data")) {
            List<String> owners = ids(table, "raw_contact_id", where, whereArgs);
            int count = super.update(uri, photo(table, values), selection, selectionArgs);
            touchRawContacts(prefix(table), owners, isSyncAdapter(uri));
            return count;
        }
        if (!table.endsWith("raw_contacts") && !table.equals("groups")) {
            return super.update(uri, values, selection, selectionArgs);
        }
        List<String> rows = ids(table, "_id", where, whereArgs);
        ContentValues row = new ContentValues(values);
        if (!isSyncAdapter(uri) && !values.containsKey("dirty")) {
            row.put("dirty", 1);
        }
        int count = super.update(uri, row, selection, selectionArgs);
        bumpVersion(table, rows);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        String[] whereArgs = whereArgs(uri, selectionArgs);
        boolean syncAdapter = isSyncAdapter(uri);
        if (table.endsWith("data")) {
            touchRawContacts(prefix(table), ids(table, "raw_contact_id", where, whereArgs), syncAdapter);
            return super.delete(uri, selection, selectionArgs);
        }
        if (!table.endsWith("raw_contacts") && !table.equals("groups")) {
            return super.delete(uri, selection, selectionArgs);
        }
        List<String> rows = ids(table, "_id", where, whereArgs);
        if (!syncAdapter) {
            ContentValues row = new ContentValues();
            row.put("deleted", 1);
            row.put("dirty", 1);
            int count = db().update(table, row, where, whereArgs);
            bumpVersion(table, rows);
            return count;
        }
        for (String id : rows) {
            if (table.endsWith("raw_contacts")) {
                db().delete(prefix(table) + "data", "raw_contact_id = ?", new String[] {id});
            } else {
                db().delete("data", "mimetype = 'vnd.android.cursor.item/group_membership' AND data1 = ?",
                        new String[] {id});
            }
        }
        return super.delete(uri, selection, selectionArgs);
    }

    // A keep-together exception moves the contact of raw_contact_id2 into that of raw_contact_id1.
    private int keepTogether(ContentValues values) {
        if (values.getAsInteger("type") != 1) {
            return 0;
        }
        String into = DatabaseUtils.stringForQuery(db(), "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[] {values.getAsString("raw_contact_id1")});
        String from = DatabaseUtils.stringForQuery(db(), "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                new String[] {values.getAsString("raw_contact_id2")});
        if (!into.equals(from)) {
            db().execSQL("UPDATE raw_contacts SET contact_id = ? WHERE contact_id = ?", new Object[] {into, from});
            db().delete("contacts", "_id = ?", new String[] {from});
        }
        return 1;
    }

    // The row to store: base64 text of a photo BLOB decoded, a display_photo seed or a data1
    // content uri read into photo_files as the display photo, the vendor's EXTRA_SKIP_COMPRESS
    // flag dropped.
    private ContentValues photo(String table, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!table.endsWith("data") && !table.equals("photo_files")) {
            return row;
        }
        row.remove("EXTRA_SKIP_COMPRESS");
        String blob = table.equals("photo_files") ? "data" : "data15";
        if (row.get(blob) instanceof String) {
            row.put(blob, Base64.decode(row.getAsString(blob), Base64.DEFAULT));
        }
        if (row.get("display_photo") instanceof String) {
            ContentValues file = new ContentValues();
            file.put("data", Base64.decode(row.getAsString("display_photo"), Base64.DEFAULT));
            row.put("data14", db().insert("photo_files", null, file));
            row.remove("display_photo");
        }
        String source = row.getAsString("data1");
        if (table.endsWith("data") && source != null && source.startsWith("content://")) {
            try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(source))) {
                ContentValues file = new ContentValues();
                file.put("data", in.readAllBytes());
                row.put("data14", db().insert("photo_files", null, file));
                row.putNull("data1");
            } catch (IOException e) {
                throw new IllegalArgumentException("can't read the photo " + source, e);
            }
        }
        return row;
    }

    /**
     * raw_contacts/ID/display_photo: the display photo of raw contact ID, else of profile raw
     * contact ID; opened for writing, what is written becomes raw contact ID's display photo.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 3 && segments.get(0).equals("raw_contacts")
                && segments.get(2).equals("display_photo") && mode.contains("w")) {
            File file = new File(getContext().getCacheDir(), "display_photo_in_" + segments.get(1));
            // Robolectric tells the close through the handler; this one runs it at once.
            Handler now = new Handler(Looper.getMainLooper()) {
                @Override
                public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                    message.getCallback().run();
                    return true;
                }
            };
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE, now,
                        e -> storeDisplayPhoto(Long.parseLong(segments.get(1)), file));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        if (segments.size() == 3 && segments.get(0).equals("raw_contacts")
                && segments.get(2).equals("display_photo")) {
            // In Android profile raw contacts have ids of their own; here a contact's photo wins.
            for (String p : PREFIXES) {
                try (Cursor cursor = db().rawQuery("SELECT f.data FROM " + p + "data d JOIN photo_files f"
                        + " ON f._id = d.data14 WHERE d.raw_contact_id = ? AND d.mimetype = ?",
                        new String[] {segments.get(1), "vnd.android.cursor.item/photo"})) {
                    if (cursor.moveToFirst()) {
                        File file = new File(getContext().getCacheDir(), p + "display_photo_" + segments.get(1));
                        try {
                            Files.write(file.toPath(), cursor.getBlob(0));
                        } catch (IOException e) {
                            throw new FileNotFoundException(e.getMessage());
                        }
                        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    }
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    // The written file as the raw contact's display photo, on its photo row (made if missing).
    private void storeDisplayPhoto(long rawContactId, File file) {
        ContentValues photo = new ContentValues();
        try {
            photo.put("data", Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues row = new ContentValues();
        row.put("data14", db().insert("photo_files", null, photo));
        String[] args = {String.valueOf(rawContactId), "vnd.android.cursor.item/photo"};
        if (db().update("data", row, "raw_contact_id = ? AND mimetype = ?", args) == 0) {
            row.put("raw_contact_id", rawContactId);
            row.put("mimetype", args[1]);
            db().insert("data", null, row);
        }
    }

    /** Applies the batch in one transaction, as the contacts provider does. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    // The distinct values of column in the rows the selection matches.
    private List<String> ids(String table, String column, String where, String[] whereArgs) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = db().query(true, table, new String[] {column}, where, whereArgs, null, null,
                null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    // A data change raises the version of its raw contacts and, unless the sync adapter made it,
    // makes them dirty.
    private void touchRawContacts(String prefix, List<String> rawContactIds, boolean syncAdapter) {
        for (String id : rawContactIds) {
            db().execSQL("UPDATE " + prefix + "raw_contacts SET version = version + 1"
                    + (syncAdapter ? "" : ", dirty = 1") + " WHERE _id = ?", new Object[] {id});
        }
    }

    private void bumpVersion(String table, List<String> ids) {
        for (String id : ids) {
            db().execSQL("UPDATE " + table + " SET version = version + 1 WHERE _id = ?", new Object[] {id});
        }
    }

    /**
     * The raw contacts (or profile_ ones) with their data rows, for printing: one line per raw
     * contact, then one indented line per data row, null columns left out.
     */
    public String dumpContacts(String prefix) {
        StringBuilder out = new StringBuilder();
        try (Cursor contacts = db().query(prefix + "raw_contacts", null, null, null, null, null, "_id")) {
            while (contacts.moveToNext()) {
                out.append(row(contacts)).append('\n');
                try (Cursor data = db().query(prefix + "data", null, "raw_contact_id = ?",
                        new String[] {contacts.getString(0)}, null, null, "_id")) {
                    while (data.moveToNext()) {
                        out.append("    ").append(row(data)).append('\n');
                    }
                }
            }
        }
        return out.toString();
    }

    /** The rows of a table, one line each, null columns left out. */
    public String dumpRows(String table) {
        StringBuilder out = new StringBuilder();
        try (Cursor rows = db().query(table, null, null, null, null, null, "_id")) {
            while (rows.moveToNext()) {
                out.append(row(rows)).append('\n');
            }
        }
        return out.toString();
    }

    private static String row(Cursor cursor) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (cursor.isNull(i) || cursor.getColumnName(i).equals("raw_contact_id")) {
                continue;
            }
            line.append(line.length() == 0 ? "" : " ").append(cursor.getColumnName(i)).append('=')
                    .append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                            ? "<" + cursor.getBlob(i).length + " bytes>" : cursor.getString(i));
        }
        return line.toString();
    }
}
