/*
 * Stand-in for the vendor's yellow page provider, authority "miui.yellowpage": the antispam number
 * table that holds call labels, also served as the view antispam_number_view. Only the columns the
 * label sync reads and writes are kept.
 */
package providerstub;

import android.net.Uri;

public class YellowPageProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE antispam_number (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, names TEXT,"
                    + " antispam_number_view_type INTEGER DEFAULT 3, antispam_category_type INTEGER DEFAULT 1,"
                    + " source_id TEXT, water_mark TEXT, mark_delete INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0,"
                    + " version INTEGER DEFAULT 0, time_stamp INTEGER DEFAULT 0, cid INTEGER DEFAULT 0)"
        };
    }

    /** The view shows the table's rows as they are. */
    @Override
    protected String table(Uri uri) {
        String table = super.table(uri);
        return "antispam_number_view".equals(table) ? "antispam_number" : table;
    }
}
