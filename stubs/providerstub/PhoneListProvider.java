/*
 * Stand-in for the vendor's phone list (block list) provider, authority "antispam": the table
 * phonelist with the columns miui.cloud.provider.ExtraTelephony.Phonelist names.
 */
package providerstub;

public class PhoneListProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE phonelist (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                    + " display_number TEXT, notes TEXT, state INTEGER DEFAULT 0,"
                    + " is_display INTEGER DEFAULT 1, type INTEGER DEFAULT 1, sim_id INTEGER DEFAULT 1,"
                    + " sync_dirty INTEGER DEFAULT 1, e_tag TEXT, record_id TEXT, location INTEGER DEFAULT 0)"
        };
    }
}
