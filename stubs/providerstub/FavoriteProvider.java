/*
 * Stand-in for the vendor's favorites provider, authority "favorite": the tables record and
 * shopping with the columns app.favorite.FavoriteContract names, plus the upload state columns
 * unretriable_error and version. The record uri with the selection "FAVORITE_SYNCTOKEN" reads and
 * writes the stored sync token instead of the records.
 */
package providerstub;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class FavoriteProvider extends SqliteProvider {
    private static final String TOKEN = "FAVORITE_SYNCTOKEN";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, urlHash TEXT,"
                    + " title TEXT, author TEXT, ptime TEXT, summary TEXT, source TEXT, sourceIcon TEXT,"
                    + " categories TEXT, tags TEXT, ctime TEXT, favorite TEXT, mark TEXT, appName TEXT,"
                    + " thumbnail TEXT, cid TEXT, ctag INTEGER, cdirty INTEGER DEFAULT 1,"
                    + " cdelete INTEGER DEFAULT 0, style_activity TEXT, original_uri TEXT,"
                    + " component_name TEXT, intent_action TEXT, category TEXT, isPartner TEXT,"
                    + " unretriable_error INTEGER DEFAULT 0, version INTEGER DEFAULT 5)",
            "CREATE TABLE shopping (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT,"
                    + " appName TEXT, component_name TEXT, source TEXT, thumbnail TEXT, original_uri TEXT,"
                    + " intent_action TEXT, price TEXT, cid TEXT, ctag INTEGER, cdirty INTEGER DEFAULT 1,"
                    + " cdelete INTEGER DEFAULT 0, unretriable_error INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 5)",
            "CREATE TABLE sync_token (_id INTEGER PRIMARY KEY, " + TOKEN + " TEXT DEFAULT '')",
            "INSERT INTO sync_token (_id) VALUES (1)"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (TOKEN.equals(selection)) {
            return db().query("sync_token", new String[] {TOKEN}, null, null, null, null, null);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (TOKEN.equals(selection)) {
            return db().update("sync_token", values, null, null);
        }
        return super.update(uri, values, selection, selectionArgs);
    }
}
