/*
 * Decodes a sync record that describes the user's relationship with another person into flags,
 * text fields and up to three profile views. The full profile comes from the JSON key content and
 * the snippet from the key snippet; the snapshot is parsed in a second pass from the snapshot JSON
 * string. fromSyncRecord then copies the record id into sourceId on the relation and on each
 * non-null profile, and copies nickName into each profile's miProfileNickName. hasSnapshot and
 * hasSnippet report which optional views exist.
 */
package com.miui.micloudsync.miprofile.schema;

import android.text.TextUtils;

import com.miui.micloudsync.miprofile.MpLog;

import sync.SyncRecord;

import json.JsonHelper;

import com.google.gson.annotations.SerializedName;

public class MiProfileRelationSchema {
    private static final String TAG = "MiProfileRelationSchema";
    private static final JsonHelper sGson = new JsonHelper();

    public String sourceId;
    public boolean iKnow;
    public boolean knowMe;
    public boolean iSaved;
    public boolean savedMe;
    public String operator;
    public String reason;
    public String nickName;
    public String snapshot;                     // contact snapshot Json string
    /**
     * The JSON key content fills this field, not a key named profile.
     */
    @SerializedName("content")
    public MiProfileSchema profile;
    @SerializedName("snippet")
    public MiProfileSchema snippetProfile;
    /**
     * fromSyncRecord always replaces this with the result of parsing snapshot, so it is null when
     * that parse gives nothing.
     */
    public MiProfileSchema snapshotProfile;     // parsed from snapshot

    public static MiProfileRelationSchema fromSyncRecord(SyncRecord record) {
        MiProfileRelationSchema relation = null;
        try {
            relation = sGson.fromJson(record.content.toString(), MiProfileRelationSchema.class);
        } catch (Exception e) {
            MpLog.e(TAG, "fromSyncRecord(): exception", e);
        }
        if (relation == null) return null;

        // This chained assignment makes the record id both this relation's sourceId and the id
        // stamped on the child profiles below.
        String recordId = relation.sourceId = record.id;
        if (relation.profile != null) {
            relation.profile.sourceId = recordId;
            relation.profile.miProfileNickName = relation.nickName;
        }
        // parse and fill info to snapshot or snippet profile schemas
        relation.snapshotProfile = MiProfileSchema.fromJson(relation.snapshot);
        if (relation.snapshotProfile != null) {
            relation.snapshotProfile.sourceId = record.id;
            relation.snapshotProfile.miProfileNickName = relation.nickName;
        }
        if (relation.snippetProfile != null) {
            relation.snippetProfile.sourceId = record.id;
            relation.snippetProfile.miProfileNickName = relation.nickName;
        }
        return relation;
    }

    public boolean hasSnapshot() {
        return (this.snapshotProfile != null);
    }

    public boolean hasSnippet() {
        return (this.snippetProfile != null);
    }

    public String toJson() {
        return sGson.toJson(this);
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("sourceId=").append(sourceId);
        sb.append(", iKnow=").append(iKnow);
        sb.append(", knowMe=").append(knowMe);
        sb.append(", iSaved=").append(iSaved);
        sb.append(", savedMe=").append(savedMe);
        sb.append(", operator=").append(operator);
        sb.append(", reason=").append(reason);
        if (profile != null) sb.append(", profile=").append(profile.toLogString());
        if (snapshotProfile != null) sb.append(", snapshot=").append(snapshotProfile.toLogString());
        if (snippetProfile != null) sb.append(", snippet=").append(snippetProfile.toLogString());
        // Only the nickname's length is logged, not its text, matching how the profile log strings
        // treat miProfileNickName.
        if (!TextUtils.isEmpty(nickName)) sb.append(", nickName length=").append(nickName.length());
        return sb.toString();
    }
}
