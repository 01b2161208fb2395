/*
 * Holds one call-log record and converts it between a local database cursor row, a sync-server
 * JSON entry and a request envelope. fromCursor reads fixed column positions, and fromJsonObject2
 * parses server entries, decrypting the number when an encryptInfo object is present. toJsonObject
 * and toRequestJson build outgoing JSON and encrypt the number whenever E2eeManager reports
 * encryption enabled. Paired string helpers map the integer codes for type, status, channel and
 * the forwarded flag to and from their wire strings. Every factory builds its instance through
 * create.
 */
package calllog.sync;

import android.database.Cursor;
import android.text.TextUtils;

import miui.cloud.provider.ExtraContacts;

import org.json.JSONException;
import org.json.JSONObject;

import app.appkey.KeyEntry;
import app.media.MiuiUtils;
import R.E2eeManager;

public class CallLogEntry {
    /**
     * Server binding id; -1 when absent from the cursor row, and compared against the caller's id
     * when pulled entries are filtered.
     */
    private long bindId;
    /**
     * Server key; factories other than fromCursor start it at -1 and rely on setCkey to fill it.
     */
    private long ckey;
    private int channel;
    private long date;
    private long duration;
    private int firewallExtraType;
    /**
     * 1 means forwarded; only that value makes isForwardedCall true.
     */
    private int forwardedCall;
    private String id;
    private String number;
    private long tag;
    private int type;
    /**
     * Must be positive before toJsonObject runs with encryption on, or serialization returns null.
     */
    private long threadId;
    /**
     * 1 means deleted and 0 means normal, as read by isDeleted and statusToString.
     */
    private int status;

    /**
     * Only 1 gives "true"; any other value, including -1, gives "false".
     */
    private static String booleanToString(int i) {
        return i == 1 ? "true" : "false";
    }

    /**
     * Only the exact string "true" gives 1; missing keys arrive as "" and give 0.
     */
    private static int forwardedFromString(String string) {
        return "true".equals(string) ? 1 : 0;
    }

    /**
     * Placeholder for push results that carry just a ckey and id: status 1 marks it deleted, the
     * number is empty and most numeric fields are -1. ckey stays -1 if setCkey rejects the string.
     */
    public static CallLogEntry fromCkeyAndId(String ckeyStr, String id) {
        CallLogEntry entry = create(-1, id, 0, 1, -1, "", 1, -1, -1, -1, -1, -1, 0);
        entry.setCkey(ckeyStr);
        return entry;
    }

    /**
     * Expects columns in this order: 0 ckey, 1 id, 2 tag, 3 status, 4 bindId as text, 5 number, 6
     * type, 7 date, 8 duration, and 9 to 11 for the extra fields. Numbers longer than 1024
     * characters make it return null, so callers must handle null.
     */
    public static CallLogEntry fromCursor(Cursor cursor) {
        String number = cursor.getString(5);
        if (number.length() > 1024) {
            return null;
        }
        int firewallExtraType;
        int forwardedCall;
        int channel;
        // Columns 9 to 11 are read only when isMiui() is true; otherwise firewallExtraType -1
        // keeps that key out of the JSON because it is not positive.
        if (MiuiUtils.isMiui()) {
            firewallExtraType = cursor.getInt(9);
            forwardedCall = cursor.getInt(10);
            channel = cursor.getInt(11);
        } else {
            firewallExtraType = -1;
            forwardedCall = 0;
            channel = 0;
        }
        // A null id stays null, a null tag becomes 0 and a null bindId becomes -1. bindId is
        // stored as text and parsed with Long.valueOf, which throws NumberFormatException on
        // non-numeric text. threadId starts at 0, so setThreadId must run before an encrypted
        // toJsonObject.
        CallLogEntry create = create(cursor.getLong(0), !cursor.isNull(1) ? cursor.getString(1) : null, !cursor.isNull(2) ? cursor.getLong(2) : 0, cursor.getInt(3), !cursor.isNull(4) ? Long.valueOf(cursor.getString(4)).longValue() : -1, number, cursor.getInt(6), cursor.getLong(7), cursor.getLong(8), firewallExtraType, forwardedCall, channel, 0);
        return create;
    }
    public static CallLogEntry create(long ckey, String id, long tag, int status, long bindId, String number, int type, long date, long duration, int firewallExtraCall, int forwardedCall, int channel, long threadId) {
        CallLogEntry callLogEntry = new CallLogEntry();
        callLogEntry.ckey = ckey;
        callLogEntry.id = id;
        callLogEntry.tag = tag;
        callLogEntry.status = status;
        callLogEntry.bindId = bindId;
        callLogEntry.number = number;
        callLogEntry.type = type;
        callLogEntry.date = date;
        callLogEntry.duration = duration;
        // The firewallExtraCall parameter feeds the firewallExtraType field.
        callLogEntry.firewallExtraType = firewallExtraCall;
        callLogEntry.forwardedCall = forwardedCall;
        callLogEntry.channel = channel;
        callLogEntry.threadId = threadId;
        return callLogEntry;
    }

