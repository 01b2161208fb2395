package transfer;

import org.json.JSONObject;

/**
 * Where the storage serves one asset, as the server described it.
 */
public class ContactsUris {
    public final JSONObject info;

    public ContactsUris(JSONObject info) {
        this.info = info;
    }
}
