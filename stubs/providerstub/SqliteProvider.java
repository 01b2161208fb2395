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

import java.util.Arrays;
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

    /** The row id a uri names (content://AUTH/TABLE/ID), or null. */
    protected String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() < 2 ? null : segments.get(1);
    }

    /** The column that holds the row id a uri names. */
    protected String idColumn(Uri uri) {
        return "_id";
    }

    /** The selection, narrowed to the row id when the uri carries one; see {@link #whereArgs}. */
    protected String where(Uri uri, String selection) {
        if (rowId(uri) == null) {
            return selection;
        }
        String byId = idColumn(uri) + " = ?";
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    /** The selection's arguments, followed by the row id when the uri carries one. */
    protected String[] whereArgs(Uri uri, String[] selectionArgs) {
        String id = rowId(uri);
        if (id == null) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = id;
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = db().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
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
        int count = db().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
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
