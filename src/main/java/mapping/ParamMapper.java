package mapping;

import app.transfer.TransferStep;

import exception.TransferException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns the storage description a business server hands out for one file into transfer
 * parameters.
 */
public abstract class ParamMapper {
    private static final String[] REQUIRED = {"sha1", "size", "blocks"};

    /**
     * The description's fields by name. One without the file's SHA-1, size or blocks fails at the
     * given step.
     */
    public static Map<String, Object> toMap(JSONObject storage, TransferStep step) throws TransferException {
        Map<String, Object> params = new HashMap<String, Object>();
        for (Iterator<String> it = storage.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, storage.opt(key));
        }
        for (String key : REQUIRED) {
            if (!params.containsKey(key)) {
                throw new TransferException(step, "storage without " + key, null, false);
            }
        }
        return params;
    }
}
