/*
 * Holds a contact profile parsed from JSON: name, nickname, lunar, and lists of numbers,
 * addresses, photos, emails, events, organizations, ims, urls and sipPhones. sourceId and
 * miProfileNickName are set after parsing by the message and relation parsers. getVerifiedNumbers
 * yields normalized verified numbers. toLogString summarizes the profile for logs using counts and
 * lengths, except photos, which it serializes in full.
 */
package com.miui.micloudsync.miprofile.schema;

import com.miui.micloudsync.miprofile.MpLog;

import java.util.ArrayList;
import java.util.List;

import phone.PhoneNumberNormalizer;

import json.JsonHelper;

public class MiProfileSchema {
    private static final String TAG = "MiProfileSchema";
    private static final JsonHelper sGson = new JsonHelper();

    public String sourceId;
    public boolean accepted;
    public MiProfileNameSchema name;
    public String nickName;                  // 昵称
    public String lunar;
    public List<MiProfileNumberSchema> phoneNumbers;
    public List<MiProfileAddressSchema> addresses;
    public List<MiProfileItemSchema> photos;         // PHOTO
    public List<MiProfileItemSchema> emails;         // EMAIL
    public List<MiProfileItemSchema> events;         // EVENT
    public List<MiProfileOrganizationSchema> organizations;    // 组织
    public List<MiProfileItemSchema> ims;            // IMPP
    public List<MiProfileItemSchema> urls;           // URL
    public List<MiProfileItemSchema> sipPhones;      // SIPPHONE

    public String miProfileNickName;

    public static MiProfileSchema fromJson(String json) {
        try {
            return sGson.fromJson(json, MiProfileSchema.class);
        } catch (Exception e) {
            MpLog.e(TAG, "fromJson(): exception", e);
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when there are no numbers, so callers can iterate
     * directly. For example, numbers [A verified, B unverified, C verified] give [normalize(A),
     * normalize(C)] in list order.
     */
    public List<String> getVerifiedNumbers() {
        if (this.phoneNumbers == null) {
            MpLog.e(TAG, "getVerifiedNumbers(): no phone numbers!");
            return new ArrayList<>(0);
        }

        List<String> numbers = new ArrayList<>(this.phoneNumbers.size());
        for (MiProfileNumberSchema numberSchema : this.phoneNumbers) {
            if (numberSchema.verified) {
                numbers.add(PhoneNumberNormalizer.normalize(numberSchema.value));
            }
        }
        return numbers;
    }

    public String toJson() {
        return sGson.toJson(this);
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("sourceId=").append(sourceId);
        sb.append(", accepted=").append(accepted);
        // Only the number count is logged, never the numbers themselves.
        if (this.phoneNumbers != null) sb.append(", numbers=").append(this.phoneNumbers.size());
        if (this.photos != null) {
            sb.append(", photos=");
            sb.append(sGson.toJson(this.photos));
        }
        // Only the length of the nickname is logged, not its text.
        if (this.miProfileNickName != null) sb.append(", miProfileNickName length=").append(this.miProfileNickName.length());
        return sb.toString();
    }
}
