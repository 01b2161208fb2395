/*
 * Synchronizes the private-address rows of the "mms-sms" provider with a server in both
 * directions. upload() moves dirty rows to the syncing state and sends up to 10 at a time, built
 * by readDirtyEntries and toJsonEntry; applyUploadResponse then matches each server item to a row
 * id by position and writes the outcome back. sync() repeatedly downloads changes after a stored
 * marker, and applyDownloadResponse inserts or deletes rows in batches. idBuffer is created in
 * upload() and read by sync(), so upload() must run first on an instance; its comma-separated tags
 * go out with every download request.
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
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.provider.ExtraTelephony.MmsSms;
import miui.cloud.provider.ExtraTelephony.PrivateAddresses;
import miui.cloud.provider.MiuiSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.config.SyncSettings;

public class PrivateAddressSync {
    /**
     * Column order is fixed: 0 _id, 1 source, 2 marker, 3 deleted, 4 address; readDirtyEntries and
     * toJsonEntry read columns by these positions, so reordering this array breaks both.
     */
    private static final String[] projection = new String[] {"_id", PrivateAddresses.get_SOURCE(),
            PrivateAddresses.get_MARKER(), PrivateAddresses.get_DELETED(),
            PrivateAddresses.get_ADDRESS() };

    /**
     * Holds the tag of each entry the server accepted during upload, each followed by a comma;
     * upload() trims the last comma when it finishes, and sync() sends the text with every
     * download request.
     */
    private StringBuilder idBuffer;

    /**
     * Lives as long as the instance, so repeats are caught across download pages; a repeated
     * source id is only logged and its record is still applied.
     */
    private final HashSet seenSourceIds = new HashSet();

    private final Context context;

    private final ContentResolver resolver;

    private final Account account;

    private final Credentials syncConfig;

    private final SyncResult syncResult;

    public PrivateAddressSync(Context context, ContentResolver resolver, Account account, Credentials syncConfig, SyncResult syncResult) {
        this.context = context;
        this.resolver = resolver;
        this.account = account;
        this.syncConfig = syncConfig;
        this.syncResult = syncResult;
    }

    /**
     * Returns true when this sync type is disabled or when the download loop ends; returns false
     * only on interruption or a failed request.
     */
    public boolean sync() {
        if (!SyncSettings.isSyncEnabled(context, "brivator.priaddr.sync")) {
            return true;
        }

        // A missing stored marker is sent as "0".
        String marker = Settings.System.getString(resolver, MiuiSettings.System.get_MMS_PRIVATE_ADDRESS_MARKER());
        if (marker == null) {
            marker = "0";
        }

        // Keep downloading until the server's sync tag stops changing.
        String lastMarker = "-1";
        // lastMarker starts at "-1", so the first pass always runs. The loop ends when a pass
        // leaves marker unchanged, for example marker "0", server syncTag "57", then a request
        // with "57" that returns "57" again. An empty, unparsable or rejected response also leaves
        // marker unchanged and ends the loop.
        while (!TextUtils.equals(marker, lastMarker)) {
            if (Thread.currentThread().isInterrupted()) {
                TaggedLog.warn("Sync interrupted!");
                return false;
            }
            String response;
            try {
                StringBuilder url = new StringBuilder(TelephonyUris.AUTHORITY);
                url.append("/mic/sms/v3/user/priaddr");

                response = MmsSmsUtils.buildDefaultSyncRequest(
                        context,
                        url.toString(),
                        syncConfig, account, marker,
                        this.idBuffer.toString(), null);
            } catch (IOException e) {
                TaggedLog.logException(e);
                syncResult.stats.numIoExceptions++;
                return false;
            } catch (IllegalBlockSizeException e) {
                TaggedLog.logException(e);
                syncResult.stats.numParseExceptions++;
                return false;
            } catch (BadPaddingException e) {
                TaggedLog.logException(e);
                syncResult.stats.numParseExceptions++;
                return false;
            }
            // Recorded before the response is parsed, so any response that does not advance the
            // marker stops the loop instead of repeating the same request.
            lastMarker = marker;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject root = new JSONObject(response);
                    // marker only advances when applyDownloadResponse returns true; a response
                    // with a result other than "ok" and no "data" object throws here and is
                    // counted as a parse error.
                    if (applyDownloadResponse(root)) {
                        JSONObject data = root.getJSONObject("data");
                        marker = data.getString("syncTag");
                        // Stored after each applied page, so a later sync starts from the last
                        // page that was written.
                        Settings.System.putString(resolver, MiuiSettings.System.get_MMS_PRIVATE_ADDRESS_MARKER(), marker);
                    }
                } catch (JSONException e) {
                    TaggedLog.logException(e);
                    syncResult.stats.numParseExceptions++;
                }
            } else {
                TaggedLog.warn("No response from server. Bail.");
            }

        }

        try {
            // The final marker is also saved as a number; a non-numeric marker is only logged and
            // the method still returns true.
            long markerId = Long.parseLong(marker);
            SyncSettings.saveSyncTag(this.context, markerId, "brivator.priaddr.sync");
        } catch (NumberFormatException e) {
            TaggedLog.logException(e);
        }
        return true;
    }

    /**
     * Clears updateIds and fills it with the row id of each entry it adds, so index i in the
     * returned array and in updateIds refer to the same row. Rows that cannot be uploaded are
     * deleted or marked as errors in one batch; if that batch fails the method returns null and
     * the built entries are dropped.
     */
    public JSONArray readDirtyEntries(Cursor cursor, ArrayList updateIds) {
        // Rewinds the cursor so moveToNext starts at the first row whatever position the caller
        // left it in.
        cursor.moveToPosition(-1);

        JSONArray jsonArray = new JSONArray();
        updateIds.clear();
        ArrayList invalidOps = new ArrayList();

        int count = 0;
        // count only counts accepted entries; skipped rows do not reach the limit of 10, though
        // upload() queries at most 10 rows anyway.
        while (cursor.moveToNext() && count < 10) {
            long id = cursor.getLong(0);

            // A deleted row that never reached the server is only removed locally.
            if (cursor.getInt(3) > 0 && TextUtils.isEmpty(cursor.getString(1))) {
                // Each operation here also requires the syncing state, so it does nothing to a row
                // that has since left that state.
                invalidOps.add(ContentProviderOperation.newDelete(TelephonyUris.PRIVATE_ADDRESSES_URI)
                        .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                        .build());
                continue;
            }

            JSONObject jsonObject = toJsonEntry(cursor);
            if (jsonObject != null) {
                updateIds.add(Long.valueOf(id));
                jsonArray.put(jsonObject);
                count++;
            } else {
                TaggedLog.error("Invalid private address " + id + ". Mark as error.");

                ContentProviderOperation op = ContentProviderOperation.newUpdate(TelephonyUris.PRIVATE_ADDRESSES_URI)
                        .withValue(PrivateAddresses.get_SYNC_STATE(), Integer.valueOf(MmsSms.get_SYNC_STATE_ERROR()))
                        .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                        .build();
                invalidOps.add(op);
            }
        }

        try {
            // Applied even when the list is empty.
            this.resolver.applyBatch("mms-sms", invalidOps);
        } catch (RemoteException e) {
            TaggedLog.logException(e);
            return null;
        } catch (OperationApplicationException e) {
            TaggedLog.logException(e);
            return null;
        }

        return jsonArray;
    }

    /**
     * Maps server fields id to source, tag to marker and recipients to address, and marks the row
     * as synced; returns null when any of the three fields is missing.
     */
    public ContentValues toContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            String source = json.getString("id");
            String marker = json.getString("tag");
            String address = json.getString("recipients");

            values.put(PrivateAddresses.get_SOURCE(), source);
            values.put(PrivateAddresses.get_MARKER(), marker);
            values.put(PrivateAddresses.get_ADDRESS(), address);
            values.put(PrivateAddresses.get_SYNC_STATE(), Integer.valueOf(MmsSms.get_SYNC_STATE_SYNCED()));
            return values;
        } catch (JSONException e) {
            TaggedLog.logException(e);
        }
        return null;
    }

    /**
     * Builds one request item of the form {path, params}. A deleted row with a source, such as
     * "abc", becomes path "/mic/sms/v3/user/priaddr/abc/delete" with empty params; any other row
     * becomes an upsert whose entry carries "id" only when source is not null. Returns null only
     * on a JSON error, which is counted as a parse error.
     */
    public JSONObject toJsonEntry(Cursor cursor) {
        boolean deleted = cursor.getInt(3) > 0;
        String source = cursor.getString(1);

        String path;
        JSONObject params = new JSONObject();
        try {
            if (deleted && !TextUtils.isEmpty(source)) {
                path = String.format("/mic/sms/v3/user/priaddr/%s/delete", new Object[] { source });
            } else {
                long marker = cursor.getLong(2);
                String address = cursor.getString(4);

                JSONObject entry = new JSONObject();
                if (source != null) {
                    entry.put("id", source);
                }
                entry.put("tag", marker);
                entry.put("recipients", address);
                entry.put("date", 0);

                path = "/mic/sms/v3/user/priaddr";
                params.put("entry", entry);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsonObject.put("params", params);
            return jsonObject;
        } catch (JSONException e) {
            TaggedLog.logException(e);
        }
        this.syncResult.stats.numParseExceptions++;
        return null;
    }

    /**
     * For a top-level "ok", item i of data.list is applied to updateIds.get(i), so the server list
     * must keep the order of the uploaded array. An "ok" item with an entry updates the row with
     * the server values and marks it synced; an "ok" item without an entry deletes the row. Codes
     * 10008 and 20014 mark the row as an error, and any other outcome returns it to the dirty
     * state. A top-level "error" returns false; any other top-level result returns true and
     * changes nothing.
     */
    public boolean applyUploadResponse(JSONObject root, ArrayList updateIds) {
        try {
            String result = root.optString("result");
            int code = root.optInt("code");
            String description = root.optString("description");
            if (result.equals("ok")) {

                JSONArray dataList = root.getJSONObject("data").getJSONArray("list");
                ArrayList ops = new ArrayList();
                for (int i = 0; i < dataList.length(); i++) {
                    long id = ((Long) updateIds.get(i)).longValue();
                    JSONObject item = dataList.getJSONObject(i);
                    result = item.optString("result");
                    code = item.optInt("code");
                    description = item.optString("description");
                    if (result.equals("ok")) {

                        if (item.getJSONObject("data").has("entry")) {

                            JSONObject entry = item.getJSONObject("data").getJSONObject("entry");
                            ContentValues values = toContentValues(entry);
                            if (values != null) {
                                long marker = MmsSmsUtils.getLongField(entry, "tag");
                                // Each accepted tag is added with a trailing comma, so tags 12 and
                                // 15 give "12,15,".
                                this.idBuffer.append(marker).append(',');
                                ops.add(ContentProviderOperation.newUpdate(TelephonyUris.PRIVATE_ADDRESSES_URI)
                                        .withValues(values)
                                        .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                                        .build());
                            } else {
                                ops.add(resetToDirty(id));
                            }
                            // Counted even when the entry could not be converted and the row was
                            // only returned to the dirty state.
                            this.syncResult.stats.numUpdates++;
                        } else {

                            // An "ok" item without an entry is treated as a confirmed delete; its
                            // tag comes from the item's data object.
                            long marker = MmsSmsUtils.getLongField(item.getJSONObject("data"), "tag");
                            this.idBuffer.append(marker).append(',');
                            ops.add(ContentProviderOperation.newDelete(TelephonyUris.PRIVATE_ADDRESSES_URI)
                                    .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                                    .build());
                            this.syncResult.stats.numDeletes++;
                        }
                    } else if (result.equals("error")) {

                        this.syncResult.stats.numSkippedEntries++;
                        // For these two codes the row is marked as an error. Other error codes
                        // return the row to the dirty state so a later sync retries it.
                        if ((code == 10008) || (code == 20014)) {
                            TaggedLog.warn("Parameter error. Setting error flag.");
                            ContentValues values = new ContentValues();
                            values.put(PrivateAddresses.get_SYNC_STATE(), Integer.valueOf(MmsSms.get_SYNC_STATE_ERROR()));
                            ops.add(ContentProviderOperation.newUpdate(TelephonyUris.PRIVATE_ADDRESSES_URI)
                                    .withValues(values)
                                    .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                                    .build());
                        } else {
                            ops.add(resetToDirty(id));
                        }
                    } else {
                        ops.add(resetToDirty(id));
                    }
                }
                // All per-row outcomes of this response are applied in one batch, each selection
                // requiring the row to still be syncing.
                this.resolver.applyBatch("mms-sms", ops);
            } else if (result.equals("error")) {
                String reason = root.optString("reason");
                TaggedLog.warn(reason);
                return false;
            }
            return true;
        } catch (JSONException e) {
            TaggedLog.logException(e);
            this.syncResult.stats.numParseExceptions++;
        } catch (RemoteException e) {
            TaggedLog.logException(e);
        } catch (OperationApplicationException e) {
            TaggedLog.logException(e);
        }
        return false;
    }

    /**
     * A record whose status is not "normal" deletes local rows with the same source; a "normal"
     * record is inserted through the full-insert URI. Operations are applied every 10 records and
     * once more at the end, so an exception midway leaves earlier batches applied. Returns false
     * on a top-level "error" or any exception, and true otherwise.
     */
    public boolean applyDownloadResponse(JSONObject root) {
        try {
            String result = root.optString("result");
            int code = root.optInt("code");
            String description = root.optString("description");
            if (result.equals("ok")) {
                JSONArray recordList = root.getJSONObject("data").getJSONArray("entries");
                ArrayList batch = new ArrayList();

                for (int i = 0; i < recordList.length(); i++) {

                    JSONObject record = recordList.getJSONObject(i);
                    // optString gives "" for a missing status, so such a record is handled as a
                    // deletion.
                    boolean recordDeleted = !"normal".equals(record.optString("status"));

                    // A missing id becomes "", which is recorded and checked like any other
                    // source.
                    String source = record.optString("id");
                    if (this.seenSourceIds.contains(source)) {
                        TaggedLog.error("duplicated source id " + source);
                    } else {
                        this.seenSourceIds.add(source);
                    }

                    if (recordDeleted) {
                        if (!TextUtils.isEmpty(source)) {
                            ContentProviderOperation op = ContentProviderOperation.newDelete(TelephonyUris.PRIVATE_ADDRESSES_URI)
                                    .withSelection("source=?", new String[] { source })
                                    .build();
                            batch.add(op);
                        } else {
                            TaggedLog.warn("parseDownloadJson: Downloaded an deleted entry with source==null");
                        }

                    } else {

                        ContentValues values = toContentValues(record);
                        ContentProviderOperation op = ContentProviderOperation.newInsert(TelephonyUris.PRIVATE_ADDRESSES_FULL_INSERT_URI)
                                .withValues(values)
                                .build();
                        batch.add(op);
                    }

                    // flushBatch clears the list, so each applyBatch call carries at most 10
                    // operations.
                    if (batch.size() >= 10) {
                        flushBatch(batch);
                    }
                }
                // Applies the remainder, and runs even when the list is empty.
                flushBatch(batch);
            } else if (result.equals("error")) {
                String reason = root.optString("reason");
                TaggedLog.warn(reason);
                return false;
            }
            return true;
        } catch (JSONException e) {
            TaggedLog.logException(e);
            this.syncResult.stats.numParseExceptions++;
        } catch (RemoteException e) {
            TaggedLog.logException(e);
        } catch (OperationApplicationException e) {
            // Only this failure is counted as a skipped entry; a RemoteException is only logged.
            this.syncResult.stats.numSkippedEntries++;
            TaggedLog.logException(e);
        }
        return false;
    }

    /**
     * Returns true when no syncing rows remain. Returns false on interruption, a query or server
     * failure, or a rejected response.
     */
    public boolean upload() {
        // Mark dirty rows as syncing, then upload them in batches of 10.
        ContentValues values = new ContentValues(1);
        // Every dirty row switches to syncing in one update before the loop, so rows that become
        // dirty later wait for the next upload; rows already syncing are picked up as well.
        values.put(PrivateAddresses.get_SYNC_STATE(), Integer.valueOf(MmsSms.get_SYNC_STATE_SYNCING()));
        this.resolver.update(TelephonyUris.PRIVATE_ADDRESSES_URI,
                values, PrivateAddresses.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_DIRTY(), null);

        // A fresh buffer per upload, so the following download only sends tags accepted in this
        // run.
        this.idBuffer = new StringBuilder();
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                TaggedLog.warn("Sync interrupted!");
                return false;
            }
            ArrayList updateIds = new ArrayList();

            // Each pass takes the 10 newest syncing rows; rows handled in a pass leave the syncing
            // state, so the next query returns the next rows.
            Cursor cursor = this.resolver.query(TelephonyUris.PRIVATE_ADDRESSES_URI, projection,
                    PrivateAddresses.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_SYNCING(), null, "_id DESC LIMIT 10");
            if (cursor == null) {
                TaggedLog.error("Failed to access dirty private addresses in database");
                this.syncResult.stats.numIoExceptions++;
                return false;
            }
            String dataStr;
            try {
                if (cursor.getCount() == 0) {
                    // Removes the trailing comma, turning "12,15," into "12,15".
                    if (this.idBuffer.length() > 0) {
                        this.idBuffer.setLength(this.idBuffer.length() - 1);
                    }
                    return true;
                }

                JSONArray entries = readDirtyEntries(cursor, updateIds);
                // null means readDirtyEntries could not apply its batch of local deletes and error
                // marks.
                dataStr = entries != null ? entries.toString() : null;
            } finally {
                cursor.close();
            }

            if (dataStr == null) {
                TaggedLog.error("null data string");
                return false;
            }

            // Every fetched row was invalid and has been marked as an error or deleted, so the next
            // page is fetched.
            if (dataStr.equals("[]")) {
                TaggedLog.verbose("No uploadable items.");
                continue;
            }
            String response = MmsSmsUtils.uploadDirtyMessages(this.account, this.syncConfig, this.syncResult, dataStr);
            if (TextUtils.isEmpty(response)) {
                TaggedLog.warn("No response from server. Bail.");
                return false;
            }
            try {
                JSONObject root = new JSONObject(response);
                if (!applyUploadResponse(root, updateIds)) {
                    // A rejected response ends the loop and upload() returns false.
                    break;
                }
            } catch (JSONException e) {
                TaggedLog.logException(e);
                this.syncResult.stats.numParseExceptions++;
                return false;
            }
        }

        return false;
    }

    /**
     * Applies the operations, adds their results to the sync stats and empties the list for reuse;
     * if applyBatch throws, the list is not cleared.
     */
    public void flushBatch(ArrayList ops) throws OperationApplicationException, RemoteException {
        ContentProviderResult[] results = this.resolver.applyBatch("mms-sms", ops);
        MmsSmsUtils.countOperationResults(results, this.syncResult);
        ops.clear();
    }

    /**
     * Puts a syncing row back to dirty so the next upload() turns it into syncing again and
     * retries it; the selection leaves rows in any other state untouched.
     */
    private ContentProviderOperation resetToDirty(long id) {
        return ContentProviderOperation.newUpdate(TelephonyUris.PRIVATE_ADDRESSES_URI)
                .withValue(PrivateAddresses.get_SYNC_STATE(), Integer.valueOf(MmsSms.get_SYNC_STATE_DIRTY()))
                .withSelection("sync_state=" + MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null)
                .build();
    }
}
