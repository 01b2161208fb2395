/*
 * Photo entry of a contact, holding a type, a value string and optionally raw image bytes with a
 * hash. Only type and value travel through JSON. fromJson builds a photo with id 0 and no bytes or
 * hash, and toJson writes neither id, data nor hash. Subclasses such as ChunkCache supply the
 * bytes by other means.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Data object for photos, converted to and from JSON.
 */

public class Photo {
    private long id;
    private String type, value;
    /**
     * Raw image bytes; null unless they are given to the five-argument constructor.
     */
    private byte[] data;
    private String hash;

    public Photo(long id, String type, String value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    public Photo(long id, String type, String value, byte[] data, String hash) {
        this(id, type, value);
        this.data = data;
        this.hash = hash;
    }

    public Photo(String type, String value) {
        this(0, type, value);
    }


    public static Photo fromJson(JSONObject from) {
        if (from == null) return null;
        try {
            String type = null, value = null;
            if (!from.isNull("type")) type = from.getString("type");
            if (!from.isNull("value")) value = from.getString("value");
            // A photo without a value is rejected, while type may stay null.
            if (value == null) {
                CloudSyncLog.logWarn("SyncPhoto", "valueOf(): JSON photo missing required 'value' fields");
                return null;
            }
            return new Photo(type, value);
        } catch (Exception e) {
            CloudSyncLog.logWarnWithThrowable("SyncPhoto", "valueOf(): Error parsing JSON photo object", e);
        }
        return null;
    }

    public byte [] getData()
    {
        return data;
    }

    public String getHash(){
        return hash;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The local variable data shadows the byte field, and the bytes are never serialized.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(type)) data.put("type", type);
            if (!TextUtils.isEmpty(value)) data.put("value", value);

        } catch (Exception e) {
            CloudSyncLog.logWarnWithThrowable("SyncPhoto", "toJSONObject(): Error converting data to JSONObject", e);
        }
        return data;
    }
}
