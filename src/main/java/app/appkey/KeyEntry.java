/*
 * Immutable, serializable record of an encrypted record key, the IV used with it, and the app-key
 * version needed to decrypt it, with JSON conversion in both directions.
 */
package app.appkey;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyEntry implements Serializable {
    public final String encryptedRecordKey;
    public final String recordIV;
    public final long appKeyVersion;

    public KeyEntry(String encryptedRecordKey, String recordIV, long appKeyVersion) {
        this.encryptedRecordKey = encryptedRecordKey;
        this.recordIV = recordIV;
        this.appKeyVersion = appKeyVersion;
    }

    public static KeyEntry fromJson(JSONObject json) {
        try {
            // A missing key or a non-numeric appKeyVersion makes these getters throw
            // JSONException. sneakyThrow rethrows it unchanged, even though fromJson declares no
            // checked exception.
            String encryptedRecordKey = json.getString("encryptedRecordKey");
            String recordIV = json.getString("recordIV");
            long appKeyVersion = json.getLong("appKeyVersion");
            return new KeyEntry(encryptedRecordKey, recordIV, appKeyVersion);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The keys match those read by fromJson, so fromJson(toJson()) restores the same field
        // values.
        json.put("encryptedRecordKey", encryptedRecordKey);
        json.put("recordIV", recordIV);
        json.put("appKeyVersion", appKeyVersion);
        return json;
    }

    @Override
    public String toString() {
        return "KeyEntry{" + "encryptedRecordKey='" + encryptedRecordKey + '\'' + ", recordIV='"
                + recordIV + '\'' + ", appKeyVersion=" + appKeyVersion + '}';
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