    /**
     * Any code other than the VOIP or CALLBACK constants maps to "none".
     */
    private static String channelToString(int i) {
        if (i == ExtraContacts.Calls.get_PHONE_CALL_TYPE_VOIP()) {
            return "voip";
        }
        return i == ExtraContacts.Calls.get_PHONE_CALL_TYPE_CALLBACK() ? "callback" : "none";
    }

    /**
     * Unknown or missing strings fall back to the NONE channel constant.
     */
    private static int channelFromString(String string) {
        if ("voip".equals(string)) {
            return ExtraContacts.Calls.get_PHONE_CALL_TYPE_VOIP();
        }
        return "callback".equals(string) ? ExtraContacts.Calls.get_PHONE_CALL_TYPE_CALLBACK() : ExtraContacts.Calls.get_PHONE_CALL_TYPE_NONE();
    }

    /**
     * Returns "" without a key; toJsonObject treats an empty result as failure and drops the
     * entry.
     */
    private static String encryptNumber(String str, KeyEntry keyEntry) {
        if (keyEntry != null) {
            return  E2eeManager.getInstance().encryptData(str, keyEntry);
        }
        return "";
    }

    /**
     * Without an encryptInfo object the stored value is taken as the plain number and returned
     * unchanged.
     */
    private static String decryptNumber(String data, JSONObject jSONObject) {
        if (jSONObject != null) {
            data =  E2eeManager.getInstance().decryptData(data, KeyEntry.fromJson(jSONObject));
        }
        return data;
    }

    /**
     * Only "deleted" maps to 1; anything else, including a missing status, is normal.
     */
    private static int statusFromString(String str) {
        return "deleted".equals(str) ? 1 : 0;
    }

    /**
     * Any nonzero code maps to "deleted", matching isDeleted only when the code is 1.
     */
    private static String statusToString(int i) {
        return i == 0 ? "normal" : "deleted";
    }

    /**
     * A non-null result selects the encrypted branch of toJsonObject.
     */
    private KeyEntry getEncryptInfo() {
        if ( E2eeManager.getInstance().isE2eeEnabled()) {
            return  E2eeManager.getInstance().getKeyEntry();
        }
        return null;
    }

    /**
     * Rejects entries lacking id or tag, or with an unrecognized type. Long.valueOf on optString
     * turns a missing key into "" and throws NumberFormatException, so tag, bindId, date, duration
     * and threadId must all be present. ckey is set to -1 for the caller to fill through setCkey.
     */
    public static CallLogEntry fromJsonObject2(JSONObject jSONObject) {
        if (jSONObject.isNull("id") || jSONObject.isNull("tag")) {
            CallLogSyncLog.logErrorIfEnabled("CallLogSync:Entry", "fromJsonObject() failed: no source id or source tag");
            return null;
        }
        int typeFromString = typeFromString(jSONObject.optString("type"));
        if (typeFromString == -1) {
            CallLogSyncLog.logErrorIfEnabled("CallLogSync:Entry", "fromJsonObject() failed with type: " + jSONObject.optString("type"));
            return null;
        }
        String optString = jSONObject.optString("id");
        long tag = Long.valueOf(jSONObject.optString("tag"));
        int statusFromString = statusFromString(jSONObject.optString("status"));
        long bindId = Long.valueOf(jSONObject.optString("bindId"));
        String number = decryptNumber(jSONObject.optString("number"), jSONObject.optJSONObject("encryptInfo"));
        long date = Long.valueOf(jSONObject.optString("date"));
        long duration = Long.valueOf(jSONObject.optString("duration"));
        // optInt yields 0 when the key is absent, which toJsonObject later omits.
        int firewallExtraType = jSONObject.optInt("firewallExtraType");
        int forwardedCall = forwardedFromString(jSONObject.optString("forwardedCall"));
        int channel = channelFromString(jSONObject.optString("channel"));
        long threadId = Long.valueOf(jSONObject.optString("threadId"));
        return create(-1, optString, tag, statusFromString, bindId, number, typeFromString, date, duration, firewallExtraType, forwardedCall, channel, threadId);
    }

    /**
     * Decides whether toJsonObject emits a channel key, so a -1 channel from fromCkeyAndId is
     * skipped unless it equals one of the constants.
     */
    private static boolean isValidChannel(int i) {
        return i == ExtraContacts.Calls.get_PHONE_CALL_TYPE_NONE() || i == ExtraContacts.Calls.get_PHONE_CALL_TYPE_VOIP() || i == ExtraContacts.Calls.get_PHONE_CALL_TYPE_CALLBACK();
    }

    /**
     * Returns -1 for unknown strings, which fromJsonObject2 treats as a rejection. Checks run in
     * order, so the first matching string wins.
     */
    private static int typeFromString(String str) {
        if ("incoming".equals(str)) {
            return 1;
        }
        if ("outgoing".equals(str)) {
            return 2;
        }
        if ("missed".equals(str)) {
            return 3;
        }
        if ("newContact".equals(str)) {
            return ExtraContacts.Calls.get_NEWCONTACT_TYPE();
        }
        return "voiceMail".equals(str) ? 4 : -1;
    }

