package params;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import transfer.ContactsUris;

/**
 * Where one download reads its file: the storage's description of it, as parameters.
 */
public class TransferParams {
    private final Map<String, Object> params;

    public TransferParams(Map<String, Object> params) {
        this.params = params;
    }

    /** The file's blocks and keys as the storage transfer reads them. */
    public ContactsUris toTask() throws JSONException {
        return new ContactsUris(new JSONObject(params));
    }
}
