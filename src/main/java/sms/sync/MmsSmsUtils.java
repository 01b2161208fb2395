/*
 * Static helpers for the message sync. They send HTTP requests to the sync service through
 * HttpClient, encrypt or decrypt message bodies through E2eeManager when a key entry is present,
 * read thread addresses and SIM bind ids from the telephony provider, and apply batches of
 * provider operations while counting their results into a SyncResult. The two SIM maps are shared
 * static state that loadSimBindIds rebuilds, and both lookup methods read only those maps, so
 * loadSimBindIds must run before either lookup. applyBatchWithSplit passes every batch result
 * through countOperationResults, which updates the caller's sync statistics.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.appkey.KeyEntry;
import app.media.CloudSyncLog;
import config.SyncConfig;
import R.E2eeManager;
import http.HttpClient;

public abstract class MmsSmsUtils {
    /**
     * Maps bind id to SIM id. Both maps stay null until the first loadSimBindIds call, and each
     * later call replaces them rather than clearing them.
     */
    private static HashMap bindIdToSimId;
    private static HashMap simIdToBindId;

    /**
     * Returns the SIM id cached for bindId, or 0 when it is not cached. The resolver is never
     * consulted, so loadSimBindIds must already have created the map.
     */
    public static long getSimIdForBindId(ContentResolver resolver, long bindId) {
        Long simId;
        if (bindIdToSimId.containsKey(bindId)) {
            simId = (Long) bindIdToSimId.get(bindId);
            return simId;
        }
        return 0;
    }

    /**
     * Classifies each provider result by a keyword and counts it both in the returned
     * keyword-to-count map and in syncResult.stats. A delete result carries a count: 3 gives
     * "deleted" and 0 gives "deleteIgnored". An insert result carries a uri whose second-to-last
     * path segment is the keyword, so a path ending in "<segment>/42" yields "<segment>". A result
     * with neither a count nor a uri keeps the ignored keyword.
     */
    public static HashMap countOperationResults(ContentProviderResult[] results, SyncResult syncResult) {
        HashMap resultCounts = new HashMap();
        for (int i = 0; i < results.length; i++) {
            String keyword = ExtraTelephony.MmsSms.get_INSERT_PATH_IGNORED();
            if (results[i].count != null) {
                if (results[i].count.intValue() > 0) {
                    keyword = "deleted";
                } else {
                    keyword = "deleteIgnored";
                }
            } else if (results[i].uri != null) {
                List pathSegments = results[i].uri.getPathSegments();
                // A uri with fewer than two segments has no keyword slot, so it is logged and left
                // out of both the map and the stats.
                if (pathSegments.size() < 2) {
                    TaggedLog.error("" + results[i].uri);
                    continue;
                } else {
                    keyword = (String) pathSegments.get(pathSegments.size() - 2);
                }
            }
            if ("deleted".equals(keyword)) {
                syncResult.stats.numDeletes++;
            } else if (ExtraTelephony.MmsSms.get_INSERT_PATH_IGNORED().equals(keyword)
                || "deleteIgnored".equals(keyword)) {
                syncResult.stats.numSkippedEntries++;
            } else if (ExtraTelephony.MmsSms.get_INSERT_PATH_INSERTED().equals(keyword)) {
                syncResult.stats.numInserts++;
            } else if (ExtraTelephony.MmsSms.get_INSERT_PATH_UPDATED().equals(keyword)) {
                syncResult.stats.numUpdates++;
            } else if (ExtraTelephony.MmsSms.get_INSERT_PATH_RESTORED().equals(keyword)) {
                syncResult.stats.numSkippedEntries++;
            }
            Integer count = 0;
            if (resultCounts.containsKey(keyword)) {
                count = (Integer) resultCounts.get(keyword);
            }
            count++;
            resultCounts.put(keyword, count);
        }
        return resultCounts;
    }

    /**
     * With no encryption info the body is returned unchanged. Otherwise the key entry is rebuilt
     * from that JSON and E2eeManager decrypts with it.
     */
    public static String decryptBody(String encryptedBody, JSONObject encryptInfo) {
        if (encryptInfo == null) {
            TaggedLog.verbose("===encryptInfo is null===");
            return encryptedBody;
        }
        TaggedLog.verbose("===start getKeyEntry fromServer===");
        KeyEntry keyEntry = KeyEntry.fromJson(encryptInfo);
        TaggedLog.verbose("===start decrypt body===");
        return E2eeManager.getInstance().decryptData(encryptedBody, keyEntry);
    }

    public static String buildDefaultSyncRequest(Context context, String url, Credentials credentials,
                                                 Account account, String syncTag, String filterTag,
                                                 String phoneTicket)
            throws IOException, IllegalBlockSizeException, BadPaddingException {
        return buildSyncRequest(context, url, credentials, account, syncTag, filterTag, phoneTicket, null,
            null);
    }

    /**
     * Collects query parameters and performs a GET, returning the response body. The page limit is
     * 100 when large batches are enabled and 50 otherwise. A null syncTag is sent as the text
     * "null" by String.valueOf, and phoneTicket is sent whenever it is non-null, even if empty.
     */
    public static String buildSyncRequest(Context context, String url, Credentials credentials,
                                          Account account, String syncTag, String filterTag,
                                          String phoneTicket, String threadFilterIds, String serverData)
            throws IOException, IllegalBlockSizeException, BadPaddingException {
        Map queryParams = new HashMap();
        queryParams.put("syncTag", String.valueOf(syncTag));
        queryParams.put("limit", String.valueOf(SyncConfig.getInstance(context).isLargeBatchEnabled() ? 100 : 50));
        // A filter tag of 512 or more characters is dropped, not truncated.
        if (!TextUtils.isEmpty(filterTag) && filterTag.length() < 512) {
            queryParams.put("filterTag", filterTag);
        }
        if (phoneTicket != null) {
            queryParams.put("phoneTicket", phoneTicket);
        }
        if (!TextUtils.isEmpty(threadFilterIds)) {
            queryParams.put("syncExtraInfo", threadFilterIds);
        }
        if (!TextUtils.isEmpty(serverData)) {
            queryParams.put("version", serverData);
        }
        return HttpClient.get(url, queryParams);
    }

    /**
     * Mirrors decryptBody: with no key entry the plain body goes out as is.
     */
    public static String encryptBody(String plainBody, KeyEntry keyEntry) {
        if (keyEntry == null) {
            TaggedLog.verbose("===keyEntry is null===");
            return plainBody;
        }
        TaggedLog.verbose("===start encrypt body===");
        return E2eeManager.getInstance().encryptData(plainBody, keyEntry);
    }

    /**
     * Returns null when E2EE is disabled, which makes encryptBody return its input unchanged.
     */
    public static KeyEntry getKeyEntry() {
        KeyEntry keyEntry = null;
        TaggedLog.verbose("===start getKeyEntry===");
        if (E2eeManager.getInstance().isE2eeEnabled()) {
            keyEntry = E2eeManager.getInstance().getKeyEntry();
        }
        return keyEntry;
    }

    /**
     * Reads the field as a string and parses it as a long. A missing key and a non-numeric value
     * both surface as JSONException, with the key and the whole JSON in the message.
     */
    public static long getLongField(JSONObject json, String fieldName) throws JSONException {
        try {
            return Long.parseLong(json.getString(fieldName));
        } catch (JSONException e) {
            throw new JSONException("MmsSync: Json Type Mismatch " + json + ", key: " + fieldName);
        } catch (NumberFormatException e2) {
            throw new JSONException("MmsSync: Json Type Mismatch, number format error. " + json + ", key: " + fieldName);
        }
    }

    /**
     * Null becomes an empty string, and a value longer than 256 characters keeps only its first
     * 256.
     */
    public static String limitLength(String value) {
        return value == null ? "" : value.length() > 256 ? value.substring(0, 256) : value;
    }

    /**
     * Resolves a thread's recipients to a comma-joined address list in two queries: first the
     * thread's recipient ids, then their canonical addresses sorted by address. Returns null when
     * the thread has no row, when no address matches, or when the address query fails; that last
     * case is counted in numIoExceptions. Only a failed first query throws.
     */
    public static String getThreadAddresses(ContentResolver resolver, long threadId,
                                            SyncResult syncResult) throws IOException {
        String addrInfo = null;
        Cursor cursor = resolver.query(Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI,
                "conversations/" + threadId + "/recipients"),
            new String[]{"recipient_ids"}, null, null, null);
        if (cursor == null) {
            throw new IOException("Failed to access thread info in database");
        }
        try {
            if (cursor.moveToFirst()) {
                // The ids are space-separated, so turning each run of spaces into a comma yields
                // an IN list; for example, "3 7  12" becomes "3,7,12".
                String recipientIds = cursor.getString(0).replaceAll(" +", ",");
                Cursor addrCursor = resolver.query(
                    Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-addresses"),
                    null,
                    "_id IN (" + recipientIds + ")",
                    null,
                    "address"
                );
                if (addrCursor == null) {
                    TaggedLog.error("Failed to access address info in database");
                    syncResult.stats.numIoExceptions++;
                } else {
                    try {
                        if (addrCursor.getCount() > 0) {
                            StringBuilder addresses = new StringBuilder();
                            while (addrCursor.moveToNext()) {
                                if (addresses.length() > 0) {
                                    addresses.append(',');
                                }
                                // Column 1 is read by position because the projection is null, so
                                // the result depends on the provider's column order.
                                addresses.append(addrCursor.getString(1));
                            }
                            addrInfo = addresses.toString();
                        }
                    } finally {
                        addrCursor.close();
                    }
                }
            }
            return addrInfo;
        } finally {
            cursor.close();
        }
    }

    /**
     * Logs the lookup failure and returns an empty string if the package cannot be found.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TaggedLog.logException(e);
            return "";
        }
    }

    /**
     * Rebuilds both SIM maps from the SIM card table, taking only rows with a positive SIM id. The
     * maps are replaced before the query, so if the query returns no cursor, every later lookup
     * yields 0. When two rows share an id, the later row wins in that map.
     */
    public static void loadSimBindIds(ContentResolver resolver) {
        bindIdToSimId = new HashMap();
        simIdToBindId = new HashMap();
        Cursor cursor = resolver.query(
            TelephonyUris.SIM_CARDS_URI,
            new String[]{
                ExtraTelephony.SimCards.get_SIM_ID(),
                ExtraTelephony.SimCards.get_BIND_ID()
            },
            ExtraTelephony.SimCards.get_SIM_ID() + ">0",
            null,
            null
        );
        if (cursor == null) {
            TaggedLog.error("Failed to access sim card table.");
            return;
        }
        try {
            // Rewinds first so that moveToNext starts at the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long simId = cursor.getLong(0);
                long bindId = cursor.getLong(1);
                bindIdToSimId.put(bindId, simId);
                simIdToBindId.put(simId, bindId);
            }
        } finally {
            cursor.close();
        }
    }

    public static boolean isE2eeOpen() {
        TaggedLog.verbose("===start get isE2EEOpen===");
        return E2eeManager.getInstance().isE2eeEnabled();
    }

    /**
     * Returns false for a null context or when the flag was never stored.
     */
    public static boolean needRequestBindId(Context context) {
        if (context == null) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("need_request_bindId", false);
    }

    /**
     * Lenient form of getLongField: a missing key gives an empty string that fails to parse, so
     * that case and every other failure are logged and yield 0.
     */
    public static long optLongField(JSONObject json, String fieldName) {
        try {
            return Long.parseLong(json.optString(fieldName));
        } catch (Exception e) {
            TaggedLog.logException(e);
            return 0;
        }
    }

    /**
     * Posts the batch content to the batch endpoint and returns the response, or null on failure.
     * Block-size and padding failures are counted as parse exceptions, and IO failures as IO
     * exceptions.
     */
    public static String uploadDirtyMessages(Account account, Credentials credentials,
                                             SyncResult syncResult, String batchContent) {
        String url = TelephonyUris.AUTHORITY + "/mic/sms/v3/user/full/batch";
        TaggedLog.verbose("Uploading dirty messages by " + url);
        Map params = new HashMap();
        params.put("batchContent", batchContent);
        try {
            // The request may throw these checked exceptions without declaring them.
            if (false) {
                throw (IllegalBlockSizeException) null;
            }
            if (false) {
                throw (BadPaddingException) null;
            }
            if (false) {
                throw (IOException) null;
            }
            return HttpClient.post(url, params);
        } catch (IllegalBlockSizeException e) {
            TaggedLog.logException(e);
            syncResult.stats.numParseExceptions++;
            return null;
        } catch (BadPaddingException e2) {
            TaggedLog.logException(e2);
            syncResult.stats.numParseExceptions++;
            return null;
        } catch (IOException e3) {
            CloudSyncLog.logError("MmsSmsUtils", e3.getMessage());
            syncResult.stats.numIoExceptions++;
            return null;
        }
    }

    /**
     * A null context is ignored; apply makes the write to disk asynchronous.
     */
    public static void setNeedRequestBindId(Context context, boolean value) {
        if (context == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("need_request_bindId",
            value).apply();
    }

    /**
     * Follows the same cache rules as getSimIdForBindId, in the other direction.
     */
    public static long getBindIdForSimId(ContentResolver resolver, long simId) {
        Long bindId;
        if (simIdToBindId.containsKey(simId)) {
            bindId = (Long) simIdToBindId.get(simId);
            return bindId;
        }
        return 0;
    }

    /**
     * Posts the new bind status to a path that embeds bindId as given.
     */
    public static String updateBindStatus(String token, String bindId, String status)
            throws IOException, IllegalBlockSizeException, BadPaddingException {
        String url = TelephonyUris.AUTHORITY + String.format("/mic/sms/v3/user/setting/bind/%s/status", new Object[]{bindId});
        Map params = new HashMap();
        params.put("bindStatus", status);
        return HttpClient.post(url, params);
    }

    /**
     * Sends syncTag to the upgrade endpoint by GET and returns the response.
     */
    public static String requestUpgrade(Credentials credentials, Account account, String syncTag)
            throws IOException, IllegalBlockSizeException, BadPaddingException {
        String url = TelephonyUris.AUTHORITY + "/mic/sms/v3/user/upgrade";
        Map params = new HashMap();
        params.put("syncTag", String.valueOf(syncTag));
        return HttpClient.get(url, params);
    }

    /**
     * Tries all operations in one transaction first; on success the list is cleared so the caller
     * can reuse it. When the binder transaction is too large, the list is applied in slices
     * starting at offset 0. Slices that were already applied stay applied and counted if a later
     * single operation still fails.
     */
    public static void applyBatchWithSplit(ContentResolver resolver, String authority,
                                           ArrayList operations, SyncResult syncResult)
                                           throws OperationApplicationException, RemoteException {
        try {
            TaggedLog.verbose("" + countOperationResults(resolver.applyBatch(authority, operations), syncResult));
            operations.clear();
        } catch (TransactionTooLargeException e) {
            TaggedLog.logException(e);
            // Retry the remaining operations in smaller chunks.
            int batchSize = operations.size();
            int splitFactor = 2;
            int offset = 0;
            while (true) {
                // Example with 10 operations: the first try takes 5. If it succeeds, splitFactor
                // goes back to 1 and the remaining 5 are tried at once. If a try fails, the factor
                // doubles while the slice holds more than one operation, and the same offset is
                // retried with a smaller slice. A single operation that is still too large is
                // rethrown.
                int subBatchSize = batchSize / splitFactor;
                ArrayList subBatch = new ArrayList();
                for (int index = 0; index < subBatchSize; index++) {
                    subBatch.add((ContentProviderOperation) operations.get(offset + index));
                }
                // Each slice is a separate applyBatch call, so the stats grow slice by slice.
                if (subBatchSize > 0) {
                    try {
                        TaggedLog.verbose("" + countOperationResults(resolver.applyBatch(authority, subBatch), syncResult));
                    } catch (TransactionTooLargeException e2) {
                        if (subBatchSize <= 1) {
                            throw e2;
                        }
                        splitFactor *= 2;
                        continue;
                    }
                    // After a successful slice the window moves past it, and the loop ends once no
                    // operation remains.
                    batchSize -= subBatchSize;
                    offset += subBatchSize;
                    if (batchSize <= 0) {
                        return;
                    }
                }
                // Resetting the factor makes the next attempt take all remaining operations at
                // once.
                splitFactor = 1;
            }
        }
    }
}
