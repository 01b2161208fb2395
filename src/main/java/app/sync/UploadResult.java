/*
 * Contact group record converted between the sync JSON format and Java fields. fromJson reads id,
 * tag, title and systemId, derives deleted from a "status" of "deleted", defaults visible to true
 * and marks the result as not local. The two ckey numbers start at the class-wide defaults and can
 * be set later by setCkey from a "first-second" string. toJson writes the text fields when they
 * are non-empty, always writes visible, and writes status only for deleted groups. local and the
 * ckeys are not serialized.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Data object for contact groups, converted to and from JSON.
 */
public class UploadResult {
    private boolean deleted, local;
    private long ckeyFirst, ckeySecond;
    private String id, tag, title, systemId;
    private boolean visible;
    /**
     * Public mutable defaults, read each time the seven-argument constructor runs. Changing them
     * affects groups built afterwards, including those from fromJson.
     */
    public static long defaultCkeyFirst = -1;
    public static long defaultCkeySecond = -1;
    public UploadResult(String id, String tag, String title, boolean deleted,
                        boolean local, String systemId, boolean visible, long ckeyFirst, long ckeySecond) {
        this.id = id;
        this.tag = tag;
        this.title = title;
        this.deleted = deleted;
        this.local = local;
        this.systemId = systemId;
        this.visible = visible;
        this.ckeyFirst = ckeyFirst;
        this.ckeySecond = ckeySecond;
    }

    public UploadResult(String id, String tag, String title, boolean deleted,
                        boolean local, String systemId, boolean visible) {
        this(id, tag, title, deleted, local, systemId, visible, defaultCkeyFirst, defaultCkeySecond);
    }

    public static UploadResult create(String id, String tag, String title, boolean deleted,
                                      boolean local, String systemId, boolean visible, long ckeyFirst, long ckeySecond) {
        return new UploadResult(id, tag, title, deleted, local, systemId, visible, ckeyFirst, ckeySecond);
    }

    /**
     * Maps an absent key or a JSON null to null instead of throwing.
     */
    private static String getJsonString(JSONObject from, String key) throws JSONException {
        return !from.isNull(key) ? from.getString(key) : null;
    }

    public static UploadResult fromJson(JSONObject from) {
        try {
            String id = getJsonString(from, "id");
            String tag = getJsonString(from, "tag");
            String title = getJsonString(from, "title");
            String systemId = getJsonString(from, "systemId");
            // Any other status, or none, leaves deleted false; "Deleted" also gives false, since
            // equals is case-sensitive.
            boolean deleted = "deleted".equals(getJsonString(from, "status"));
            boolean visible = true;
            // getBoolean accepts a JSON boolean or the strings "true" and "false". This matters
            // because toJson writes visible as a string.
            if (!from.isNull("visible")) visible = from.getBoolean("visible");
            // local is false for every group parsed here.
            return new UploadResult(id, tag, title, deleted, false, systemId, visible);
        } catch (JSONException e) {
            CloudSyncLog.logWarnWithThrowable("SyncGroup",
                    "valueOf(): Error parsing JSON group object", e);
        }
        return null;
    }

    public long getCkeyFirst() {
        return ckeyFirst;
    }

    public long getCkeySecond() {
        return ckeySecond;
    }

    public String getId() {
        return id;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isVisible() {
        return visible;
    }

    // The ckey has the form "<first>-<second>", both parts being numbers.
    public void setCkey(String ckey) {
        // A null key leaves both ckey fields unchanged after logging.
        if (ckey == null) {
            CloudSyncLog.logWarnFormat("SyncGroup", "setCkey(): error parse ckey %s", ckey);
            return;
        }

        // For "12-34" this yields ["12","34"]. A leading minus, as in "-5-3", gives three parts,
        // and "12-" gives one because trailing empty parts are dropped, so both are rejected
        // below.
        String[] ckeys = ckey.split("-");

        if (ckeys.length != 2) {
            CloudSyncLog.logWarnFormat("SyncGroup", "setCkey(): error parse ckey %s", ckey);
            return;
        }

        try {
            ckeyFirst = Long.parseLong(ckeys[0]);
            ckeySecond = Long.parseLong(ckeys[1]);
        } catch (NumberFormatException nfe) {
            CloudSyncLog.logWarnFormat("SyncGroup", "setCkey(): error parse ckey %s", ckey, nfe);
        }


    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(id))
                data.put("id", id);
            if (!TextUtils.isEmpty(tag))
                data.put("tag", tag);
            if (!TextUtils.isEmpty(title))
                data.put("title", title);

            if (!TextUtils.isEmpty(systemId))
                data.put("systemId", systemId);

            // visible is always present, written as the string "true" or "false" instead of a JSON
            // boolean.
            data.put("visible", Boolean.toString(visible));
            if (deleted)
                data.put("status", "deleted");

        } catch (Exception e) {
            CloudSyncLog.logWarnWithThrowable("SyncGroup",
                    "toJSONObject(): Error converting RawContact to JSONObject", e);
        }
        return data;
    }

}
