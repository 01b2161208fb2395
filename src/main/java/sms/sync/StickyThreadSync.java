/*
 * Syncs pinned ("sticky") SMS threads between the local mms-sms threads table and a server, in
 * both directions. For upload, uploadDirtyThreads moves dirty rows to the syncing state and works
 * through them in pages of at most ten: buildUploadJson and buildUploadEntry turn rows into
 * request objects, and handleUploadResponse writes the server's answers back and marks the rows
 * synced or failed. For download, syncStickyThreads requests changes after a stored sync tag, and
 * applyDownloadJson turns each returned entry into a batched insert or unpin. The tagList that
 * upload fills in is sent with every download request, so uploadDirtyThreads must run before
 * syncStickyThreads on the same instance.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import app.account.Credentials;
import app.config.SyncSettings;

import miui.cloud.provider.ExtraTelephony;
import miui.cloud.provider.MiuiSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickyThreadSync {

    /**
     * Column order matters: the cursor readers below use index 0 for the thread id, 1 for source,
     * 2 for marker and 3 for stick time.
     */
    private static final String[] THREAD_PROJECTION = { //MMS-SMS.Threads
            "_id", ExtraTelephony.Threads.get_SOURCE(), ExtraTelephony.Threads.get_MARKER(),
            ExtraTelephony.Threads.get_STICK_TIME()};

    /**
     * Comma-separated marker tags the server returned during upload; it is created fresh by
     * uploadDirtyThreads and read by syncStickyThreads.
     */
    private StringBuilder tagList;
    private final Context context;
    private final ContentResolver resolver;
    private final Account account;
    private final Credentials syncConfig;
    private final SyncResult syncResult;
    /**
     * Source ids seen in download entries for the life of this instance; a repeat is only logged
     * and is still applied.
     */
    private final HashSet seenSourceIds = new HashSet();

    public StickyThreadSync(Context context, ContentResolver resolver, Account account,
            Credentials syncConfig, SyncResult syncResult) {
        this.context = context;
        this.resolver = resolver;
        this.account = account;
        this.syncConfig = syncConfig;
        this.syncResult = syncResult;
    }

    /**
     * Splits a comma-separated recipient string and drops empty pieces, so "123,,456" gives [123,
     * 456]; null or empty input gives an empty list.
     */
    private List splitRecipients(String str) {
        List recipients = new ArrayList<String>();
        if (TextUtils.isEmpty(str)) {
            return recipients;
        }
        String[] recipList = str.split(",");
        for (int i = 0; i < recipList.length; ++i) {
            if (!TextUtils.isEmpty((recipList[i]))) {
                recipients.add(recipList[i]);
            }
        }
        return recipients;
    }

    /**
     * A row with no source and a stick time of 0 has nothing to send, so buildUploadJson marks it
     * synced instead of uploading it.
     */
    private boolean hasThreadData(Cursor c) {
        String source = c.getString(1);
        long stickTime = c.getLong(3);
        return !TextUtils.isEmpty(source) || stickTime != 0;
    }

    /**
     * Returns false only on interruption or a request failure; a disabled sync, an empty response,
     * or an unusable response all still return true.
     */
    public boolean syncStickyThreads() {
        if (!SyncSettings.isSyncEnabled(context, "brivator.stkthrd.sync")) {
            return true;
        }
        String tag = Settings.System.getString(resolver, MiuiSettings.System.get_MMS_THREAD_MARKER());
        // The starting prevTag differs from any tag taken from settings or the "0" default, so the
        // loop below runs at least once.
        String prevTag = "-1";
        if (tag == null) {
            tag = "0";
        }
        String nextTag;
        // Keep downloading until the server's sync tag stops changing
        for (; !TextUtils.equals(tag, prevTag); prevTag = tag, tag = nextTag) {
            // Checked before each request so that a cancelled sync stops between pages and leaves
            // the last stored tag in place.
            if (Thread.currentThread().isInterrupted()) {
                TaggedLog.warn("Sync interrupted!");
                return false;
            }
            String response = null;
            try {
                // The tags gathered by the upload pass go along with the current sync tag.
                response = MmsSmsUtils.buildDefaultSyncRequest(context,
                        TelephonyUris.AUTHORITY + "/mic/sms/v3/user/stickythread", syncConfig,
                        account, tag, tagList.toString(), null);
            } catch (IOException e) {
                TaggedLog.logException(e);
                syncResult.stats.numIoExceptions++;
                return false;
            } catch (IllegalBlockSizeException e2) {
                TaggedLog.logException(e2);
                syncResult.stats.numParseExceptions++;
                return false;
            } catch (BadPaddingException e3) {
                TaggedLog.logException(e3);
                syncResult.stats.numParseExceptions++;
                return false;
            }
            // Keeping nextTag equal to tag ends the loop after this pass.
            if (TextUtils.isEmpty(response)) {
                TaggedLog.warn("No response from server. Bail.");
                nextTag = tag;
            } else {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // A failed or error apply also keeps the old tag, so the same page is not
                    // skipped and the loop stops.
                    if (!applyDownloadJson(responseJson)) {
                        nextTag = tag;
                    } else {
                        // The new tag is saved to settings straight after each page is applied, so
                        // a later interruption resumes from here.
                        nextTag = responseJson.getJSONObject("data").getString("syncTag");
                        Settings.System.putString(resolver,
                                MiuiSettings.System.get_MMS_THREAD_MARKER(), nextTag);
                    }
                } catch (JSONException e5) {
                    TaggedLog.logException(e5);
                    syncResult.stats.numParseExceptions++;
                    nextTag = tag;
                }
            }
        }
        // Also records the last tag as a number for SyncSettings; a tag that is not numeric is
        // only logged.
        try {
            SyncSettings.saveSyncTag(context, Long.parseLong(tag), "brivator.stkthrd.sync");
        } catch (NumberFormatException e) {
            TaggedLog.logException(e);
        }
        return true;
    }

    /**
     * Fills dirtyThreadList with the ids of rows placed in the returned array, in the same order,
     * because handleUploadResponse matches server answers to rows by position. Returns null if the
     * status batch cannot be applied.
     */
    public JSONArray buildUploadJson(Cursor cursor, ArrayList<Long> dirtyThreadList) {
        cursor.moveToPosition(-1);
        JSONArray jsonArray = new JSONArray();
        dirtyThreadList.clear();
        ArrayList operations = new ArrayList();
        int nHandle = 0;
        // The count check comes after moveToNext, so the cursor still advances; nHandle counts
        // only entries that were built.
        while (cursor.moveToNext() && nHandle < 10) {
            long id = cursor.getLong(0);
            if (hasThreadData(cursor)) {
                JSONObject jsonObj = buildUploadEntry(cursor);
                // A row whose entry could not be built is set to the error state so that it drops
                // out of the syncing query and does not loop.
                if (jsonObj == null) {
                    TaggedLog.error("Invalid thread " + id + ". Mark as error.");
                    // Each status update is limited to rows still in the syncing state, so a row
                    // whose state changed since the query is left alone.
                    operations.add(ContentProviderOperation
                            .newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                            .withValue(ExtraTelephony.Threads.get_SYNC_STATE(),
                                    ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR())
                            .withSelection(
                                    "sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
                                    + " AND " + "_id=" + id, null).build());
                } else {
                    dirtyThreadList.add(Long.valueOf(id));
                    jsonArray.put(jsonObj);
                    nHandle++;
                }
            } else {
                // Rows with no thread data are marked synced without any request.
                operations.add(ContentProviderOperation.newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                        .withValue(ExtraTelephony.Threads.get_SYNC_STATE(),
                                ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCED())
                        .withSelection(
                                "sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
                                + " AND " + "_id=" + id, null).build());
            }
        }
        try {
            // Status updates are applied even when the array is empty, which is what lets
            // uploadDirtyThreads move past a page that has no uploadable rows.
            resolver.applyBatch("mms-sms", operations);
            return jsonArray;
        } catch (RemoteException e) {
            TaggedLog.logException(e);
            return null;
        } catch (OperationApplicationException e2) {
            TaggedLog.logException(e2);
            return null;
        }
    }

    /**
     * Maps a server entry to thread columns: id to source, tag to marker, date to stick time, and
     * the state to synced. Returns null if id or tag is missing.
     */
    public ContentValues parseEntryValues(JSONObject entry) {
        ContentValues cv = new ContentValues();
        try {
            String id = entry.getString("id");
            String tag = entry.getString("tag");
            long stickTime = MmsSmsUtils.optLongField(entry, "date");
            cv.put(ExtraTelephony.Threads.get_SOURCE(), id);
            cv.put(ExtraTelephony.Threads.get_MARKER(), tag);
            cv.put(ExtraTelephony.Threads.get_STICK_TIME(), Long.valueOf(stickTime));
            cv.put(ExtraTelephony.Threads.get_SYNC_STATE(),
                    ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCED());
            return cv;
        } catch (JSONException e) {
            TaggedLog.logException(e);
            return null;
        }
    }

    /**
     * Builds one batch request of the form {"path": ..., "params": {...}}. Returns null after
     * counting a parse or I/O error.
     */
    public JSONObject buildUploadEntry(Cursor c) {
        long id = c.getLong(0);
        long stickTime = c.getLong(3);
        String source = c.getString(1);
        long tag = c.getLong(2);
        JSONObject subData = new JSONObject();
        String path;
        try {
            // Unpinned but known to the server: for example source "s1" with stick time 0 gives
            // path ".../stickythread/s1/delete" and empty params.
            if (stickTime == 0 && !TextUtils.isEmpty(source)) {
                path = String.format("/mic/sms/v3/user/stickythread/%s/delete", new Object[] {
                    source
                });
            } else {
                JSONObject entry = new JSONObject();
                // A thread with no server source is sent without id and tag, so only its
                // recipients and date describe it.
                if (source != null) {
                    entry.put("id", source);
                    entry.put("tag", tag);
                }
                entry.put("recipients",
                        MmsSmsUtils.getThreadAddresses(resolver, id, syncResult));
                entry.put("date", stickTime);
                subData.put("entry", entry);
                path = "/mic/sms/v3/user/stickythread";
            }
            JSONObject request = new JSONObject();
            request.put("path", path);
            request.put("params", subData);
            return request;
        } catch (JSONException e) {
            TaggedLog.logException(e);
            syncResult.stats.numParseExceptions++;
            return null;
        } catch (IOException e2) {
            TaggedLog.logException(e2);
            syncResult.stats.numIoExceptions++;
            return null;
        }
    }

    /**
     * requestList must list the uploaded thread ids in the order they were sent, since the i-th
     * entry of data.list is applied to requestList.get(i). Returns false on a top-level error, a
     * parse failure, or a batch failure.
     */
    public boolean handleUploadResponse(JSONObject response, ArrayList<Long> requestList) {
        try {
            String result = response.optString("result");
            response.optInt("code");
            response.optString("description");
            if (result.equals("ok")) {
                JSONArray entries = response.getJSONObject("data").getJSONArray("list");
                ArrayList operations = new ArrayList();
                for (int i = 0; i < entries.length(); i++) {
                    // Lookup by index assumes the server list is no longer than the request list.
                    long syncId = requestList.get(i).longValue();
                    JSONObject entryObj = entries.getJSONObject(i);
                    String entryResult = entryObj.optString("result");
                    int errCode = entryObj.optInt("code");
                    entryObj.optString("description");
                    if (entryResult.equals("ok")) {
                        // An ok entry with data.entry is an upsert: the thread takes on the
                        // server's source, marker and stick time, and its tag goes into tagList.
                        if (entryObj.getJSONObject("data").has("entry")) {
                            JSONObject entry = entryObj.getJSONObject("data").getJSONObject("entry");
                            ContentValues cv = parseEntryValues(entry);
                            if (cv != null) {
                                long tag = MmsSmsUtils.getLongField(entry, "tag");
                                this.tagList.append(tag).append(',');
                                ContentProviderOperation op = ContentProviderOperation
                                        .newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                                        .withValues(cv)
                                        .withSelection("sync_state="
                                                + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
                                                + " AND " + "_id=" + syncId, null)
                                        .build();
                                operations.add(op);
                            }
                            this.syncResult.stats.numUpdates++;
                        } else {
                            // An ok entry without data.entry confirms a delete: the tag comes from
                            // data itself and the thread is unpinned with stick time 0.
                            long tag2 = MmsSmsUtils.getLongField(
                                    entryObj.getJSONObject("data"), "tag");
                            this.tagList.append(tag2).append(',');
                            ContentProviderOperation op2 = ContentProviderOperation
                                    .newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                                    .withSelection("sync_state="
                                            + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
                                            + " AND " + "_id=" + syncId, null)
                                    .withValue(ExtraTelephony.Threads.get_STICK_TIME(), "0")
                                    .withValue(ExtraTelephony.Threads.get_SYNC_STATE(),
                                            ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCED())
                                    .build();
                            operations.add(op2);
                            this.syncResult.stats.numDeletes++;
                        }
                    } else if (entryResult.equals("error")) {
                        this.syncResult.stats.numSkippedEntries++;
                        // Only these two codes move the row to the error state; other error codes
                        // leave it syncing, so the next query in uploadDirtyThreads picks it up
                        // again.
                        if (errCode == 10008 || errCode == 20014) {
                            TaggedLog.warn("Parameter error. Setting error flag.");
                            ContentValues cv2 = new ContentValues();
                            cv2.put(ExtraTelephony.Threads.get_SYNC_STATE(),
                                    ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
                            ContentProviderOperation op3 = ContentProviderOperation
                                    .newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                                    .withValues(cv2)
                                    .withSelection("sync_state="
                                            + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
                                            + " AND " + "_id=" + syncId, null)
                                    .build();
                            operations.add(op3);
                        }
                    }
                }
                // All row updates for one response go in a single batch after the loop.
                this.resolver.applyBatch("mms-sms", operations);
                return true;
            } else if (result.equals("error")) {
                // Any result other than "ok" or "error" is treated as success with nothing
                // applied.
                TaggedLog.warn(response.optString("reason"));
                return false;
            } else {
                return true;
            }
        } catch (JSONException e) {
            TaggedLog.logException(e);
            this.syncResult.stats.numParseExceptions++;
            return false;
        } catch (RemoteException localRemoteException) {
            TaggedLog.logException(localRemoteException);
            return false;
        } catch (OperationApplicationException localOperationApplicationException) {
            TaggedLog.logException(localOperationApplicationException);
            return false;
        }
    }

    /**
     * Applies one download page. Changes are batched and flushed every ten operations and once
     * more at the end, so a failure part way through leaves the earlier batches already applied.
     */
    public boolean applyDownloadJson(JSONObject response) {
        try {
            String result = response.optString("result");
            response.optInt("code");
            response.optString("description");
            if (result.equals("ok")) {
                JSONArray entries = response.getJSONObject("data").getJSONArray("entries");
                ArrayList operations = new ArrayList();
                ContentValues deleteValues = new ContentValues(1);
                deleteValues.put(ExtraTelephony.Threads.get_STICK_TIME(), Integer.valueOf(0));
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    // Any status other than "normal", including a missing one, is treated as a
                    // delete.
                    boolean delete = !"normal".equals(entry.optString("status"));
                    String source = entry.optString("id");
                    if (this.seenSourceIds.contains(source)) {
                        TaggedLog.error("duplicated source id " + source);
                    } else {
                        this.seenSourceIds.add(source);
                    }
                    if (delete) {
                        // A delete unpins every local thread with that source by setting its stick
                        // time to 0; it removes no rows.
                        if (!TextUtils.isEmpty(source)) {
                            ContentProviderOperation op = ContentProviderOperation
                                    .newUpdate(TelephonyUris.THREADS_SIMPLE_URI)
                                    .withSelection("source=?", new String[] {
                                            source
                                    })
                                    .withValues(deleteValues)
                                    .build();
                            operations.add(op);
                        } else {
                            TaggedLog.warn("parseDownloadJson: Downloaded an deleted entry with source==null");
                        }
                    } else {
                        // A normal entry inserts through the full-insert URI, with one "recipient"
                        // query parameter for each address; for example "123,456" gives
                        // recipient=123&recipient=456.
                        Uri.Builder threadUriBuilder = TelephonyUris.THREADS_FULL_INSERT_URI.buildUpon();
                        Iterator recipientIter = splitRecipients(entry.getString("recipients")).iterator();
                        while (recipientIter.hasNext()) {
                            threadUriBuilder.appendQueryParameter("recipient", (String) recipientIter.next());
                        }
                        Uri uri = threadUriBuilder.build();
                        ContentValues entryValues = parseEntryValues(entry);
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(
                                entryValues).build());
                    }
                    // Flushing at ten keeps each batch small on long pages.
                    if (operations.size() >= 10) {
                        flushOperations(operations);
                    }
                }
                // Flushes whatever is left, which may be an empty list.
                flushOperations(operations);
                return true;
            } else if (result.equals("error")) {
                TaggedLog.warn(response.optString("reason"));
                return false;
            } else {
                return true;
            }
        } catch (JSONException e) {
            TaggedLog.logException(e);
            this.syncResult.stats.numParseExceptions++;
            return false;
        } catch (RemoteException e2) {
            TaggedLog.logException(e2);
            return false;
        } catch (OperationApplicationException e3) {
            TaggedLog.logException(e3);
            return false;
        }
    }

    /**
     * Runs until no syncing rows remain (true), or until interruption, a query failure, a failed
     * upload, or an unusable response (false).
     */
    public boolean uploadDirtyThreads() {
        ContentValues cv = new ContentValues(1);
        cv.put(ExtraTelephony.Threads.get_SYNC_STATE(),
                ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING());
        // All dirty rows move to syncing in one step; later pages then select only syncing rows,
        // and each pass marks them synced or error.
        this.resolver.update(TelephonyUris.THREADS_SIMPLE_URI, cv,
                ExtraTelephony.Threads.get_SYNC_STATE() + "="
                + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY(), null);
        // A fresh tag list for this run, which syncStickyThreads later reads.
        this.tagList = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            ArrayList requestList = new ArrayList();
            // At most ten syncing threads, newest first, are fetched per pass, which matches the
            // ten-entry cap in buildUploadJson.
            Cursor c = this.resolver.query(TelephonyUris.THREADS_SIMPLE_URI, THREAD_PROJECTION,
                    ExtraTelephony.Threads.get_SYNC_STATE() + "="
                    + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING(), null,
                    "date DESC LIMIT 10");
            if (c == null) {
                TaggedLog.error("Failed to access dirty threads info in database");
                this.syncResult.stats.numIoExceptions++;
                return false;
            }
            String uploadData;
            try {
                // Nothing left to upload ends the run successfully.
                if (c.getCount() == 0) {
                    if (this.tagList.length() > 0) {
                        // Drops the trailing comma, so "5,7," becomes "5,7".
                        this.tagList.setLength(this.tagList.length() - 1);
                    }
                    return true;
                }
                JSONArray uploadArray = buildUploadJson(c, requestList);
                uploadData = uploadArray == null ? null : uploadArray.toString();
            } finally {
                c.close();
            }
            if (uploadData == null) {
                TaggedLog.error("null data string");
                return false;
            } else if (uploadData.equals("[]")) {
                // Every row in this page was only status-marked, so the loop queries again without
                // a network call.
                TaggedLog.verbose("No uploadable items.");
                continue;
            }
            // All entries of the page go to the server in one request.
            String response = MmsSmsUtils.uploadDirtyMessages(this.account, this.syncConfig,
                    this.syncResult, uploadData);
            if (TextUtils.isEmpty(response)) {
                TaggedLog.warn("No response from server. Bail.");
                return false;
            }
            JSONObject responseJson;
            try {
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
                TaggedLog.logException(e);
                this.syncResult.stats.numParseExceptions++;
                return false;
            }
            // A failed response handling stops the run; rows not yet updated stay in the syncing
            // state.
            if (!handleUploadResponse(responseJson, requestList)) {
                return false;
            }
        }
        TaggedLog.warn("Sync interrupted!");
        return false;
    }

    /**
     * Applies the queued operations as one batch, adds the results to syncResult, then empties the
     * list so the caller can reuse it. A batch failure throws before the clear.
     */
    public void flushOperations(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException, RemoteException {
        ContentProviderResult[] results = this.resolver.applyBatch(
                "mms-sms", operations);
        MmsSmsUtils.countOperationResults(results, this.syncResult);
        operations.clear();
    }
}
