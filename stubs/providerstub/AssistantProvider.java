/*
 * Stand-in for the vendor's personal assistant provider, authority "personal_assistant": the
 * table cloudservice with the card columns assistant.AssistantContract names. A row uri carries
 * the card_id, and a selection that is a bare column name matches that column to its one argument.
 */
package providerstub;

import android.net.Uri;

public class AssistantProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE cloudservice (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER UNIQUE,"
                    + " card_name TEXT, card_settings TEXT, cid TEXT, ctag INTEGER,"
                    + " cdirty INTEGER DEFAULT 1)"
        };
    }

    @Override
    protected String where(Uri uri, String selection) {
        return super.where(uri, selection != null && selection.matches("\\w+") ? selection + " = ?" : selection);
    }

    @Override
    protected String idColumn(Uri uri) {
        return "card_id";
    }
}
