/*
 * Holds the content URI and the column list used to query and write assistant card rows together
 * with their cloud id, tag and dirty flag.
 */
package assistant;

import android.net.Uri;

public abstract class AssistantContract {
    public static final Uri CONTENT_URI = Uri.parse("content://personal_assistant/cloudservice");

    public static final String[] PROJECTION = new String[]{
            "card_id",
            "card_name",
            "card_settings",
            "cid",
            "ctag",
            "cdirty",
    };
}
