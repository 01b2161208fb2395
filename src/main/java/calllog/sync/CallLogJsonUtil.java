/*
 * Turns sync-server responses into lists of CallLogEntry and encodes outgoing entries as a JSON
 * array of request envelopes. Pulled entries are kept only when their bindId matches the caller's,
 * and each pushed result is checked by its own code first. encodeCallLogs2 picks a request path
 * from each entry's id and deleted state. JSON failures surface as unchecked rethrows of
 * JSONException.
 */
package calllog.sync;

import android.accounts.Account;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallLogJsonUtil {
    /**
     * Code 0 returns the data object and code 32004 throws CallLogPushException. Any other nonzero
     * code returns null, so that item is skipped.
     */
    private static JSONObject checkResponse(JSONObject jSONObject) throws CallLogPushException, JSONException {
        int i = jSONObject.getInt("code");
        if (i == 0) {
            return jSONObject.getJSONObject("data");
        }
        CallLogSyncLog.logWarnIfEnabled("CallLogSync:JsonUtil", "checkPushJsonCallLog(): code=" + i + ", response=" + jSONObject);
        if (i == 32004) {
            throw new CallLogPushException(jSONObject.toString());
        }
        return null;
    }

    /**
     * True unless the key is missing or explicitly JSON null.
     */
    private static boolean hasEntry(JSONObject jSONObject) {
        return !jSONObject.isNull("entry");
    }

    /**
     * Throws JSONException when "entries" is missing. Items that fail parsing or carry a different
     * bindId are dropped, yet each item is still logged.
     */
    public static List parsePullCallLogs(JSONObject jSONObject, long j) throws JSONException {
        ArrayList arrayList = new ArrayList();
        JSONArray jSONArray = jSONObject.getJSONArray("entries");
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jSONObject2 = jSONArray.getJSONObject(i);
            if (jSONObject2 != null) {
                CallLogEntry fromJsonObject2 = CallLogEntry.fromJsonObject2(jSONObject2);
                // Keeps only parsed entries whose bindId equals j.
                if (!(fromJsonObject2 == null || fromJsonObject2.getBindId() != j)) {
                    arrayList.add(fromJsonObject2);
                }
                CallLogSyncLog.logDebugIfEnabled("CallLogSync:JsonUtil", "Response pull call log: " + jSONObject2);
            }
        }
        return arrayList;
    }

    /**
     * Results that include an entry are parsed and given the response's ckey. Results without one
     * become deleted placeholders built from ckey and id.
     */
    public static List parsePushCallLogs(JSONObject jSONObject) throws CallLogPushException {
        try {
            ArrayList arrayList = new ArrayList();
            JSONArray jSONArray = jSONObject.getJSONArray("list");
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject checkResponse = checkResponse(jSONArray.getJSONObject(i));
                if (checkResponse != null) {
                    if (hasEntry(checkResponse)) {
                        CallLogEntry fromJsonObject2 = CallLogEntry.fromJsonObject2(checkResponse.getJSONObject("entry"));
                        if (fromJsonObject2 != null) {
                            // getString throws JSONException when ckey is missing, and the outer
                            // catch rethrows it unchecked.
                            fromJsonObject2.setCkey(checkResponse.getString("ckey"));
                            arrayList.add(fromJsonObject2);
                        }
                    } else {
                        arrayList.add(CallLogEntry.fromCkeyAndId(checkResponse.getString("ckey"), checkResponse.getString("id")));
                    }
                    CallLogSyncLog.logDebugIfEnabled("CallLogSync:JsonUtil", "Response push call log: " + checkResponse);
                }
            }
            return arrayList;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Deleted entries with an id go to the delete path, e.g. id "a" gives ".../full/a/delete".
     * Entries not deleted go to the full path. Deleted entries without an id are dropped, as are
     * entries whose toRequestJson returns null.
     */
    public static String encodeCallLogs2(Account account, List list) {
        JSONArray jSONArray = new JSONArray();
        for (CallLogEntry callLogEntry : (List<CallLogEntry>) list) {
            if (TextUtils.isEmpty(callLogEntry.getId()) || !callLogEntry.isDeleted()) {
                if (!callLogEntry.isDeleted()) {
                    JSONObject requestJson = callLogEntry.toRequestJson(String.format("/mic/phonecall/v3/user/full", new Object[0]));
                    if (requestJson != null) {
                        jSONArray.put(requestJson);
                    }
                }
            } else {
                JSONObject requestJson = callLogEntry.toRequestJson(String.format("/mic/phonecall/v3/user/full/%s/delete", new Object[]{callLogEntry.getId()}));
                if (requestJson != null) {
                    jSONArray.put(requestJson);
                }
            }
        }
        CallLogSyncLog.logDebugIfEnabled("CallLogSync:JsonUtil", "encodeCallLogs(): " + jSONArray);
        return jSONArray.toString();
    }

    /**
     * Code 0 returns the data object. Any other code, and any parse or lookup failure, ends up
     * wrapped in a new JSONException carrying the message, which is thrown unchecked.
     */
    public static JSONObject getResponseData(String responseStr) {
        try {
            JSONObject jSONObject = new JSONObject(responseStr);
            int i = jSONObject.getInt("code");
            if (i == 0) {
                return jSONObject.getJSONObject("data");
            }
            throw new JSONException("getResponseJsonCallLog(): code=" + i + ", response=" + jSONObject.getString("description"));
        } catch (Exception e) {
            throw sneakyThrow(new JSONException("getResponseJsonCallLog(): exception=" + e.getMessage()));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
