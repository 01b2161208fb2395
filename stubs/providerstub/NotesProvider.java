/*
 * Stand-in for the vendor notes provider, authority "notes": the table account with the columns
 * miui.provider.Notes.Account names.
 */
package providerstub;

public class NotesProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data TEXT)"
        };
    }
}
