/*
 * Moves block-list records between the local phone list and a cloud sync server through one
 * RequestFactory. downloadChanges pages through server changes starting from the stored sync
 * token. It writes each page to the local database and saves the new token and watermark after
 * that page, so a later run resumes from the last saved page. uploadChanges turns dirty local
 * records into create, update or delete requests in one batch, then applies each server result
 * back to its local row. The token and watermark live in AntiSpamSettings, which the adapter also
 * reads for its push check.
 */
package antispam;

import app.appkey.KeyEntry;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.config.SyncSettings;
import R.E2eeManager;
import sync.ChangesRequest;
import sync.ConflictPolicy;
import sync.RequestFactory;
import sync.ResultCode;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;
import sync.adapter.SyncServerAdapter;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONObject;

public class AntiSpamSyncer {
    /**
     * One factory per syncer, used both for fetching changes and for building upload batches.
     */
    private RequestFactory cloudClient;

    public AntiSpamSyncer() {
        this.cloudClient = new RequestFactory(new SyncServerAdapter("pcb", "default"));
    }

    /**
     * Does nothing when sync for this key is disabled. Otherwise it loops over pages until the
     * server reports no more, restarting from scratch at most once on NEED_RESYNC.
     */
    public void downloadChanges(Context context) throws SyncException {
        // check sync enabled.
        if (!SyncSettings.isSyncEnabled(context, "brivator.kit.pcb.default.sync")) {
            return;
        }

        ArrayList<PhoneRecord> changelist = new ArrayList<PhoneRecord>();
        ChangesRequest.ChangesResult cloudChangeResult;
        String nextToken = AntiSpamSettings.getSyncToken(context);
        long newWatermark = AntiSpamSettings.getWaterMark(context);

        // Permits one restart. On the first NEED_RESYNC, 1 <= 0 is false and the count drops to 0,
        // so the loop refetches. On a second one, 0 <= 0 is true and the method returns.
        int reSyncCount = 1;
        do {
            Log.i("AntiSpamSyncAdapter", "download: request " + "syncToken = " + nextToken);
            cloudChangeResult = this.cloudClient.fetchChanges(nextToken);

            if (cloudChangeResult.getCode() == ResultCode.OK) {
                // A watermark equal to the local one means nothing has changed. The method returns
                // before touching the database or saving the sync tag.
                if (newWatermark == cloudChangeResult.getWatermark()) { // No
                                                                        // need
                                                                        // to
                                                                        // change
                                                                        // db
                                                                        // data.
                    return;
                } else {
                    // Converts every record in this page to a PhoneRecord before one bulk database
                    // update.
                    for (int i = 0; i < cloudChangeResult.getRecordCount(); i++) {
                        changelist.add(PhoneRecordHelper
                                .fromCloudRecord(cloudChangeResult
                                        .getRecord(i)));
                    }
                    PhoneListSync.updateLocalDB(context, changelist);
                    // Cleared so the next page starts with an empty list.
                    changelist.clear();

                    nextToken = cloudChangeResult.getNextToken();
                    newWatermark = cloudChangeResult.getWatermark();
                    // Saved after each page, before the next fetch, so finished pages are not
                    // fetched again if a later page fails.
                    AntiSpamSettings.setSyncToken(context, nextToken);
                    AntiSpamSettings.setWaterMark(context, newWatermark);

                    Log.i("AntiSpamSyncAdapter", "record " + "syncToken = "
                            + nextToken + ";waterMark = " + newWatermark);
                }
            } else if (cloudChangeResult.getCode() == ResultCode.NEED_RESYNC) {
                // Local sync state is reset on every NEED_RESYNC, including a second one that then
                // returns.
                PhoneRecordHelper.resetSyncState(context);

                if (reSyncCount-- <= 0) {
                    return;
                }
                Log.i("AntiSpamSyncAdapter", "download "
                        + " should resync !");
                // An empty token and a zero watermark restart from scratch. The loop continues
                // with a fresh fetch after a NEED_RESYNC result.
                nextToken = "";
                newWatermark = 0;
            } else {
                // Any other result code ends the download without saving the sync tag. Token and
                // watermark keep the values of the last finished page.
                Log.e("AntiSpamSyncAdapter", "ErrorType() = "
                        + cloudChangeResult.getCode());
                return;
            }

            // The loop continues while the server reports more pages, or after a resync restart so
            // the fresh fetch runs.
            Log.i("AntiSpamSyncAdapter",
                    "hasMore = " + cloudChangeResult.isMore());
        } while (cloudChangeResult.isMore()
                || cloudChangeResult.getCode() == ResultCode.NEED_RESYNC);

        // Reached only when paging ends normally. Every early return skips this call.
        SyncSettings.saveSyncTag(context, newWatermark,
                "brivator.kit.pcb.default.sync", -1, 0);
    }

