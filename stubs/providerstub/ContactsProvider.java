/*
 * Stand-in for the system contacts provider, authority "com.android.contacts": the vendor's
 * per-account sync state (one row per account and key) and the partial call log flag.
 */
package providerstub;

public class ContactsProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE account_sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, phone_number TEXT, water_mark BLOB,"
                    + " UNIQUE (account_name, account_type, phone_number))",
            "CREATE TABLE partial_calls (_id INTEGER PRIMARY KEY, partialCallsKey INTEGER)",
            "INSERT INTO partial_calls (_id, partialCallsKey) VALUES (1, 0)"
        };
    }
}
