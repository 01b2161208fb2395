/*
 * Syncs the device call log with a server for up to two SIM slots, each identified by a server
 * bind id. performSync first checks voice support, permission and account. It then has
 * prepareSlots resolve bind ids, upgradeSyncKeys migrate stored sync state, and sync pull then
 * push each slot before pushing absent-SIM call logs. Paging progress is kept per bind id as a
 * JSON sync state in SyncKeyStore, read and written under one static lock, so each pulled page
 * continues from the stored tag. Network and parsing failures travel up undeclared through
 * rethrow, and performSync counts them into syncResult; checkInterruption2 aborts between pages
 * and push rounds.
 */
package calllog.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TimingLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.provider.BatchOperation;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

import app.appkey.KeyEntry;
import cloudsync.PhoneInfoSyncAdapterBase;
import app.config.SyncSettings;
import R.E2eeException;
import R.E2eeManager;
import app.richmedia.error.HttpStatusException;
import http.HttpClient;
import sim.SimCardInfo;
import app.media.PermissionUtils;
import support.VoiceSupport;

public class CallLogSyncAdapter extends PhoneInfoSyncAdapterBase {

    /**
     * Contains "CallLogSync", so the ...IfEnabled log calls made with it print only when
     * Log.isLoggable("CallLogSync", VERBOSE) holds.
     */
    private static final String TAG = "CallLogSync:Adapter";

    /**
     * Written by onSyncCanceled and read on the sync thread by checkInterruption2, hence volatile;
     * performSync clears it at the start of each run.
     */
    private volatile boolean syncCanceled = false;

    /**
     * Bind id per SIM slot, index 0 or 1; -1 marks a slot that prepareSlots did not bind, and sync
     * and upgradeSyncKeys skip it.
     */
    private long[] bindIds = new long[2];
    /**
     * A true entry makes checkInterruption2 cancel the sync when it checks that slot.
     */
    private boolean[] simAbsent = new boolean[2];

