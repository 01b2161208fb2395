package calllog.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import app.account.Credentials;
import http.HttpClient;
import app.util.ByteFormatter;
import sms.sync.TelephonyUris;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于查询和存储bindId的类.
 * 
 */
public abstract class CallLogBinder {

    /**
     * Clear the bind id info in shared preferences.
     * @param context The context.
     * @param simSlot The sim slot id.
     */
    public static void clearBindId2(Context context, int simSlot) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedBindIdPrefPrefix =  "call_log_bindId" + simSlot;
        // -1 is the "no bind id" value that getBindId rejects. Account and ticket stay saved, but
        // the next call still asks the server.
        sharedPreferences.edit().putLong(savedBindIdPrefPrefix, -1L).commit();
        CallLogSyncLog.logWarnIfEnabled("CallLogSync:Binder", "clearBindId(): simSlot=" + simSlot);
    }
    
    /**
     * Query bindId from server, using phone ticket as credentials.
     * The principle is to minimize the times of calling server.
     *
     * @param context The context.
     * @param currTicket The current phone ticket.
     * @param account The account.
     * @param cre The credentials.
     * @param syncResult The sync result for error statistics.
     * @param simId The sim id.
     * @param simSlot The sim slot id.
     * @return bindId, or -1 on failure
     */
    public static long getBindId(Context context, String currTicket, Account account, Credentials cre, SyncResult syncResult, String simId, int simSlot) {
        // An empty ticket returns -1 without calling the server or touching syncResult.
        if (TextUtils.isEmpty(currTicket)) {
            CallLogSyncLog.logWarnIfEnabled("CallLogSync:Binder", "Ticket is empty!");
            return -1L;
        }
        // Try to get saved ticket and bind id.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String currTicketPrefPrefix = "call_log_ticket" + simSlot;
        String savedBindIdPrefPrefix =  "call_log_bindId" + simSlot;
        // The account key is shared by all SIM slots, while ticket and bind id are kept per slot.
        // Binding another account on one slot misses the cache on the others.
        String savedAccount = sharedPreferences.getString("call_log_account", null);
        String savedTicket = sharedPreferences.getString(currTicketPrefPrefix, null);
        long savedBindId = sharedPreferences.getLong(savedBindIdPrefPrefix, -1L);
        CallLogSyncLog.logDebugIfEnabled("CallLogSync:Binder", "currTicket=<hidden>, savedAccount="
                + savedAccount + ", savedTicket=" + (savedTicket == null ? null : "<hidden>") + ", savedBindId=" + savedBindId);
        
        // Compare ticket with saved one, and bind id.
        // Only return the bind id if they are matched.
        if (account.name.equals(savedAccount) && currTicket.equals(savedTicket)
                && savedBindId != -1L) {
            CallLogSyncLog.logDebug("CallLogSync:Binder", "Get bind id saved: " + savedBindId + " simSlot=" + simSlot);
            return savedBindId;
        }
        CallLogSyncLog.logDebug("CallLogSync:Binder", "Current ticket doesn't match saved ticket, or saved bind id is invalid.");
        
        // The saved bind id can't be used, so send the ticket to the server,
        // ask it for a bind id, then store it.
        String url = TelephonyUris.AUTHORITY + "/mic/sms/v3/user/setting/bind";
        CallLogSyncLog.logDebugIfEnabled("CallLogSync:Binder", "Requesting server url: " + url);

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("phoneTicket", currTicket);
            params.put("simId", ByteFormatter.format(simId));
            String response = HttpClient.post(url, null, params, null);
            
            // Log infos.
            CallLogSyncLog.logDebugIfEnabled("CallLogSync:Binder", "Sent ticket: <hidden>");
            CallLogSyncLog.logDebugIfEnabled("CallLogSync:Binder", "Get response: " + response);

            // Parse response, and save bind id.
            JSONObject jsonObject = new JSONObject(response);

            String result = jsonObject.optString("result");
            CallLogSyncLog.logDebugIfEnabled("CallLogSync:Binder", "result=" + result
                    + " code=" + jsonObject.optInt("code")
                    + " description=" + jsonObject.optString("description"));

            // Any result other than "ok" or "error", including a missing one that reads as "",
            // falls through to the -1 return without logging a reason.
            if (result.equals("ok")) {
                // A missing data object or bindId throws JSONException and is counted as a parse
                // error.
                JSONObject data = jsonObject.getJSONObject("data");
                long bindId = data.getLong("bindId");
                
                // Store the bindId and account and phone ticket.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("call_log_account", account.name);
                editor.putString(currTicketPrefPrefix, currTicket);
                editor.putLong(savedBindIdPrefPrefix, bindId);
                // All three values are committed together, so the cache check never sees a new
                // ticket paired with an old id. A server id of -1 is stored but never matches the
                // cache.
                editor.commit();

                CallLogSyncLog.logDebug("CallLogSync:Binder", "Get bind id success: " + bindId + " simSlot=" + simSlot);
                return bindId;
            } else if (result.equals("error")) {
                String reason = jsonObject.optString("reason");
                CallLogSyncLog.logError("CallLogSync:Binder", reason);
            }
        } catch (IllegalBlockSizeException e) {
            CallLogSyncLog.logErrorWithThrowable("CallLogSync:Binder", "IllegalBlockSizeException: ", e);
            syncResult.stats.numParseExceptions++;
        } catch (BadPaddingException e) {
            CallLogSyncLog.logErrorWithThrowable("CallLogSync:Binder", "BadPaddingException: ", e);
            syncResult.stats.numParseExceptions++;
        } catch (IOException e) {
            CallLogSyncLog.logErrorWithThrowable("CallLogSync:Binder", "IOException: ", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            CallLogSyncLog.logErrorWithThrowable("CallLogSync:Binder", "JSONException: ", e);
            syncResult.stats.numParseExceptions++;
        }

        // Every failure ends here with -1. Only exceptions are counted in syncResult; an "error"
        // reply from the server is not.
        CallLogSyncLog.logWarnIfEnabled("CallLogSync:Binder", "Get bind id failed! simSlot=" + simSlot);
        return -1L;
    }
    
}
