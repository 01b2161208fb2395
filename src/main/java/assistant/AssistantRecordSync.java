/*
 * Two-way sync of assistant card rows between the local content provider and a cloud record
 * service. sync() first runs uploadRecords, which sends rows flagged dirty in batches of up to ten
 * and writes the server's ids and tags back. It then runs downloadRecords3, which pages through
 * server changes from a stored token and inserts, updates or deletes local rows to match. Both
 * phases build ContentProviderOperation lists and write them through applyOperations. Every method
 * uses the static context and syncClient set by init, so init must run before sync.
 */
package assistant;

import app.media.CloudPrefs;
import app.media.CloudSyncLog;
import app.config.SyncSettings;

import sync.ChangesRequest;
import sync.ConflictPolicy;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssistantRecordSync {
    /**
     * Preference key under which the token of the last fully finished download is kept between
     * runs.
     */
    private static final String ASSISTANT_SYNCTOKEN = "PERSONALASSISTANT_SYNCTOKEN";
    // 上传队列中的单次上传的最大数量
    private static final int MAX_ITEM_COUNT = 10;
    /**
     * Set by init and read by downloadRecords3 for the settings check and the stored token; null
     * until init runs.
     */
    private static Context context;
    private static RequestFactory syncClient;

    /**
     * 将变更加入UploadBatch
     */
    private static boolean addRecordOp(Cursor c, UploadBatch batch, String uniqueKey) {
        // Returns false and adds nothing for a null or closed cursor or a JSON failure;
        // uploadRecords then leaves that row out of ids, so the result indexes stay aligned with
        // ids.
        if (c == null || c.isClosed()) {
            return false;
        }
        try {
            JSONObject ja = AssistantUtil.cursorToJson(c);
            // A null ctag means the server has never accepted the row, so it is sent as a create
            // keyed by card_id; otherwise the stored ctag is sent as the version the update is
            // based on, together with the server id from cid.
            if (c.isNull(c.getColumnIndex("ctag"))) {
                // create
                CloudSyncLog.logInfo("AssistantRecordSync", "cloud createOp uniqKey = " + uniqueKey);
                batch.add(syncClient.newCreateRequest("personalassistant", null, uniqueKey, null, ja));
            } else {
                // update
                long version = c.getLong(c.getColumnIndex("ctag"));
                String syncId = c.getString(c.getColumnIndex("cid"));
                CloudSyncLog.logInfo("AssistantRecordSync", "cloud updateOp syncId = " + syncId);
                batch.add(syncClient.newUpdateRequest("personalassistant", syncId, uniqueKey, null, ja, version));
            }
        } catch (JSONException e) {
            CloudSyncLog.logError("AssistantRecordSync", "JSONException:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Applies the whole list in one provider batch and releases the client in finally, even when
     * applyBatch throws; a missing provider is reported as RemoteException so callers handle both
     * through one catch.
     */
    private static void applyOperations(ContentResolver resolver, ArrayList operations) throws OperationApplicationException, RemoteException {
        ContentProviderClient cpc = resolver.acquireContentProviderClient("personal_assistant");
        if (cpc == null) {
            throw new RemoteException("Current process died");
        }
        try {
            // 将ContentProviderOperation序列应用到相应的ContentProvider
            cpc.applyBatch(operations);
        } finally {
            cpc.release();
        }
    }

    /**
     * Returns true only when both phases finish; each listed exception is logged and turned into
     * false. The upload result is passed as allowResync, so a too-old download token leads to a
     * full local wipe and resync only when uploadRecords returned true.
     */
    public static boolean sync(ContentResolver contentResolver) {
        try {
            // 被调用的同步方法会抛出未声明的异常
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (BadPaddingException) null;
            }
            if (false) {
                throw (IllegalBlockSizeException) null;
            }
            if (false) {
                throw (JSONException) null;
            }
            return downloadRecords3(contentResolver, uploadRecords(contentResolver));
        } catch (IOException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "IOException", e);
        } catch (BadPaddingException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "BadPaddingException", e);
        } catch (IllegalBlockSizeException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "IllegalBlockSizeException", e);
        } catch (JSONException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "JSONException", e);
        } catch (RemoteException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "RemoteException", e);
        } catch (OperationApplicationException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "OperationApplicationException", e);
        } catch (SyncException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "SyncException", e);
        } catch (SQLiteException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantRecordSync", "SQLiteException", e);
        }
        return false;
    }

    /**
     * 从服务器下载并更新本地数据库
     *
     * @param allowResync 表示是否需要进行一次重新同步
     */
    public static boolean downloadRecords3(ContentResolver resolver, boolean allowResync) throws OperationApplicationException, RemoteException, SyncException {
        // Fetches pages of changes from the stored token until the server reports no more data.
        // Returns true when finished or when sync is disabled. Returns false for a non-retriable
        // or auth error, an unknown code, or a needed resync that is not allowed. Throws
        // SyncException after repeated retries or when the token stops changing.
        CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): START");
        // 未开启同步，return
        if (!SyncSettings.isSyncEnabled(context, "brivator.kit.favorite.default.sync")) {
            CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): should NOT downloadRecords, return");
            return true;
        } else {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The token is written back only after the loop ends, so a run that stops early starts
            // again from the old token next time, while pages it already applied stay applied.
            String nativeToken = CloudPrefs.getPrefValue(context, ASSISTANT_SYNCTOKEN);
            CloudSyncLog.logInfo("AssistantRecordSync", "native watermark = " + nativeToken);
            // Counts both fetch failures and records with a bad status; retryWait throws on the
            // third count, so at most two waits happen in a row.
            int retryCount = 0;
            boolean more = true;
            while (more) {
                // 读取服务器拉取更新
                final ChangesRequest.ChangesResult changeResult = syncClient.fetchChanges(nativeToken);
                CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): " + AssistantUtil.resultToLogString(changeResult));
                if (changeResult.isSuccess()) {
                    // 服务器响应，准备更新本地数据库
                    // 更新 nativeToken， 与serverToken相同
                    String serverToken = changeResult.getNextToken();
                    CloudSyncLog.logInfo("AssistantRecordSync", "server watermark = " + serverToken);

                    // watermark 不变，抛出异常
                    // nativeToken = serverToken = ""
                    if (TextUtils.equals(serverToken, nativeToken)) {
                        CloudSyncLog.logInfo("AssistantRecordSync", "watermark same");
                        // An unchanged token would fetch the same page forever, so the loop is
                        // aborted; sync() logs the SyncException and returns false.
                        throw new SyncException("syncToken do NOT change between 2 batches, stop");
                    }

                    SyncRecord record;
                    // 返回结果 more 为 true 代表服务器上还有更多数据，继续循环
                    more = changeResult.isMore();
                    // 统计这次返回查询的变更的record数量
                    int count = changeResult.getRecordCount();
                    if (count == 0) {
                        CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): get no record in response result");
                    }
                    // A successful page clears earlier fetch failures: two retriable errors
                    // followed by a success still leave two more retries for later pages.
                    retryCount = 0;
                    for (int i = 0; i < count; i++) {
                        // 读取返回的第i个record
                        record = changeResult.getRecord(i);
                        long eTag = record.eTag;
                        RecordStatus status = record.status;
                        // Only records of type personalassistant are written: NORMAL ones go
                        // through updateLocalRecord, DELETED ones become a delete selected by cid
                        // with the record id, and other types are logged and skipped.
                        if (RecordStatus.NORMAL.equals(status) || RecordStatus.DELETED.equals(status)) {
                            // 更新本地
                            if ("personalassistant".equals(record.type) && RecordStatus.NORMAL.equals(status)) {
                                // 查询本地数据库并更新本地数据库
                                updateLocalRecord(resolver, record.id, eTag, operations, record.content);
                            } else if ("personalassistant".equals(record.type)) {
                                CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): delete local record " + record.id);
                                operations.add(ContentProviderOperation.newDelete(AssistantContract.CONTENT_URI)
                                        .withSelection("cid", new String[]{record.id}).build());
                            } else {
                                CloudSyncLog.logError("AssistantRecordSync",
                                        "downloadOperation(): empty or invalid type of record, skip this record: "
                                                + AssistantUtil.recordToLogString(record));
                            }
                        } else {
                            // Any other status waits ten seconds and counts as a retry, and the
                            // record is not written; a third such record in one page ends the
                            // download with SyncException.
                            retryCount = AssistantUtil.retryWait(retryCount, "downloadOperation(): " +
                                    "empty or invalid status of record", 10000);
                        }
                    }
                    // Each page's operations are written before the in-memory token advances, so
                    // the token never moves past changes that were not written.
                    applyOperations(resolver, operations);
                    operations.clear();
                    nativeToken = serverToken;
                } else {
                    switch (changeResult.getCode()) {
                        case RETRIABLE_ERROR:
                            // 重试等待时间
                            long timestamp = changeResult.getTimestamp();
                            retryCount = AssistantUtil.retryWait(retryCount, AssistantUtil.resultToLogString(changeResult), timestamp);
                            break;
                        case UNRETRIABLE_ERROR:
                            CloudSyncLog.logError("AssistantRecordSync", "downloadOperation(): retriable: false, stop. " +
                                    AssistantUtil.resultToLogString(changeResult));
                            return false;
                        case AUTH_FAILED:
                            CloudSyncLog.logInfo("AssistantRecordSync", "downloadRecords(): auth failed");
                            return false;
                        case NEED_RESYNC:
                            CloudSyncLog.logError("AssistantRecordSync", "downloadRecords(): sync token is too old, resync.");
                            // Without allowResync the old token stays stored and the method gives
                            // up. With it, every local row is deleted and the loop goes on from an
                            // empty token, so the following pages rebuild the table from the
                            // server.
                            if (!allowResync) {
                                return false;
                            }
                            // 删除本地所有数据库。。。
                            resolver.delete(AssistantContract.CONTENT_URI, null, null);
                            // 清空token？
                            nativeToken = "";
                            break;
                        default:
                            return false;
                    }
                }
            }
            CloudSyncLog.logInfo("AssistantRecordSync", "downloadOperation(): FINISH");
            // Reached only after a page reports no more data; this is the only place
            // ASSISTANT_SYNCTOKEN is written.
            CloudPrefs.setPrefValue(context, ASSISTANT_SYNCTOKEN, nativeToken);
            return true;
        }
    }

    /**
     * Must be called before sync or either phase; it replaces the shared static client and context
     * used by every later call.
     */
    public static void init(RequestFactory factory, Context context) {
        syncClient = factory;
        AssistantRecordSync.context = context;
    }

    /**
     * Turns one upload item result into a local write. A failed item returns false whatever its
     * error code, which makes uploadRecords wait and retry. On a conflict the server's copy wins,
     * so its record rather than the uploaded one is written back.
     */
    private static boolean parseUploadResult2(SyncRequest.ItemResult singleResult, String uniqueKey, ArrayList<ContentProviderOperation> operations) {
        RecordStatus recordStatus;
        if (!singleResult.isSuccess()) {
            CloudSyncLog.logError("AssistantRecordSync", "parseUploadResult(): fail to upload single assistant: " +
                    AssistantUtil.resultToLogString(singleResult));
            switch (singleResult.getCode()) {
                case UNRETRIABLE_ERROR:
                    // sync completely fail, shouldn't retry
                    CloudSyncLog.logInfo("AssistantRecordSync", "parseUploadResult(): unRetriable error");
                    return false;
                case AUTH_FAILED:
                    CloudSyncLog.logInfo("AssistantRecordSync", "parseUploadResult(): auth failed");
                    return false;
                case NEED_RESYNC:
                    CloudSyncLog.logInfo("AssistantRecordSync", "parseUploadResult(): need resync");
                    return false;
                default:
                    return false;
            }
        }
        ConflictPolicy cp = singleResult.getConflictPolicy();
        SyncRecord record = ConflictPolicy.NONE.equals(cp) ? singleResult.getUploadedRecord() : singleResult.getServerRecord();
        if (!ConflictPolicy.NONE.equals(cp)) {
            CloudSyncLog.logInfo("AssistantRecordSync", "parseUploadResult(): conflict, type: " + cp);
        }
        recordStatus = record.status;
        // uniqueKey is the card_id the row was uploaded with, appended to the content URI to
        // address that one row.
        Uri uri = Uri.withAppendedPath(AssistantContract.CONTENT_URI, uniqueKey);
        if (RecordStatus.DELETED.equals(recordStatus)) {
            CloudSyncLog.logInfo("AssistantRecordSync", "native delete record " + uniqueKey + " id = " + record.id);
            operations.add(ContentProviderOperation.newDelete(uri).build());
        } else {
            if (!RecordStatus.NORMAL.equals(recordStatus)) {
                CloudSyncLog.logError("AssistantRecordSync", "empty or invalid status of record: " + AssistantUtil.recordToLogString(record));
                return false;
            }
            CloudSyncLog.logInfo("AssistantRecordSync", "native update record " + uniqueKey + " id = " + record.id);
            // Clearing cdirty is what removes the row from the next dirty query in uploadRecords;
            // cid and ctag become the id and version for later updates.
            ContentValues values = AssistantUtil.toContentValues(record.content);
            values.put("cid", record.id);
            values.put("ctag", record.eTag);
            values.put("cdirty", 0);
            operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
        }
        return true;
    }

    /**
     * Queues a write that makes the local row with server id cid match the downloaded record;
     * downloadRecords3 applies the queue per page. A null cursor skips the record without a log.
     */
    private static void updateLocalRecord(ContentResolver resolver, String cid, long ctag, List<ContentProviderOperation> operations, JSONObject record) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(AssistantContract.CONTENT_URI, AssistantContract.PROJECTION, "cid", new String[]{cid}, null);
            if (cursor == null) return;

            ContentValues cv = AssistantUtil.toContentValues(record);
            cv.put("cid", cid);
            cv.put("ctag", ctag);
            cv.put("cdirty", 0);
            if (!cursor.moveToFirst()) {
                CloudSyncLog.logInfo("AssistantRecordSync", "updateLocalDBRecord: new record " + cid + ", insert it");
                operations.add(ContentProviderOperation.newInsert(AssistantContract.CONTENT_URI).withValues(cv).build());
                return;
            }
            long nativeTag = cursor.getLong(cursor.getColumnIndex("ctag"));
            // Only the first matching row is checked, and its card_id rather than its cid
            // addresses the update.
            Uri uri = Uri.withAppendedPath(AssistantContract.CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("card_id"))));
            // A stored ctag of 5 and a downloaded ctag of 7 queue an update; equal tags of 7 are
            // taken as already in sync and nothing is queued.
            if (ctag != nativeTag) {
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
                CloudSyncLog.logInfo("AssistantRecordSync", "updateLocalDBRecord: update data");
                return;
            }
            CloudSyncLog.logInfo("AssistantRecordSync", "updateLocalDBRecord: same data no update");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Repeats query, batch, upload and write-back until no dirty row is left. Each round takes at
     * most MAX_ITEM_COUNT rows with cdirty 1 and puts their card_ids in ids in batch order.
     * Returns false only for a batch error code other than RETRIABLE_ERROR; repeated failures end
     * in SyncException from retryWait.
     */
    public static boolean uploadRecords(ContentResolver resolver) throws OperationApplicationException, RemoteException, SyncException {
        CloudSyncLog.logInfo("AssistantRecordSync", "uploadOperation: START");

        Cursor c = null;
        boolean isLocalQueryDone = true;
        int retryCount = 0;

        ArrayList<String> ids = new ArrayList<>();
        while (true) {
            // Queried again each round because the last write-back cleared cdirty on uploaded
            // rows, so a round sees only rows still pending.
            c = resolver.query(AssistantContract.CONTENT_URI, AssistantContract.PROJECTION, "cdirty", new String[]{String.valueOf(1)}, null);
            UploadBatch uploadBatch = syncClient.newUploadBatch();
            ids.clear();

            if (c != null) {
                try {
                    // 检查queryResult中是本地更新数据
                    // 并准备上传队列uploadBatch以及本地每一个c0oursor的主健
                    while (c.moveToNext() && ids.size() < MAX_ITEM_COUNT) {
                        String recordId = c.getString(c.getColumnIndex("card_id"));
                        // 更新uploadBatch上传队列
                        if (addRecordOp(c, uploadBatch, recordId)) {
                            ids.add(recordId);
                        }
                    }
                    isLocalQueryDone = c.isAfterLast();
                } finally {
                    c.close();
                }
            }

            // 本地搜到过主健，也就是本地有更新
            if (ids.isEmpty()) {
                CloudSyncLog.logInfo("AssistantRecordSync", "uploadOperation: nothing to upload!");
                break;
            } else {
                UploadBatch.UploadBatchResult uploadResult = uploadBatch.fetchResult();
                // Item results are matched to ids by position, so a count mismatch is handled like
                // a failed batch.
                if (uploadResult.isSuccess() && uploadResult.itemCount() == ids.size()) {
                    ArrayList<ContentProviderOperation> resultBatch = new ArrayList<>();
                    boolean isAllDone = true;
                    for (int i = 0; i < ids.size(); i++) {
                        if (!parseUploadResult2(uploadResult.getItem(i), ids.get(i), resultBatch)) {
                            isAllDone = false;
                        }
                    }
                    // Successful items are written back even when others failed, so a retry round
                    // resends only the rows that are still dirty.
                    if (!resultBatch.isEmpty()) {
                        applyOperations(resolver, resultBatch);
                        resultBatch.clear();
                    }
                    if (!isAllDone) {
                        // true 代表需要重试同步
                        retryCount = AssistantUtil.retryWait(retryCount, AssistantUtil.resultToLogString(uploadResult), 10000);
                    } else {
                        // Clearing ids lets the check below end the loop once the query has
                        // reached its end; otherwise the next round takes the following dirty
                        // rows.
                        ids.clear();
                        retryCount = 0;
                    }
                } else {
                    CloudSyncLog.logInfo("AssistantRecordSync", "uploadOperation: result error");
                    switch (uploadResult.getCode()) {
                        case RETRIABLE_ERROR:
                            long nextTry = uploadResult.getTimestamp(); // 再次重试的时间
                            retryCount = AssistantUtil.retryWait(retryCount, AssistantUtil.resultToLogString(uploadResult), nextTry);
                            break;
                        default:
                            return false;
                    }
                }
            }
            // If ids is still filled, a retry was just waited for, so the loop runs again whatever
            // isLocalQueryDone says.
            if (ids.isEmpty()) {
                if (isLocalQueryDone) {
                    break;
                }
            }
        }

        if (c != null) {
            c.close();
        }
        CloudSyncLog.logInfo("AssistantRecordSync", "uploadOperation: FINISH");
        return true;
    }
}
