/*
 * Holds one typed JSON payload for the sync server: a type, a content object and an optional ckey.
 * Parsing accepts a flat object or one wrapped in "entry", while serializing always writes the
 * wrapped form.
 */
package app.sync;

import android.text.TextUtils;

import app.media.CloudSyncLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpContentData {
    private JSONObject content;
    private String ckey;
    private String getType;

    /**
     * A null or empty type and null data are rejected, so every instance carries both, and
     * toJSONObject2 always writes them.
     */
    public HttpContentData(String type, JSONObject data) {
        if (TextUtils.isEmpty(type) || data == null) {
            throw new IllegalArgumentException("the type and content must not be empty");
        }
        this.getType = type;
        this.content = data;
    }

    public HttpContentData(String type, JSONObject data, String str) {
        this(type, data);
        this.ckey = str;
    }

    public static HttpContentData fromJson(JSONObject object) {
        return parseJson(object, false);
    }

    /**
     * ckey always comes from the outer object. With featureAggregation true, type and content come
     * from the nested entry, e.g. {"ckey":"5-2","entry":{"type":"contact","content":{...}}}; with
     * false they come from attrs itself. Missing fields and parse errors are logged and give null
     * instead of throwing.
     */
    public static HttpContentData parseJson(JSONObject attrs, boolean featureAggregation) {
        try {
            JSONObject jSONObject;
            String str = null;
            String string = !attrs.isNull("ckey") ? attrs.getString("ckey") : null;
            if (featureAggregation) {
                jSONObject = !attrs.isNull("entry") ? attrs.getJSONObject("entry") : null;
                if (jSONObject == null) {
                    throw new JSONException("JSON data missing required 'entry' fields");
                }
            } else {
                jSONObject = attrs;
            }
            JSONObject jsonObject = !jSONObject.isNull("content") ? jSONObject.getJSONObject("content") : null;
            if (!jSONObject.isNull("type")) {
                str = jSONObject.getString("type");
            }
            if (jsonObject == null || str == null) {
                throw new JSONException("JSON data missing required 'content' fields");
            }
            return new HttpContentData(str, jsonObject, string);
        } catch (Exception e) {
            CloudSyncLog.logWarnWithThrowable("HttpContentData", "valueOf(): Error parsing JSON data object", e);
            return null;
        }
    }

    public String getCkey() {
        return this.ckey;
    }

    public JSONObject getContent() {
        return this.content;
    }

    public String getType() {
        return this.getType;
    }

    /**
     * Writes {"ckey":...,"entry":{"type":...,"content":...}}, leaving out ckey when empty. This is
     * the layout parseJson reads with featureAggregation true, not the one fromJson reads. On
     * error the partly filled object is returned.
     */
    public JSONObject toJSONObject2() {
        JSONObject result = new JSONObject();
        try {
            JSONObject entryContent = new JSONObject();
            if (!TextUtils.isEmpty(this.getType)) {
                entryContent.put("type", this.getType);
            }
            if (this.content != null) {
                entryContent.put("content", this.content);
            }
            if (!TextUtils.isEmpty(this.ckey)) {
                result.put("ckey", this.ckey);
            }
            result.put("entry", entryContent);
        } catch (Exception e) {
            CloudSyncLog.logWarnWithThrowable("HttpContentData", "toJSONObject(): Error converting http post to JSONObject", e);
        }
        return result;
    }
}