    /**
     * The "typeUnknown" sentinel makes toJsonObject refuse the entry.
     */
    private static String typeToString(int i) {
        if (i == 1) {
            return "incoming";
        }
        if (i == 2) {
            return "outgoing";
        }
        if (i == 3) {
            return "missed";
        }
        if (i == ExtraContacts.Calls.get_NEWCONTACT_TYPE()) {
            return "newContact";
        }
        return i == 4 ? "voiceMail" : "typeUnknown";
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getBindId() {
        return this.bindId;
    }

    /**
     * Renders the long as decimal text, e.g. -1 becomes "-1".
     */
    public String getCkeyString() {
        return String.valueOf(this.ckey);
    }

    public int getChannel() {
        return this.channel;
    }

    public long getDate() {
        return this.date;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getFirewallExtraType() {
        return this.firewallExtraType;
    }

    public long getCkey() {
        return this.ckey;
    }

    public String getNumber() {
        return this.number;
    }

    public String getId() {
        return this.id;
    }

    public long getTag() {
        return this.tag;
    }

    public int getType() {
        return this.type;
    }

    public boolean isForwardedCall() {
        return this.forwardedCall == 1;
    }

    public boolean isDeleted() {
        return this.status == 1;
    }

    /**
     * Empty or non-numeric input only logs a warning and keeps the previous ckey.
     */
    public void setCkey(String ckeyStr) {
        if (TextUtils.isEmpty(ckeyStr)) {
            CallLogSyncLog.logWarnIfEnabled("CallLogSync:Entry", "Empty ckey!");
            return;
        }
        try {
            this.ckey = Long.parseLong(ckeyStr);
        } catch (NumberFormatException e) {
            CallLogSyncLog.logWarnIfEnabled("CallLogSync:Entry", "Error parse ckey: " + ckeyStr);
        }
    }

    /**
     * Returns null for an unknown type or a failed encryption. Optional keys are written only when
     * meaningful: a non-empty id, a positive tag, status when deleted, a positive
     * firewallExtraType, forwardedCall when 1, and channel when it is a known constant.
     */
    public JSONObject toJsonObject() {
        String typeString = typeToString(this.type);
        if ("typeUnknown".equals(typeString)) {
            CallLogSyncLog.logWarnIfEnabled("CallLogSync:Entry", "Unknown call log type: " + typeString);
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(this.id)) {
                jsonObject.put("id", this.id);
            }
            if(this.tag > 0){
                jsonObject.put("tag", this.tag);
            }
            if (isDeleted()) {
                jsonObject.put("status",  statusToString(this.status));
            }

            jsonObject.put("bindId", this.bindId);
            // When encrypting, the ciphertext replaces the number and is sent together with the
            // key's JSON and a positive threadId.
            KeyEntry encryptInfo = getEncryptInfo();
            if (encryptInfo != null) {
                String encryptNumber = encryptNumber(this.number, encryptInfo);
                if (TextUtils.isEmpty(encryptNumber)) {
                    CallLogSyncLog.logWarnIfEnabled("CallLogSync:Entry", "encryptNumber is null");
                    return null;
                }

                if (this.threadId <= 0) {
                    CallLogSyncLog.logWarnIfEnabled( "CallLogSync:Entry", "encryptNumber is null");
                    return null;
                }
                jsonObject.put("threadId", this.threadId);
                jsonObject.put("number", encryptNumber);
                jsonObject.put("encryptInfo", encryptInfo.toJson());
            } else {
                // Plain numbers are sent without threadId or encryptInfo.
                jsonObject.put("number", this.number);
            }
            jsonObject.put("type", typeString);
            jsonObject.put("date", this.date);
            jsonObject.put("duration", this.duration);
            if (this.firewallExtraType > 0){
                jsonObject.put("firewallExtraType", this.firewallExtraType);
            }
            if (isForwardedCall()) {
                jsonObject.put("forwardedCall", booleanToString(this.forwardedCall));
            }
            if (isValidChannel(this.channel)) {
                jsonObject.put("channel", channelToString(this.channel));
            }
        } catch (JSONException e) {
            CallLogSyncLog.logWarnIfEnabled("CallLogSync:Entry", "Failed converting to JSONObject: " + e.toString());
        }
        return jsonObject;
    }

    /**
     * Wraps the entry as {"params":{"entry":…,"ckey":…,"sendInvalidBindError":"true"},"path":str},
     * and a null entry makes the whole result null. A JSONException is rethrown unchecked through
     * sneakyThrow.
     */
    public JSONObject toRequestJson(String str) {
        try {
            JSONObject toJsonObject = toJsonObject();
            if (toJsonObject == null) {
                return null;
            }
            JSONObject jSONObject = new JSONObject();
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("entry", toJsonObject);
            String ckeyString = getCkeyString();
            if (!TextUtils.isEmpty(ckeyString)) {
                jSONObject2.put("ckey", ckeyString);
            }
            jSONObject2.put("sendInvalidBindError", "true");
            jSONObject.put("params", jSONObject2);
            jSONObject.put("path", str);
            return jSONObject;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
