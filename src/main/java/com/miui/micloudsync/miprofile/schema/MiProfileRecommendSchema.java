/*
 * Represents a contact recommendation parsed from a message's content JSON, carrying a phone
 * number, contact id and recommendation type. sourceId is not set by parsing; the message parser
 * fills it from the sync record id. A parse failure is logged and gives null.
 */
package com.miui.micloudsync.miprofile.schema;

import com.miui.micloudsync.miprofile.MpLog;

import java.util.Arrays;

import json.JsonHelper;

public class MiProfileRecommendSchema {
    private static final String TAG = "MiProfileRecommendSchema";
    private static final JsonHelper sGson = new JsonHelper();

    public String sourceId;
    public String phoneNumber;
    public String contactId;
    public String type;

    public static MiProfileRecommendSchema fromJson(String json) {
        try {
            return sGson.fromJson(json, MiProfileRecommendSchema.class);
        } catch (Exception e) {
            MpLog.e(TAG, "fromJson(): exception", e);
            return null;
        }
    }

    public String toJson() {
        return sGson.toJson(this);
    }

    public String toLogString() {
        // mask all but the last three digits
        char[] chars = phoneNumber.toCharArray();
        // Numbers of three or fewer characters are logged unmasked; for example "13812345678"
        // becomes "********678".
        if (chars.length > 3) {
            Arrays.fill(chars, 0, chars.length - 3, '*');
        }
        return "sourceId=" + sourceId +
                ", phoneNumber=" + new String(chars) +
                ", contactId=" + contactId +
                ", type=" + type;
    }
}
