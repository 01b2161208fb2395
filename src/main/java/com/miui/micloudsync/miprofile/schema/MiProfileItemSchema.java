/*
 * Represents one typed string entry of a profile (used for the photos, emails, events, ims, urls
 * and sipPhones lists) and converts it to and from an org.json object. fromJSONObject rejects an
 * entry without a value by returning null. toJSONObject writes only non-empty fields, so an empty
 * type is left out rather than written as an empty string.
 */
package com.miui.micloudsync.miprofile.schema;

import android.text.TextUtils;
import android.util.Log;

import com.miui.micloudsync.miprofile.MpLog;

import org.json.JSONObject;

public class MiProfileItemSchema {
    private static final String TAG = "MiProfileItemSchema";
    public String type;
    public String value;

    public MiProfileItemSchema(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static MiProfileItemSchema fromJSONObject(JSONObject jo) {
        if (jo == null) return null;
        try {
            String type = jo.isNull("type") ? null : jo.getString("type");
            String value = jo.isNull("value") ? null : jo.getString("value");
            // A value key that is absent, JSON null or an empty string yields null, while a
            // missing type is kept as null.
            if (TextUtils.isEmpty(value)) {
                Log.e(TAG, "fromJSONObject(): missing value");
                return null;
            }
            return new MiProfileItemSchema(type, value);
        } catch (Exception e) {
            MpLog.e(TAG, "fromJSONObject() exception", e);
            return null;
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(type)) jo.put("type", type);
            if (!TextUtils.isEmpty(value)) jo.put("value", value);
        } catch (Exception e) {
            MpLog.e(TAG, "toJSONObject() exception", e);
        }
        return jo;
    }
}
