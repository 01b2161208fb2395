/*
 * Drives two-way sync between local storage and a SyncClient. Uploads pull records one at a time
 * from an UploadCallback and turn each into a create, update or delete request. They send these in
 * batches of up to ten, retry failed batches and re-queue items the callbacks correct. Downloads
 * page through server changes from the last saved sync token, hand each record to a
 * DownloadCallback and save the new token and watermark after each page. Daily call quotas and
 * sync state live in the default SharedPreferences, keyed by dataset and account id.
 */
package sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import app.cloud.Asset;
import org.json.JSONObject;

/**
 * 核心类
 * 工具封装类，用于单独管理SyncClient的每一个请求过程
 * 通过接口: 1.提供实现的回调方法 2.支持部分操作的拦截
 */
// 是一个可控的业务层，能对业务进行具体的处理——异常处理、结果回调
// 它最重要的特点就是分割控制业务（这里就是指数据更新）的流程
public class PdcSyncer {
    // 重试的延时，共三轮
    private static final int[] retryDelays = {
            5 * 1000,
            10 * 1000,
            10 * 1000
    };

    private Context context;
    private final SharedPreferences prefs;  //保存配额和同步状态

    //构造器
    public PdcSyncer(Context context) {
        this.context = context;
        // The default preferences are shared app-wide; every key this class writes starts with
        // "pdc_".
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 数据库上传变更的相关回调接口，实现数据库的更新
     * 用于Syncer在其内部实现数据库操作: 1.读取数据库数据上传请求 2.根据上传结果更改数据库数据
     */
    public interface UploadCallback {
        /**
         * 上传开始前的准备
         * @return false时不进行上传
         */
        boolean onBeginUpload();

        /**
         * 上传结束后的收尾
         */
        void onEndUpload();

        /**
         * 获得下一条要上传的record
         * @return 本地id和对应的record，没有更多记录时返回null
         */
        Pair getNextLocalRecord();

        /**
         * 解决上传过程中的冲突报错
         */
        SyncRecord onUploadConflict(
                Long localId,
                ConflictPolicy failedConflictPolicy,
                SyncRecord chosenRecord,
                SyncRecord serverRecord);

        /**
         * 解决上传到的非法报错
         */
        SyncRecord onInvalidRecord(
                Long localId,
                SyncRecord chosenRecord,
                ResultCode resultCode);

        /**
         * 上传成功后的数据处理，如更新本地id
         */
        void onRecordUploaded(Long localId, SyncRecord uploadedRecord, SyncRecord newServerRecord);
    }

    /**
     * 数据库下载变更的相关回调接口，实现数据库的数据更新
     */
    public interface DownloadCallback {
        /**
         * 下载开始前的准备
         * @return false时不进行下载
         */
        boolean onBeginDownload();

        /**
         * 下载完成后的收尾
         */
        void onEndDownload();

        /**
         * 处理下载到的一条变更记录
         * @return false表示处理失败
         */
        boolean onRecordDownloaded(SyncRecord record);

        /**
         * 需要重新拉取时的后续操作
         */
        void onResync();
    }

    // 创建各类待上传的SyncRecord
    public static SyncRecord createRecord(
            String id,
            String uniqueKey,
            String parentId,
            String type,
            JSONObject content,
            Asset[] assets) {
        // eTag -1 makes buildRequest treat the record as a create; localId and revision are -1 as
        // well.
        return new SyncRecord(-1, -1, -1, id, uniqueKey, parentId, type, content, assets, RecordStatus.NORMAL);
    }

    public static SyncRecord updateRecord(
            long eTag,
            String id,
            String uniqueKey,
            String parentId,
            String type,
            JSONObject content,
            Asset[] assets) {
        // A positive eTag routes this to an update; 0 or below would be sent as a create instead.
        return new SyncRecord(-1, -1, eTag, id, uniqueKey, parentId, type, content, assets, RecordStatus.NORMAL);
    }

    public static SyncRecord deleteRecord(long eTag, String id, String type) {
        // Data fields stay null because buildRequest refuses a delete that sets any of them. The
        // eTag must be positive, or buildRequest takes the create path and throws for the DELETED
        // status.
        return new SyncRecord(-1, -1, eTag, id, null, null, type, null, null, RecordStatus.DELETED);
    }

    // 检查是不能超出规定的最大次数限制
    // 用SharedPreference给各请求按天作记录，然后判断是否超过了设置的上限
    private boolean checkQuota(String key, int maxCount) {
        // Allows at most maxCount passing calls per UTC day for each key. Keys are plain
        // concatenations, e.g. key "upload" gives "pdc_quota_countupload".
        String countKey = "pdc_quota_count" + key;
        String dayKey = "pdc_quota_day" + key;

        long lastDay = prefs.getLong(dayKey, 0);
        // Counts whole days since the epoch in UTC, so the count resets at midnight UTC, not local
        // midnight.
        long day = System.currentTimeMillis() / 86400000;   //ms -> day
        // A stored day that differs from today discards the old count and starts over from zero.
        int count = day == lastDay ? prefs.getInt(countKey, 0) : 0;

        ++count;

        // E.g. with maxCount 1000, a 1000th call today stores 1000 and passes; the next call
        // computes 1001, fails and writes nothing.
        if (count > maxCount) {
            Log.wtf("PdcSyncer", "quota " + key + "exceeds limit " + maxCount);
            return false;
        } else {
            //保存新的sharedPref
            prefs.edit().
                    putLong(dayKey, day).
                    putInt(countKey, count).
                    commit();   //确保记录更新
            return true;
        }
    }

    //获取对应的最近一次同步的token
    private String getSyncToken(String datasetId, String accountId) {
        // Returns null when nothing is stored, which then becomes the token of the first
        // ChangesRequest.
        return prefs.getString("pdc_syncToken_" + datasetId + "_" + accountId, null);
    }

    //版本水印，记录版本号
    private long getWatermark(String datasetId, String accountId) {
        return prefs.getLong("pdc_watermark_" + datasetId + "_" + accountId, -1);
    }

    //保存最新的同步状态，后期在Pulling时也要用到
    private void saveSyncState(String datasetId, String accountId, String syncToken, long watermark) {
        // Token and watermark go in one commit, so they are written together.
        prefs.edit().
                putString("pdc_syncToken_" + datasetId + "_" + accountId, syncToken).
                putLong("pdc_watermark_" + datasetId + "_" + accountId, watermark).
                commit();
    }

    //清除一个/多个Token或Watermark
    public void clearSyncState(String datasetId, String accountId) {
        clearSyncStates(datasetId, new String[]{accountId});
    }

    public void clearSyncStates(String datasetId, String[] accountIds) {
        // All removals share one editor and one commit; an empty array commits nothing.
        SharedPreferences.Editor editor = prefs.edit();

        for (String accounId : accountIds) {
            editor.remove("pdc_syncToken_" + datasetId + "_" + accounId);
            editor.remove("pdc_watermark_" + datasetId + "_" + accounId);
        }

        editor.commit();
    }

    // 是否为不可重试的错误
    public boolean isUnretriable(ResultCode code) {
        return code == ResultCode.UNRETRIABLE_ERROR;
    }

    // 是否需要resync
    public boolean isResyncNeeded(ResultCode code) {
        return code == ResultCode.NEED_RESYNC;
    }

    // 一次批量上传的状态
    private static class UploadState {
        /**
         * Three parallel lists: position i of batch, records and localIds all describe the same
         * item, and commitBatch2 relies on this when reading item results.
         */
        public UploadBatch batch;
        public ArrayList records;
        public ArrayList localIds;

        //状态在构造器完成
        public UploadState(SyncClient client, int batchSize) {
            // batchSize only presizes the lists; it does not cap them.
            batch = new UploadBatch(client);
            records = new ArrayList(batchSize);
            localIds = new ArrayList(batchSize);
        }
    }

    // 以最大批大小10上传全部本地记录
    public boolean uploadAll(SyncClient client, UploadCallback callback) {
        return upload(client, 10, callback);
    }

    /**
     * 将小于等于unit条的数据封装在request中，并调用具体的上传函数
     *
     * @throws IllegalArgumentException unit大于10时
     */
    public boolean upload(SyncClient client, int unit, UploadCallback callback) {
        // The quota is counted before the size check, so a call that then throws still uses one of
        // the day's 1000 uploads.
        if (!checkQuota("upload", 1000))   // 可以自己设置limit
            return false;

        if (unit > 10)
            throw new IllegalArgumentException("batch size cannot exceed 10");

        // 上传过程中遇到坏包的集合
        HashSet<SyncRecord> badRecords = new HashSet<SyncRecord>();

        // 1. Get records from local storage.
        // 开始批处理数据
        if (!callback.onBeginUpload())
            return false;

        //注意：主动拿数据的过程在第二步
        //-------------------------------------
        try {
            // From here on, onEndUpload runs in the finally, including on exceptions; it never
            // runs if onBeginUpload returned false.
            UploadState state = new UploadState(client, unit);

            // Interruption ends the loop and upload returns false; isInterrupted leaves the flag
            // set.
            while (!Thread.currentThread().isInterrupted()) {

                // 2. Get record from local storage
                // 获得想要更新的record
                Pair item = callback.getNextLocalRecord();
                // A null pair means the source is exhausted. The partial batch, plus any items the
                // callbacks sent back, is committed repeatedly until the batch is empty.
                if (item == null) {
                    // Upload last batch.
                    // 批量上传完毕后的结尾处理
                    while (!state.batch.isEmpty()) {
                        if (!commitBatch2(client, callback, state, unit, badRecords))
                            return false;
                    }
                    return true;
                }

                // 3. Add records to batch
                Long localId = (Long) item.first;
                SyncRecord record = (SyncRecord) item.second;

                // Build request
                SyncRequest request = buildRequest(client, record);

                // Append all arrays
                state.batch.add(request);
                // buildRequest throws IllegalStateException for an invalid record, which ends the
                // upload with onEndUpload still run.
                state.records.add(record);
                state.localIds.add(localId);

                // A while, not an if: after a commit the batch holds only the items sent back for
                // resubmission. These can again fill all unit slots, e.g. when every item
                // conflicted and was corrected.
                while (state.batch.size() >= unit) {
                    // 4. Upload if has enough records
                    if (!commitBatch2(client, callback, state, unit, badRecords))
                        return false;
                }
            }

            // Reached only when the thread was interrupted.
            return false;
        } finally {
            callback.onEndUpload();
        }
    }

    /*
     * Commit given records to server.
     *
     * @param state Record batch to be commit. Note that after a successful upload,
     *              it holds the records that have to be uploaded again
     * @param badRecords currently bad records (need correction immediately)
     * @return false for fatal error (no need to retry)
     */
    private boolean commitBatch2(SyncClient client, UploadCallback callback, UploadState state,
                                 int unit, HashSet badRecords) {
        // 5. Upload batch.
        try {
            // At most three sends, one per entry in retryDelays. A retriable whole-batch failure,
            // or a response with every item retriable, sleeps before the next send.
            for (int r = 0; r < retryDelays.length; ++r) {
                // Returns false on interrupt without sending, so state keeps the unsent batch.
                if (Thread.currentThread().isInterrupted())
                    return false;

                // Resends the current state.batch; on a retry it is the same list as before.
                UploadBatch.UploadBatchResult result = state.batch.fetchResult();
                if (result.isSuccess()) {
                    // 上传成功
                    UploadState failedState = new UploadState(client, unit);
                    // E.g. 3 retriable out of 3 items sleeps and resends all of them, while 2 of 3
                    // moves those two into the next batch and returns true. A successful reply
                    // with zero items also matches, since 0 equals 0.
                    int failedItemCount = 0;

                    // 处理上传的各记录项
                    for (int i = 0; i < result.itemCount(); ++i) {
                        // Item i is read as the outcome of state.records.get(i) and
                        // state.localIds.get(i).
                        SyncRequest.ItemResult ir = result.getItem(i);
                        // Stays null for items that are done or dropped; non-null means resubmit
                        // this record under the same local id.
                        SyncRecord newRecord = null;

                        if (ir.isSuccess()) {
                            // 虽然修改完毕，但是仍然存在冲突
                            if (ir.getConflictPolicy() != ConflictPolicy.NONE) {
                                // The sent record is added before the callback is asked, so a
                                // callback that returns an equal record is caught by the contains
                                // check. Equality ignores localId and revision. A conflicting item
                                // never reaches onRecordUploaded, and a null answer drops it.
                                badRecords.add((SyncRecord) state.records.get(i));
                                newRecord = callback.onUploadConflict(
                                        (Long) state.localIds.get(i), // 冲突的本地id
                                        ir.getConflictPolicy(),       // 冲突的策略
                                        (SyncRecord) state.records.get(i),    // 上传的record
                                        ir.getServerRecord());     // 服务端对应的冲突record
                                // Only logs; the repeated record is still queued for resubmission.
                                if (badRecords.contains(newRecord))   //单次连续遇到或本次记录中遇到相同的上传失败记录
                                    Log.wtf("PdcSyncer", "onUploadConflict: Repetitive bad record");
                            } else {
                                // 上传成功
                                callback.onRecordUploaded(
                                        (Long) state.localIds.get(i),
                                        (SyncRecord) state.records.get(i),
                                        ir.getUploadedRecord()
                                );
                            }
                        } else if (ir.isRetriable()) {
                            // Rest of items must be processed immediately, thus a new batch
                            //剩余的request存在于一个新创建的batch中
                            newRecord = (SyncRecord) state.records.get(i);
                            // Resent unchanged in the next batch when some other item did not need
                            // a retry.
                            failedItemCount++;   // 没有上传就是FAILED
                        } else if (isUnretriable(ir.getCode())) {
                            //错误回调函数
                            badRecords.add((SyncRecord) state.records.get(i));
                            // The answer from onInvalidRecord is resubmitted like a conflict fix,
                            // and null drops the item. Items failing with a code other than
                            // RETRIABLE_ERROR or UNRETRIABLE_ERROR match no branch and are dropped
                            // without a callback.
                            newRecord = callback.onInvalidRecord(
                                    (Long) state.localIds.get(i),
                                    (SyncRecord) state.records.get(i),
                                    ir.getCode());
                            // Same check as for conflicts; it only logs.
                            if (badRecords.contains(newRecord))
                                Log.wtf("PdcSyncer", "onUploadConflict: Repetitive bad record");
                        }

                        // =================================填充新Batch===============================
                        if (newRecord != null) {
                            //request中封装client、操作记录等信息，作为一组请求参数
                            failedState.batch.add(buildRequest(client, newRecord));

                            failedState.records.add(newRecord);
                            // The local id is carried over so the callbacks later see the row the
                            // record came from.
                            failedState.localIds.add((Long) state.localIds.get(i));
                        }
                        //=========================================================================
                    }

                    if (failedItemCount != result.itemCount()) {
                        // Partial success is not considered as fail
                        //并非所有条目都需要重试时，
                        //将新创建的batch写入，即只传输报错数据项
                        state.batch = failedState.batch;
                        state.records = failedState.records;
                        state.localIds = failedState.localIds;

                        //7. Upload remaining records.
                        return true;
                    } else {
                        // Sleeps 5, 10, then 10 seconds after sends one to three; after the third
                        // sleep the loop ends and false is returned.
                        Thread.sleep(retryDelays[r]);
                    }
                } else if (!result.isRetriable()) {
                    // The whole batch (batchSize) is invalid
                    Log.w("PdcSyncer", "BatchResult Error:" + result.getCode()
                            + " description:" + result.getDescription());
                    // Any failed result whose code is not RETRIABLE_ERROR, such as AUTH_FAILED,
                    // ends here and upload stops.
                    return false;
                } else {
                    Thread.sleep(retryDelays[r]);
                }
            }
        } catch (InterruptedException e) {
            Log.w("PdcSyncer", "InterruptedException in commitBatch()", e);
        }

        // Reached after three failed sends or an interrupted sleep; in both cases state still
        // holds the last batch.
        return false;
    }

    // 根据包含的eTag值确定SyncRequest的具体类型
    private SyncRequest buildRequest(SyncClient client, SyncRecord record) {
        // Chooses the request kind: eTag ≤ 0 means create, otherwise DELETED status means delete,
        // and anything else means update. E.g. deleteRecord(5, "a", "note") gives a delete, while
        // an eTag of 0 takes the create path, which throws because the status is DELETED.
        RequestFactory factory = new RequestFactory(client);
        SyncRequest request;

        //带ETag的是update或delete请求
        if (record.eTag <= 0) {
            //创建请求
            if (record.type == null)
                throw new IllegalStateException("type is required for create");
            if (record.status != RecordStatus.NORMAL)
                throw new IllegalStateException("Cannot create a deleted record");

            // Content must be non-null or CreateRequest throws IllegalArgumentException; a null
            // asset array stays null.
            request = factory.newCreateRequestWithAssets(
                    record.type,
                    record.id,
                    record.uniqueKey,
                    record.parentId,
                    record.content,
                    record.assets
            );
        } else if (record.status == RecordStatus.DELETED) {
            //删除请求
            if (record.type == null)
                throw new IllegalStateException("type is required for delete");
            if (record.id == null)
                throw new IllegalStateException("id is required for delete");
            // Any data field set on a delete is refused, matching deleteRecord, which leaves them
            // all null.
            if (record.uniqueKey != null || record.assets != null ||
                    record.content != null || record.parentId != null)
                throw new IllegalStateException("do not set data fields for delete");

            request = factory.newDeleteRequest(record.type, record.id, record.eTag);
        } else {
            //更新请求
            if (record.type == null)
                throw new IllegalStateException("type is required for update");
            if (record.id == null)
                throw new IllegalStateException("id is required for update");

            // Asset arrays become JSON here as for creates; UpdateRequest also requires non-null
            // content.
            request = factory.newUpdateRequestWithAssets(
                    record.type,
                    record.id,
                    record.uniqueKey,
                    record.parentId,
                    record.content,
                    record.eTag,
                    record.assets
            );
        }

        return request;
    }

    /**
     * Downloads changes from server into given storage.
     *
     * @return false -- fatal error
     *         true -- sync should proceed
     * 使用给定client和上次保存的syncToken进行下载
     */
    public boolean download3(SyncClient client, DownloadCallback callback) {
        // As in upload, the quota is spent before onBeginDownload is asked.
        if (!checkQuota("download", 1000))   // 可以自己设置limit
            return false;

        // Returning here skips onEndDownload, which only the finally below calls.
        if (!callback.onBeginDownload()) {
            return false;
        }

        try {
            // Get last syncToken
            String syncToken = getSyncToken(client.getDatasetId(), client.getAccountId());

            // Get last watermark
            long watermark = getWatermark(client.getDatasetId(), client.getAccountId());


            ChangesRequest.ChangesResult result = null; // 在循环外声明，供循环条件使用

            // Download records
            do {
                // Checked once per page; interruption returns false and onEndDownload still runs.
                if (Thread.currentThread().isInterrupted()) return false;

                //result和commitBatch2()思想类似
                //定义的最大拉取次数限制在此处修改
                for (int r = 0; r < retryDelays.length; ++r) {
                    // Up to three fetches, sleeping 5, 10, then 10 seconds after each retriable
                    // failure; any other failure returns false at once. If the third fetch is also
                    // retriable, the loop ends holding that failed result.
                    result = new ChangesRequest(client, syncToken).fetch();
                    if (result.isSuccess()) {
                        break;
                    } else if (result.isRetriable()) {
                        Thread.sleep(retryDelays[r]);
                    } else {
                        return false;
                    }
                }

                //处理获得的result:
                // 1. 如果成功 就一次请求所有获得的record
                // 2. 如果需要resync，就调用对应的回调函数（只有resync类型）
                if (result.isSuccess()) {
                    // Upsert records
                    boolean flag = true;
                    //result中包含response Body解析结果
                    for (int i = 0; i < result.getRecordCount(); ++i) {
                        // Every record in the page is offered even after one fails, so later
                        // records are still applied.
                        if (!callback.onRecordDownloaded(result.getRecord(i))) {
                            flag = false;
                        }
                    }

                    // 有记录处理失败
                    if (!flag) {
                        // The token is not saved, so the next run fetches this same page again.
                        return false;
                    }

                    // Save token.
                    syncToken = result.getNextToken();
                    watermark = result.getWatermark();
                    // Saved after each page using the ChangesResult watermark, so an interrupted
                    // run resumes from the last fully applied page.
                    saveSyncState(
                            client.getDatasetId(),          //datasetId
                            client.getAccountId(),          //accountId
                            syncToken,
                            watermark
                    );
                } else if (isResyncNeeded(result.getCode())) {
                    // 需要重新同步
                    callback.onResync();

                    // Clear state
                    clearSyncState(client.getDatasetId(), client.getAccountId());
                } else {
                    // Reached when all three fetches were retriable failures.
                    return false;
                }

                // Fetch all changes
                // 实现allPull的逻辑
            }
            while (result.isMore());

            // Done.
            return true;
        } catch (InterruptedException e) {
            // Both exceptions end in false after logging; the finally still calls onEndDownload.
            Log.w("PdcSyncer", "InterruptedException in download()", e);
        } catch (SyncException e) {
            Log.w("PdcSyncer", "SyncException in download()", e);
        } finally {
            // Finish download
            callback.onEndDownload();
        }

        return false;
    }
}