    public CallLogSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
    }

    /**
     * Every stored state is tagged version 3, which upgradeSyncKeys looks for; returns null on
     * JSONException, and setSyncKey then stores an empty string.
     */
    private static JSONObject buildSyncState(String syncTag, String syncExtraInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("syncTag", syncTag);
            jsonObject.put("syncExtraInfo", syncExtraInfo);
            jsonObject.put("version", 3);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the key manager fails with either exception; push2 then skips fetching
     * thread ids for the batch.
     */
    private KeyEntry getKeyEntry2() {
        KeyEntry keyEntry = null;
        try {
            // getKeyEntry may throw these checked exceptions without declaring them.
            if (false) {
                throw (E2eeException) null;
            }
            if (false) {
                throw (InterruptedException) null;
            }
            keyEntry = E2eeManager.getInstance().getKeyEntry();
        } catch (E2eeException e) {
            CallLogSyncLog.logErrorIfEnabled(TAG, "getKeyEntry(): get key entry failed, errCode: "
                    + e.code + ", msg: " + e.getMessage());
        } catch (InterruptedException e2) {
            CallLogSyncLog.logErrorIfEnabled(TAG, "getKeyEntry(): InterruptedException: " + e2);
        }
        return keyEntry;
    }

    /**
     * Static, so every adapter instance in the process serializes its SyncKeyStore reads and
     * writes on this one object.
     */
    private static final Object syncKeyLock = new Object();

    /**
     * Returns the same "0" that getSyncKey falls back to when nothing is stored.
     */
    public static String getInitialSyncKey(Context context, Account account) {
        return "0";
    }

    /**
     * Looks up the state by the bind id's decimal string. A missing row or empty blob yields "0",
     * and any provider failure becomes IOException. Bytes decode with the platform charset,
     * matching getBytes() in setSyncKey.
     */
    private static String getSyncKey(Context context, Account account, long bindId) throws IOException {
        String syncKey = "0";
        byte[] bytes;
        synchronized(syncKeyLock) {
            try {
                bytes = SyncKeyStore.getSyncState(context, account, String.valueOf(bindId));
                if (bytes != null && bytes.length > 0) {
                    syncKey = new String(bytes);
                }
                CallLogSyncLog.logDebug(TAG, "Get sync key for bindId: " + syncKey + ", " + bindId);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Can't get sync key from CallLogProvider");
            }
        }
        return syncKey;
    }

    /**
     * Re-throws with a prefixed message so the log shows which step failed.
     */
    private static JSONObject parseSyncState(String state) throws JSONException {
        try {
            return new JSONObject(state);
        } catch (JSONException e) {
            throw new JSONException("getSyncStateJSON() failed: " + e.getMessage());
        }
    }

    /**
     * Pulls server pages for one bind id into the local call log until the server reports the last
     * page or repeats the tag. Each pass re-reads the stored state, so the tag saved after one
     * page, or the "0" saved after code 52000, drives the next request.
     */
    private void pull2(long bindId, int slotId) {
        try {
            CallLogSyncLog.logInfo(TAG, String.format("pull(): simSlot=%d begin...", slotId));

            if (!SyncSettings.isSyncEnabled(this.context, "brivator.calllog.sync", bindId, 0)) {
                CallLogSyncLog.logInfo(TAG, String.format("pull(): should not pull from server... simSlot=%d", slotId));
                return;
            }

            long beginTime = System.currentTimeMillis();
            BatchOperation operation = new BatchOperation(this.context.getContentResolver(), "call_log");

            while (true) {
                String syncKey = getSyncKey(this.context, this.account, bindId);
                CallLogSyncLog.logDebug(TAG, "Last sync state: " + syncKey);

                JSONObject syncState = parseSyncState(syncKey);
                String syncTag = syncState.optString("syncTag");
                String syncExtraInfo = syncState.optString("syncExtraInfo");
                // A tag of "0" means a full resync: local resync starts for this bind id and the
                // extra info is sent empty.
                boolean isInitialSync = "0".equals(syncTag);

                if (isInitialSync) {
                    CallLogSyncLog.logInfo(TAG, "resync data from synctag equal 0");
                    CallLogSyncDb.startCallLogResync(this.context, bindId);
                    syncExtraInfo = "";
                }

                String response = fetchPage(bindId, syncTag, syncExtraInfo);

                JSONObject responseJson = new JSONObject(response);
                int respCode = responseJson.getInt("code");

                if (respCode == 0) {
                    JSONObject data = responseJson.getJSONObject("data");
                    List<CallLogEntry> entries = CallLogJsonUtil.parsePullCallLogs(data, bindId);
                    CallLogSyncLog.logDebug(TAG, String.format("pull(): lastSyncTag=%s, count=%d", syncTag, entries.size()));
                    Iterator<CallLogEntry> iterator = entries.iterator();

                    while (true) {
                        if (iterator.hasNext()) {
                            CallLogEntry entry = (CallLogEntry)iterator.next();
                            // Writes queue in one BatchOperation shared by all pages and flush
                            // every 100 entries; fewer than 100 left over carry into the next page
                            // and flush on the final page.
                            CallLogSyncDb.updatePullCallLog2(this.context, entry, slotId, operation);

                            if (operation.size() >= 100) {
                                operation.execute();
                            }
                            continue;
                        }

                        String newSyncTag = data.getString("syncTag");
                        String newExtraInfo = data.getString("syncExtraInfo");
                        boolean lastPage = data.getBoolean("lastPage");
                        // The partial-result marker is written to the contacts provider's
                        // partial_calls path only on the last page and only when the server sent
                        // the flag.
                        if (lastPage && data.has("isInitSyncWithPartialResult")) {
                            boolean isInitSyncWithPartialResult = data.getBoolean("isInitSyncWithPartialResult");
                            ContentValues values = new ContentValues();
                            values.put("partialCallsKey", isInitSyncWithPartialResult);
                            this.context.getContentResolver().update(ContactsContract.AUTHORITY_URI.buildUpon().appendPath("partial_calls").build(), values, null, null);
                        }

                        CallLogSyncLog.logDebug(TAG, String.format("pull(): lastPage=%s, syncTag=%s,", lastPage, newSyncTag));

                        // Stops when the tag did not advance, which prevents re-fetching the same
                        // page forever, or when the server marks the last page.
                        if (syncTag.equals(newSyncTag) || lastPage) {
                            CallLogSyncLog.logInfo(TAG, "Same sync tag or lastPage is " + lastPage + ", so break");
                            setSyncKey(this.context, this.account, bindId, newSyncTag, newExtraInfo);
                            // Long.parseLong throws NumberFormatException for a non-numeric tag;
                            // as an IllegalArgumentException it is counted by performSync as a
                            // parse error.
                            SyncSettings.saveSyncTag(this.context, Long.parseLong(newSyncTag), "brivator.calllog.sync", bindId, 0);
                            if (operation.size() > 0) {
                                operation.execute();
                            }

                            long endTime = System.currentTimeMillis();
                            CallLogSyncLog.logDebug(TAG, String.format("pull(): simSlot=%d, time=%d ms", slotId, endTime - beginTime));
                            return;
                        }

                        // Saves progress and leaves the entry loop, so the cancellation check runs
                        // and the outer loop requests the next page.
                        setSyncKey(this.context, this.account, bindId, newSyncTag, newExtraInfo);
                        break;
                    }
                } else if (respCode == 52000) {
                    CallLogSyncLog.logInfoIfEnabled(TAG, "Server response resync");
                    setSyncKey(this.context, this.account, bindId, "0", "");
                } else {
                    // Any other code aborts the pull with a JSONException carrying the server
                    // description.
                    String desc = "code=" + respCode + ", response=" + responseJson.getString("description");
                    throw new JSONException("getResponseJsonCallLog(): " + desc);
                }

                // Runs after each non-final page and after a reset, so cancellation takes effect
                // between requests.
                checkInterruption2(slotId);
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions pass through undeclared to the handlers in
            // performSync.
            throw rethrow(thrown);
        }
    }

    /**
     * Pushes this bind id's dirty call logs in batches of 20 and applies the server's per-entry
     * results locally. Returns true whenever dirty logs were found, even if a CallLogPushException
     * stopped the push, and pushBySlot2 loops on that value.
     */
    private boolean push2(long bindId, int slotId) {
        long beginTime = System.currentTimeMillis();
        ArrayList<CallLogEntry> callLogs = CallLogSyncDb.queryDirtyCallLogs2(this.context, bindId);
        int numCalls = callLogs.size();

        int numBatches = 0;
        if (numCalls > 0) {
            // Example: 45 calls give 45/20+1 = 3 batches of 20, 20 and 5. 40 calls also give 3,
            // but the third has size 40%20 = 0 and is skipped below.
            numBatches = numCalls / 20 + 1;
        }
        boolean pushAnyCallLogs = numBatches > 0;

        if (pushAnyCallLogs) {
            try {
                BatchOperation operation = new BatchOperation(this.context.getContentResolver(), "call_log");

                for (int i = 0; i < numBatches; i++) {
                    int batchOffset = i * 20;
                    int batchSize = i == numBatches - 1 ? numCalls % 20 : 20;
                    if (batchSize > 0) {
                        CallLogSyncLog.logDebugIfEnabled(TAG, String.format("push(): simSlot=%d, batch=%d", slotId, i + 1));

                        List<CallLogEntry> batch = callLogs.subList(batchOffset, batchOffset + batchSize);
                        // Thread ids are requested per entry only when a key entry is available.
                        if (getKeyEntry2() != null) {
                            fetchThreadIds(batch);
                        }

                        // Posts the encoded batch; the response body is then parsed into the
                        // per-entry push results.
                        String batchBody = buildBatchBody(batch);
                        JSONObject jsonData = CallLogJsonUtil.getResponseData(batchBody);

                        List<CallLogEntry> pushResult = CallLogJsonUtil.parsePushCallLogs(jsonData);
                        Iterator iterator = pushResult.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                CallLogEntry entry = (CallLogEntry)iterator.next();
                                // Queued updates share one BatchOperation across batches, flushed
                                // at 100 and once more after the loop.
                                CallLogSyncDb.updatePushCallLog2(this.context, entry, slotId, operation);
                                if (operation.size() >= 100) {
                                    operation.execute();
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }

                if (operation.size() > 0) {
                    operation.execute();
                }
            } catch (CallLogPushException e) {
                CallLogSyncLog.logError(TAG, "push(): simSlot=" + slotId + ", error=" + e.getMessage());
                CallLogBinder.clearBindId2(this.context, slotId);
            }
        }

        long endTime = System.currentTimeMillis();
        CallLogSyncLog.logDebug(TAG, String.format("push(): simSlot=%d, pushAnyCallLogs=%s, time=%d ms", slotId, pushAnyCallLogs, endTime - beginTime));

        // May throw SyncCanceledException undeclared, which ends the caller's push loop.
        checkInterruption2(slotId);
        return pushAnyCallLogs;
    }

    /**
     * Alternates binding this slot's call logs, or those of absent SIMs, to the bind id with
     * pushing them. It repeats while push2 found dirty logs, for at most 100 rounds. Example: if
     * the third round's query finds no dirty logs, push2 returns false and the loop ends after 3
     * rounds.
     */
    private void pushBySlot2(int slotId, long bindId, boolean isSimAbsent) {
        CallLogSyncLog.logDebug(TAG, String.format("pushBySlot(): slotId=%d, bindId=%d", slotId, bindId));
        int i = 0;

        do {
            i++;
            if (isSimAbsent) {
                CallLogSyncDb.bindAbsentCallLogs2(this.context, slotId, bindId);
            } else {
                CallLogSyncDb.bindCallLogs2(this.context, slotId, bindId);
            }
        } while (push2(bindId, slotId) && i < 100);

    }

    /**
     * Requests one page of at most 50 entries; the bind id fills the %s in bindIdFullUrl.
     */
    private String fetchPage(long bindId, String syncTag, String syncExtraInfo) {
        String url = String.format(CallLogUrls.bindIdFullUrl, bindId);
        Map<String, String> params = new HashMap();
        params.put("syncTag", syncTag);
        params.put("limit", String.valueOf(50));
        params.put("syncExtraInfo", syncExtraInfo);
        return HttpClient.get(url, params);
    }

    /**
     * An empty number returns "" without making a request; fetchThreadIds skips such entries.
     */
    private String requestPhoneThread(String phoneNumber) {
        String response = "";
        if (!TextUtils.isEmpty(phoneNumber)) {
            String url = CallLogUrls.threadIdUrl;
            Map<String, String> params = new HashMap();
            params.put("phoneNumber", phoneNumber);
            response = HttpClient.get(url, params);
        }
        return response;
    }

    /**
     * Stores the state as JSON bytes under the shared lock; any failure from the store surfaces as
     * IOException.
     */
    private static void setSyncKey(Context context, Account account, long bindId, String syncTag, String syncExtraInfo) throws IOException {
        JSONObject json = buildSyncState(syncTag, syncExtraInfo);
        String jsonStr = json == null ? "" : json.toString();
        synchronized(syncKeyLock) {
            try {
                SyncKeyStore.putSyncState(context, account, String.valueOf(bindId), jsonStr.getBytes());
                CallLogSyncLog.logDebug(TAG, "Set sync key for bindId(syncTag, extraSyncInfo, bindId): " + syncTag + ", " + syncExtraInfo + ", " + bindId);
            } catch (Exception e) {
                e.printStackTrace();
                throw new IOException("Can't set sync key in CallLogProvider");
            }
        }
    }

    /**
     * True makes performSync throw HttpStatusException before any slot is prepared.
     */
    private boolean lacksCallLogPermission(Context context) {
        String[] permissions = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
        return PermissionUtils.shouldRequestPermissions(context, permissions);
    }

    /**
     * Walks slots 0 and 1 in order. For each bound slot the pull runs first unless the "provider"
     * extra asks for a local-only sync, then resync is ended and local changes are pushed. A final
     * push handles absent-SIM call logs under one bound slot.
     */
    private void sync(Bundle extras) throws HttpStatusException, SyncCanceledException, JSONException,
            IllegalBlockSizeException, BadPaddingException, E2eeException, InterruptedException {
        CallLogSyncLog.logDebug(TAG, "sync(): begin...");
        boolean localOnly = extras.getBoolean("provider");
        TimingLogger logger = new TimingLogger("CallLogSync", "sync()");
        CallLogSyncDb.queryNumDirtyCallLogs2(this.context);

        for (int slotId = 0; slotId < 2; ++slotId) {
            long bindId = bindIds[slotId];
            if (bindId != -1L) {
                if (!localOnly) {
                    pull2(bindId, slotId);
                    logger.addSplit("pull for slot " + slotId);
                    CallLogSyncDb.endCallLogResync(this.context, bindId);
                    logger.addSplit("endCallLogResync");
                }

                pushBySlot2(slotId, bindId, false);
                logger.addSplit("push for slot " + slotId);
            }
        }

        // Picks the first bound slot for absent-SIM logs, e.g. bindIds {-1, 7} picks slot 1; with
        // neither bound it stays 0, bindIds[0] is -1 and the absent push is skipped.
        int absentSimSlot = 0;

        for (int i = 0; i < 2; ++i) {
            if (bindIds[i] != -1L) {
                absentSimSlot = i;
                break;
            }
        }

        long absentBindId = bindIds[absentSimSlot];
        if (absentBindId != -1L) {
            CallLogSyncLog.logDebug(TAG, String.format("sync(): absentSimSlot=%d, absentBindId=%d", absentSimSlot, absentBindId));
            pushBySlot2(absentSimSlot, absentBindId, true);
            logger.addSplit("push for absent slot " + absentSimSlot);
        }

        // TimingLogger prints only when its tag is loggable at VERBOSE.
        logger.dumpToLog();
        CallLogSyncLog.logDebug(TAG, "sync(): end...");
    }

    /**
     * Resets both slots to -1 and binds a slot only when its phone ticket and ICCID are non-empty
     * and SIM sync is enabled for call logs.
     */
    private void prepareSlots() {
        loadPhoneInfo();
        CallLogSyncDb.initSimBindIds(this.context);

        for (int slotId = 0; slotId < 2; ++slotId) {
            this.bindIds[slotId] = -1L;
            String iccid = SimCardInfo.getIccid(this.context, slotId);
            if (!TextUtils.isEmpty(phoneTickets[slotId]) && !TextUtils.isEmpty(iccid) && SyncSettings.isSimSyncEnabled(this.context, this.account, "call_log", slotId)) {
                this.bindIds[slotId] = CallLogBinder.getBindId(this.context, phoneTickets[slotId], this.account, this.credentials, this.syncResult, iccid, slotId);
            }
        }

    }

    /**
     * Sets a server thread id on each non-null entry with a number. An empty response or a non-zero code throws
     * IOException, which aborts the whole push.
     */
    private void fetchThreadIds(List<CallLogEntry> batch) {
        try {
            for (CallLogEntry entry : batch) {
                if (entry == null || TextUtils.isEmpty(entry.getNumber())) {
                    continue;
                }
                String response = requestPhoneThread(entry.getNumber());
                if (TextUtils.isEmpty(response)) {
                    throw new IOException("requestServerThreadIds(): response is not exist");
                }

                JSONObject jsonObject = new JSONObject(response);
                int respCode = jsonObject.getInt("code");
                if (respCode != 0) {
                    String desc = String.format("requestServerThreadIds(): code=%d, response=%s", respCode, jsonObject.getString("description"));
                    throw new IOException(desc);
                }

                String threadId = jsonObject.getJSONObject("data").optString("threadId");
                // Long.valueOf throws NumberFormatException when threadId is absent or not a
                // number.
                entry.setThreadId(Long.valueOf(threadId));
            }
        } catch (Throwable thrown) {
            // Passes IOException and JSONException on undeclared, so they abort the push and reach
            // performSync.
            throw rethrow(thrown);
        }
    }

    /**
     * Checks each bound slot's stored state by substring, so a state lacking "version" or
     * "syncExtraInfo", such as the default "0", is upgraded. Always returns true.
     */
    private boolean upgradeSyncKeys() throws IOException {
        CallLogSyncLog.logDebug(TAG, "upgradeAPI");

        for (int i = 0; i < 2; i++) {
            long bindId = bindIds[i];
            if (bindId != -1L) {
                String syncState = getSyncKey(this.context, this.account, bindId);
                boolean needUpgrade = !syncState.contains("version") || !syncState.contains("syncExtraInfo");
                if (needUpgrade) {
                    CallLogSyncLog.logInfo(TAG, "upgradeToVersion3 for slot " + i + ", bindId: " + bindId);
                    upgradeToVersion32(syncState, bindId);
                }
            }
        }

        return true;
    }

    /**
     * Sends the whole old state string as syncTag. Code 0 stores that same string as the tag, with
     * the returned extra info. Code 52000 resets to "0", and other codes log and throw.
     */
    private void upgradeToVersion32(String syncTag, long bindId) throws IOException {
        String url = CallLogUrls.upgradeUrl;
        Map<String, String> params = new HashMap();
        params.put("syncTag", syncTag);
        String response = HttpClient.get(url, params);

        try {
            JSONObject jsonObject = new JSONObject(response);
            int respCode = jsonObject.getInt("code");

            if (respCode != 0) {
                if (respCode == 52000) {
                    setSyncKey(this.context, this.account, bindId, "0", "");
                } else {
                    CallLogSyncLog.logError(TAG, "upgradeToVersion3 failed: code=" + respCode + ", response=" + jsonObject.getString("description"));
                    throw new JSONException("upgradeToVersion3(): code=" + respCode + ", response=" + jsonObject.getString("description"));
                }
            } else {
                JSONObject data = jsonObject.getJSONObject("data");
                String extraInfo = data.optString("syncExtraInfo");
                setSyncKey(this.context, this.account, bindId, syncTag, extraInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the encoded batch and returns the server's response body.
     */
    private String buildBatchBody(List<CallLogEntry> batch) {
        String url = CallLogUrls.fullBatchUrl;
        Map params = new HashMap();

        params.put("batchContent", CallLogJsonUtil.encodeCallLogs2(this.account, batch));
        return HttpClient.post(url, params);
    }

    /**
     * Throws SyncCanceledException, undeclared through rethrow, when the sync was canceled, the
     * thread is interrupted or the slot's SIM is marked absent.
     */
    public void checkInterruption2(int slotId) {
        try {
            if (this.syncCanceled || Thread.currentThread().isInterrupted() || this.simAbsent[slotId]) {
                CallLogSyncLog.logWarnIfEnabled(TAG, String.format("checkInterruption(): mSyncCanceled=%s, interrupted=%s, isSimAbsent=%s",
                                this.syncCanceled, Thread.currentThread().isInterrupted(), this.simAbsent[slotId]));
                throw new SyncCanceledException("Sync will be canceled!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Only sets the flag; the running sync stops at its next checkInterruption2.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        CallLogSyncLog.logWarnIfEnabled(TAG, "onSyncCanceled()");
        this.syncCanceled = true;
    }

    /**
     * Returns quietly without voice support or without an account, and throws HttpStatusException
     * when permissions are missing. Otherwise it runs the steps in order and maps each failure to
     * syncResult stats.
     */
    @Override
    protected void performSync(Bundle extras) throws HttpStatusException {
        CallLogSyncLog.logInfo(TAG, "onPerformBrivaTorSync() begin...");
        if (!VoiceSupport.isVoiceSupported(this.context)) {
            CallLogSyncLog.logWarnIfEnabled(TAG, "End!!! not support voice");
        } else if (lacksCallLogPermission(this.context)) {
            CallLogSyncLog.logWarnIfEnabled(TAG, "No permission! Sync stops!");
            throw new HttpStatusException(-10001, 1002);
        } else if (this.account == null) {
            CallLogSyncLog.logWarnIfEnabled(TAG, "Account should not be null!");
        } else {
            try {
                // Cleared for each run so a cancel from an earlier run does not stop this one.
                syncCanceled = false;
                prepareSlots();
                upgradeSyncKeys();
                sync(extras);
                // Reached only if every earlier step finished without throwing.
                CallLogSyncDb.clearUnsyncedDeletedCallLogs2(this.context);
            } catch (HttpStatusException e) {
                CallLogSyncLog.logError(TAG, "BrivaTorServerException: " + e.toString());
                // Only server status errors propagate to the caller; all other listed failures are
                // logged here.
                throw e;
            } catch (SyncCanceledException e2) {
                e2.printStackTrace();
                CallLogSyncLog.logError(TAG, "Sync is canceled!");
            } catch (IOException e3) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "IOException", e3);
                this.syncResult.stats.numIoExceptions++;
            } catch (ParseException e4) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "ParseException", e4);
                this.syncResult.stats.numParseExceptions++;
            } catch (JSONException e5) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "JSONException", e5);
                this.syncResult.stats.numParseExceptions++;
            } catch (IllegalArgumentException e6) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "IllegalArgumentException", e6);
                this.syncResult.stats.numParseExceptions++;
            } catch (IllegalBlockSizeException e7) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "IllegalBlockSizeException", e7);
                this.syncResult.stats.numIoExceptions++;
            } catch (BadPaddingException e8) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "BadPaddingException", e8);
                this.syncResult.stats.numIoExceptions++;
            } catch (E2eeException e9) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "E2EEException: errCode=" + e9.code, e9);
                this.syncResult.stats.numIoExceptions++;
            } catch (InterruptedException e10) {
                CallLogSyncLog.logErrorWithThrowable(TAG, "InterruptedException", e10);
                this.syncResult.stats.numIoExceptions++;
            } catch (Exception e11) {
                e11.printStackTrace();
            } finally {
                // Runs on every path out of the try, including the rethrow of HttpStatusException.
                E2eeManager.getInstance().release();
            }

            // Skipped when HttpStatusException propagates.
            CallLogSyncLog.logInfo(TAG, "onPerformBrivaTorSync() end...");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers write throw rethrow(x) so the compiler sees that path end; the method itself
        // always throws the original throwable.
        throw (T) thrown;
    }

    /**
     * Thrown by checkInterruption2. performSync catches and logs it without counting it
     * in the sync stats.
     */
    private class SyncCanceledException extends Exception {
        public SyncCanceledException(String msg) {
            super(msg);
        }
    }
}
