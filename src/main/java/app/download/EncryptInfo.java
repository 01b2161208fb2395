/*
 * Holds the encryption metadata attached to a downloaded record. fromJson fills the version,
 * encrypted SHA-1, IV and encrypted record key from a nested "encryptInfo" object, but leaves the
 * plain record key unset. decryptRecordKey must run before getRecordKey, or that getter returns
 * null.
 */
package app.download;

import app.crypto.RecordKeys;
import R.E2eeException;

import org.json.JSONException;
import org.json.JSONObject;

public class EncryptInfo {
    private long appKeyVersion;
    private String encryptedSha1;
    private String recordIV;
    private String recordKey;
    private String encryptedRecordKey;

    /**
     * Returns null when the "encryptInfo" object is absent; if it is present but lacks any of the
     * four keys, getLong or getString throws JSONException.
     */
    public static EncryptInfo fromJson(JSONObject json) throws JSONException {
        JSONObject encryptInfoJson = json.optJSONObject("encryptInfo");
        if (encryptInfoJson == null) {
            return null;
        }
        EncryptInfo encryptInfo = new EncryptInfo();
        encryptInfo.setAppKeyVersion(encryptInfoJson.getLong("appKeyVersion"));
        encryptInfo.setEncryptedSha1(encryptInfoJson.getString("encryptedSha1"));
        encryptInfo.setRecordIV(encryptInfoJson.getString("recordIV"));
        encryptInfo.setEncryptedRecordKey(encryptInfoJson.getString("encryptedRecordKey"));
        return encryptInfo;
    }

    /**
     * Uses the stored encrypted key, IV and app key version, so fromJson or the setters must have
     * supplied them first.
     */
    public void decryptRecordKey() throws E2eeException, InterruptedException {
        this.recordKey = RecordKeys.decryptRecordKey(this.encryptedRecordKey, this.recordIV, this.appKeyVersion);
    }

    public String getRecordIV() {
        return this.recordIV;
    }

    public String getRecordKey() {
        return this.recordKey;
    }

    public void setAppKeyVersion(long appKeyVersion) {
        this.appKeyVersion = appKeyVersion;
    }

    public void setEncryptedSha1(String encryptedSha1) {
        this.encryptedSha1 = encryptedSha1;
    }

    public void setEncryptedRecordKey(String encryptedRecordKey) {
        this.encryptedRecordKey = encryptedRecordKey;
    }

    public void setRecordIV(String recordIV) {
        this.recordIV = recordIV;
    }
}
