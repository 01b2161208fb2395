/*
 * Decodes a sync record into a message, then parses its content string a second time into a
 * recommendation when msgType is "Recommend" or into a profile update for any other type. The
 * record id is stamped onto the parsed child as its sourceId. Null is returned when the record
 * content fails to parse, or when the recommendation's type is canInvite. toJson writes the
 * message back out, and toLogString adds the child's own log string.
 */
package com.miui.micloudsync.miprofile.schema;

import com.miui.micloudsync.miprofile.MpLog;

import sync.SyncRecord;

import json.JsonHelper;

public class MiProfileMessageSchema {
    private static final String TAG = "MiProfileMessageSchema";
    private static final JsonHelper sGson = new JsonHelper();

    public String msgType;
    public String content; // MiProfileSchema or MiProfileRecommendSchema Json string

    public boolean read;
    public long expireTime;
    public long updateTime;
    public String scope;
    public String scopeValue;

    public MiProfileSchema profile;                  // profile update message
    public MiProfileRecommendSchema recommendProfile; // recommend message

    public static MiProfileMessageSchema fromSyncRecord(SyncRecord record) {
        MiProfileMessageSchema msgProfile = null;
        try {
            // A parse failure is only logged, so it falls through to the null check below.
            msgProfile = sGson.fromJson(record.content.toString(), MiProfileMessageSchema.class);
        } catch (Exception e) {
            MpLog.e(TAG, "fromSyncRecord(): exception", e);
        }
        if (msgProfile == null) return null;

        // parse and fill info to content profile or recommend schemas
        if ("Recommend".equals(msgProfile.msgType)) {
            msgProfile.recommendProfile = MiProfileRecommendSchema.fromJson(msgProfile.content);
            // The record id is copied before the canInvite check, but a canInvite message is
            // dropped whatever its id.
            msgProfile.recommendProfile.sourceId = record.id;
            if ("canInvite".equals(msgProfile.recommendProfile.type)) {
                MpLog.d(TAG, "Ignore canInvite recommend message: " + record.id);
                return null;            // ignore canInvite message
            }
        } else {
            // Every msgType other than exactly "Recommend", including null, is treated as a
            // profile update.
            msgProfile.profile = MiProfileSchema.fromJson(msgProfile.content);
            msgProfile.profile.sourceId = record.id;
        }

        return msgProfile;
    }

    public String toJson() {
        return sGson.toJson(this);
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("msgType=").append(msgType);
        sb.append(", read=").append(read);
        sb.append(", expireTime=").append(expireTime);
        sb.append(", updateTime=").append(updateTime);
        sb.append(", scope=").append(scope);
        sb.append(", scopeValue=").append(scopeValue);
        // Only the child that fromSyncRecord parsed is non-null, so at most one of these two
        // appends runs for such a message.
        if (profile != null) sb.append(", profile=").append(profile.toLogString());
        if (recommendProfile != null) sb.append(", recommendProfile=").append(recommendProfile.toLogString());
        return sb.toString();
    }
}
