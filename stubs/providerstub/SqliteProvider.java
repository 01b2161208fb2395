/*
 * Stand-in base for the system and vendor content providers Robolectric lacks: one SQLite
 * database per authority, a table per first path segment. content://AUTH/TABLE addresses the
 * table, content://AUTH/TABLE/ID one row by _id. The query parameter "limit" limits a query;
 * "caller_is_syncadapter" and other parameters are accepted and ignored. An insert replaces the row
 * a UNIQUE constraint of the schema matches.
 */
package providerstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public abstract class SqliteProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    /** CREATE statements of the tables this authority holds. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), getClass().getSimpleName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    protected SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** The table a uri addresses. */
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The selection, narrowed to the row id when the uri carries one. */
    protected String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return selection;
        }
        String byId = "_id = " + Long.parseLong(segments.get(1));
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = db().query(table(uri), projection, where(uri, selection), selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Every row of a table, one line each of "column=value" pairs, for printing. */
    public String dump(String table) {
        StringBuilder out = new StringBuilder();
        try (Cursor cursor = db().query(table, null, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    out.append(i == 0 ? "" : " ").append(cursor.getColumnName(i)).append('=')
                            .append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                                    ? new String(cursor.getBlob(i)) : cursor.getString(i));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }
}