    /**
     * Sends every record in the list as one upload batch and updates the local rows from the
     * results. An empty or null list returns before any request is built.
     */
    public void uploadChanges(Context context, List<PhoneRecord> list) {
        if (list == null || list.size() == 0) {
            return;
        }

        Log.i("AntiSpamSyncAdapter", "upload item count = " + list.size());

        UploadBatch batch = this.cloudClient.newUploadBatch();
        int rowLen = list.size();

        E2eeManager manager = E2eeManager.getInstance();
        KeyEntry keyEntry = null;
        // keyEntry stays null when E2ee is off, and toJson then receives null.
        if (manager.isE2eeEnabled()) {
            keyEntry = manager.getKeyEntry();
        }
        for (int i = 0; i < rowLen; i++) {
            JSONObject data = PhoneRecordHelper.toJson(list.get(i), keyEntry);

            // An ADD row becomes a create request without a record id. An UPDATE row becomes an
            // update carrying its record id and its ETag parsed as a long. Any other dirty value
            // is sent as a delete with id and ETag.
            if (list.get(i).getSyncDirty() == ExtraTelephony.Phonelist.SyncDirty.get_ADD()) {
                batch.add(this.cloudClient.newCreateRequest("block", null, null, null, data));
            } else if (list.get(i).getSyncDirty() == ExtraTelephony.Phonelist.SyncDirty.get_UPDATE()) {
                batch.add(this.cloudClient.newUpdateRequest("block", list.get(i).getRecordId(),
                        null, null, data, Long.parseLong(list.get(i).getETag())));
            } else {
                batch.add(this.cloudClient.newDeleteRequest("block", list.get(i).getRecordId(),
                        Long.parseLong(list.get(i).getETag())));
            }
        }

        // Feedback item i is paired with list entry i below, so results are read in request order.
        UploadBatch.UploadBatchResult feedback = batch.fetchResult();
        Log.i("AntiSpamSyncAdapter", "upload feedback item count = " + feedback.itemCount());
        for (int i = 0; i < feedback.itemCount(); ++i) {
            SyncRequest.ItemResult item = feedback.getItem(i);
            if (item.getCode() == ResultCode.OK) {
                SyncRecord serverRecord;
                // With no conflict the record as uploaded is used; on a conflict the server's copy
                // is used instead.
                if (item.getConflictPolicy() == ConflictPolicy.NONE) {
                    serverRecord = item.getUploadedRecord();
                } else {
                    serverRecord = item.getServerRecord();
                }

                // A missing record is logged and skipped, so its local row is not changed in this
                // call.
                if (serverRecord == null) {
                    Log.e("AntiSpamSyncAdapter", "Error : record(" + i + ") is null");
                    continue;
                }

                PhoneRecord record = PhoneRecordHelper.fromCloudRecord(serverRecord);
                // Copies the local row id so the writes below target the existing local row.
                record.setId(list.get(i).getId());

                // For an update, no conflict marks the row uploaded. An ETAG conflict only stores
                // the server's ETag on the row, and any other policy is just logged.
                if (list.get(i).getSyncDirty() == ExtraTelephony.Phonelist.SyncDirty.get_UPDATE()) {
                    if (item.getConflictPolicy() == ConflictPolicy.NONE) {
                        PhoneListSync.markSingleUploaded(context.getContentResolver(), record);
                    } else if (item.getConflictPolicy() == ConflictPolicy.ETAG) {
                        PhoneListSync.updateETagWhenConflict(context.getContentResolver(),
                                record.getId(), record.getETag());
                    } else {
                        Log.e("AntiSpamSyncAdapter", "ConflictType = " + item.getConflictPolicy());
                    }
                } else if (list.get(i).getSyncDirty() == ExtraTelephony.Phonelist.SyncDirty.get_ADD()) {
                    // An added row is marked uploaded whatever the conflict policy is.
                    PhoneListSync.markSingleUploaded(context.getContentResolver(), record);
                } else {
                    // For a delete, no conflict removes the local row. An ETAG conflict stores the
                    // server's ETag instead, and any other policy is logged.
                    if (item.getConflictPolicy() == ConflictPolicy.NONE) {
                        PhoneListSync.deleteSingleAfterSync(context.getContentResolver(), record);
                    } else if (item.getConflictPolicy() == ConflictPolicy.ETAG) {
                        PhoneListSync.updateETagWhenConflict(context.getContentResolver(),
                                record.getId(), record.getETag());
                    } else {
                        Log.e("AntiSpamSyncAdapter", "ConflictType = " + item.getConflictPolicy());
                    }
                }
            } else {
                // A failed item is only logged, and its local row keeps its dirty state.
                Log.e("AntiSpamSyncAdapter", "ErrorType = " + item.getCode());
            }
        }
    }
}
