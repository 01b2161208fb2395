/*
 * Pushes locally changed rich-message rows from a content provider to a cloud service and pulls
 * their pending attachments back down. uploadDirtyRms marks eligible DIRTY rows as SYNCING. It
 * then reads five SYNCING rows at a time and turns each into a request through isSyncable,
 * buildMessageJson and the RmsSyncer uploader. It posts the batch and lets applyServerResponse
 * move every row out of SYNCING. toContentValues reverses buildMessageJson's status and folder
 * mapping for server entries. downloadRcsAttachments pages through rows flagged need_download and
 * flushes results every five rows.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.media.CloudSyncLog;
import app.media.MiuiUtils;
import app.media.ThumbnailHelper;
import app.appkey.KeyEntry;
import R.E2eeException;
import network.NetworkChecker;
import sync.SyncException;

/**
 * One instance serves one account for one sync pass. It holds the SyncResult whose counters the
 * methods bump, and the set of row ids that have already hit an invalid-bind-id reply.
 */
public class RmsSyncer2 implements RmsUris {
    /**
     * Set once in the static block from MiuiUtils.isGlobalMiui(). It also picks subIdColumn and
     * decides whether the block type column is read on upload and written on download.
     */
    private static final boolean blockSupported;
    /**
     * Either sim_id or sub_id depending on blockSupported. It is used in the projection, in both
     * upload selections, in the sub-id skip in buildUploadArray and for the sim id written back by
     * toContentValues.
     */
    private static final String subIdColumn;
    /**
     * Columns fetched for upload. Every column isSyncable and buildMessageJson read by name must
     * be listed here, since getColumnIndex yields -1 for a column that is not in the cursor.
     */
    private static final String[] messageProjection;
    /**
     * Holds only the columns downloadRcsAttachments reads from each pending row.
     */
    private static final String[] attachmentProjection;
    /**
     * Holds boxed Long row ids that have received error code 32004 once during this instance's
     * life. A second 32004 for the same id marks the row ERROR instead of resetting its bind id
     * again.
     */
    private final HashSet invalidBindIds = new HashSet();

    /**
     * Does the file transfer work: uploadFile for outgoing attachments, downloadSingleFile for
     * pending downloads and deleteRcsFile when the server drops a message.
     */
    private RmsSyncer attachmentUploader;
    private final ContentResolver resolver;
    private final Context context;
    /**
     * Fallback bind id that getBindId uses when neither the row nor its sim id yields one.
     */
    private final long bindId;
    /**
     * Rows whose subIdColumn equals this value are excluded from both the DIRTY-to-SYNCING update
     * and the upload pages.
     */
    private final int subId;
    private final Account account;
    /**
     * Passed unchanged to MmsSmsUtils.uploadDirtyMessages for each page.
     */
    private final Credentials syncSession;
    private final SyncResult syncResult;
    /**
     * When true and Wi-Fi is down, uploads are narrowed to deletions and type-0 messages, and
     * attachment downloads stop early.
     */
    private final boolean wifiOnly;

    /**
     * Stores the sync context as given and creates its own RmsSyncer for attachment transfers; no
     * provider or network I/O happens here.
     */
    public RmsSyncer2(Context context, ContentResolver contentResolver, long bindId, int subId, Account account, Credentials credentials, SyncResult syncResult, boolean wifiOnly) {
        this.context = context;
        this.resolver = contentResolver;
        this.bindId = bindId;
        this.subId = subId;
        this.account = account;
        this.syncSession = credentials;
        this.syncResult = syncResult;
        this.wifiOnly = wifiOnly;
        this.attachmentUploader = new RmsSyncer(context);
    }

    /**
     * Decides whether the current cursor row may be sent, checking in order: timed flag, account,
     * rms_type, then rms_status by direction. A null account passes the account check. For
     * example, type 5 with status 2 passes, type 1 with status 2 fails, and type 2 with status 1
     * fails.
     */
    private boolean isSyncable(Cursor cursor) {
        if (cursor.getLong(cursor.getColumnIndex(ExtraTelephony.Sms.get_TIMED())) != 0L) {
            ThumbnailHelper.RmsLog.logWarn("won't sync timed message");
            return false;
        } else {
            String account = cursor.getString(cursor.getColumnIndex(ExtraTelephony.Sms.get_ACCOUNT()));
            if (account != null && !account.equals(this.account.name)) {
                CloudSyncLog.logWarn("RmsSyncer", "no account for syncing, abort");
                return false;
            } else {
                // Only types 1, 2 and 5 get through. isOutgoingType also accepts 4 and 6, but
                // those never reach it from here.
                int rMSType = cursor.getInt(cursor.getColumnIndex("rms_type"));
                if (rMSType != 1 && rMSType != 2 && rMSType != 5) {
                    CloudSyncLog.logWarn("RmsSyncer", "can't sync rms for type: " + rMSType);
                    return false;
                } else {
                    int rMSStatus = cursor.getInt(cursor.getColumnIndex("rms_status"));
                    ThumbnailHelper.RmsLog.logVerbose("current syncing rms status is " + rMSStatus);
                    // Outgoing rows are refused only at status 1; incoming rows, which are type 1
                    // here, are refused at status 1 or 2.
                    if (isOutgoingType(rMSType)) {
                        if (rMSStatus == 1) {
                            CloudSyncLog.logWarn("RmsSyncer", "can't sync outgoing rms for status: " + rMSStatus);
                            return false;
                        }
                    } else if (rMSStatus == 2 || rMSStatus == 1) {
                        CloudSyncLog.logWarn("RmsSyncer", "can't sync incoming rms for status: " + rMSStatus);
                        return false;
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Types 2, 4, 5 and 6 count as outgoing; isSyncable treats any other type as incoming.
     */
    private boolean isOutgoingType(int type) {
        return type == 5 || type == 4 || type == 6 || type == 2;
    }

    /**
     * Keeps the row's stored bind id only when the message already has a server source and the id
     * is positive. Otherwise it looks one up from the row's sim id, and if that gives 0 it uses
     * the instance bindId. Example: with an empty source, stored 7 and a lookup result of 0, the
     * result is this.bindId. With a source set and stored 7, the result is 7.
     */
    private long getBindId(Cursor cursor, String source) {
        long bindId = cursor.getLong(cursor.getColumnIndex(ExtraTelephony.Sms.get_BIND_ID()));
        if (TextUtils.isEmpty(source) || bindId <= 0L) {
            long simId = cursor.getLong(cursor.getColumnIndex(subIdColumn));
            bindId = MmsSmsUtils.getBindIdForSimId(this.resolver, simId);
            if (bindId == 0L) {
                bindId = this.bindId;
            }
        }
        return bindId;
    }

    /**
     * Collects the file metadata columns into the object handed to uploadFile. It returns null
     * only if a JSONObject.put throws.
     */
    private JSONObject buildAttachmentJson(Cursor cursor) {
        try {
            JSONObject attachment = new JSONObject();
            String fileType = cursor.getString(cursor.getColumnIndex("file_type"));
            String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            int fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
            int fileDuration = cursor.getInt(cursor.getColumnIndex("file_duration"));
            int expire = cursor.getInt(cursor.getColumnIndex("file_expire"));
            attachment.put("fileType", fileType);
            attachment.put("fileName", fileName);
            attachment.put("fileSize", fileSize);
            attachment.put("fileDuration", fileDuration);
            attachment.put("expire", expire);
            return attachment;
        } catch (JSONException e) {
            ThumbnailHelper.RmsLog.logException(e);
            return null;
        }
    }

    /**
     * Walks the whole cursor and adds one entry to ids and one to maps for each message JSON, in
     * the same order. This lets applyServerResponse pair reply index i with ids[i] and maps[i].
     * Rows that yield no JSON are queued for an ERROR, delete or NOT_UPLOADABLE change. These are
     * applied as one batch before returning; a failed batch returns null and the caller stops.
     */
    private JSONArray buildUploadArray(Cursor cursor, ArrayList ids, ArrayList maps) {
        // Resets to before the first row so moveToNext visits every row wherever the caller left
        // the cursor.
        cursor.moveToPosition(-1);
        JSONArray messages = new JSONArray();
        // ids is cleared here but maps is not, so the caller passes a fresh maps list per page to
        // keep both lists aligned.
        ids.clear();
        ArrayList ops = new ArrayList();

        while (cursor.moveToNext()) {
            // Skips rows on the excluded sub id, mirroring the filter in the uploadDirtyRms query.
            if (cursor.getLong(cursor.getColumnIndex(subIdColumn)) == this.subId) {
                continue;
            }
            long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
            if (this.isSyncable(cursor)) {
                TaggedLog.verbose("is uploadable for message " + messageID);
                Map attachMap = new HashMap<String, String>();
                JSONObject message = this.buildMessageJson(cursor, attachMap);
                ThumbnailHelper.RmsLog.logVerbose("get rms syncing data: " + message);
                if (message != null) {
                    TaggedLog.verbose("Uploadable message " + messageID + ". Mark as syncing.");
                    ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
                    // An empty map is stored as null, so later code can test for a null entry to
                    // know that no attachment was uploaded.
                    maps.add(attachMap.isEmpty() ? null : attachMap);
                    messages.put(message);
                    continue;
                }

                TaggedLog.error("Invalid message " + messageID + ". Mark as error.");
                // Each change keeps the sync_state=SYNCING guard, so a row whose state changed
                // since it was marked is not touched.
                ops.add(ContentProviderOperation.newUpdate(rmsUri).withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR()).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageID, null).build());
            } else {
                int isDeleted = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Sms.get_DELETED()));
                // Deleted rows that fail isSyncable are removed locally. Others are parked as
                // NOT_UPLOADABLE so the next page query no longer returns them.
                if (isDeleted != 0) {
                    CloudSyncLog.logInfo("RmsSyncer", "Unuploadable deleted rms-message " + messageID + ". Remove from database.");
                    ops.add(ContentProviderOperation.newDelete(rmsUri).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageID, null).build());
                } else {
                    TaggedLog.verbose("Unuploadable rms-message " + messageID);
                    ops.add(ContentProviderOperation.newUpdate(rmsUri).withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_NOT_UPLOADABLE()).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageID, null).build());
                }
            }
        }

        try {
            // Applying these changes moves the rejected rows out of SYNCING; without it they would
            // be fetched again on every page.
            this.resolver.applyBatch("rms", ops);
            return messages;
        } catch (RemoteException e) {
            ThumbnailHelper.RmsLog.logException(e);
            return null;
        } catch (OperationApplicationException e) {
            ThumbnailHelper.RmsLog.logException(e);
            return null;
        }
    }

    /**
     * Returns a request object with path and params, or null when the attachment upload fails, the
     * type cannot be mapped, encryption fails or a JSON put throws. A deleted row with a server
     * source becomes a delete request with empty params. Any other row, including a deleted one
     * the server never received, becomes a full upload of its content.
     */
    private JSONObject buildMessageJson(Cursor cursor, Map attachMap) {
        boolean deleted = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Sms.get_DELETED())) > 0;
        String source = cursor.getString(cursor.getColumnIndex(ExtraTelephony.Sms.get_SOURCE()));
        JSONObject params = new JSONObject();
        try {
            String path;
            // A row that is not deleted, or is deleted but has no source, has no server copy to
            // delete. So its full content is sent and carries the deleted flag.
            if (!deleted || TextUtils.isEmpty(source)) {
                int rmsStatus = cursor.getInt(cursor.getColumnIndex("rms_status"));
                int rmsType = cursor.getInt(cursor.getColumnIndex("rms_type"));
                long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
                String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                JSONObject attachment = this.buildAttachmentJson(cursor);
                String uploadPath;
                // The full file is preferred and the thumbnail is uploaded only when file_path is
                // empty. With neither path set, no upload happens and attachMap stays empty.
                if (!TextUtils.isEmpty(filePath)) {
                    uploadPath = filePath;
                } else {
                    uploadPath = thumbPath;
                }

                if (!TextUtils.isEmpty(uploadPath) && !this.attachmentUploader.uploadFile(messageId, new File(uploadPath), attachment, attachMap)) {
                    ThumbnailHelper.RmsLog.logError("upload " + (TextUtils.equals(uploadPath, filePath) ? "" : "thumb ") + "attachment failed");
                    return null;
                }

                // These keys are read back from attachMap after uploadFile. Without an upload they
                // are null, and JSONObject.put with a null value leaves the matching content key
                // out.
                String fileLink = (String) attachMap.get("key_fileId");
                String fileTag = (String) attachMap.get("key_fileTag");
                String recordId = (String) attachMap.get("key_recordId");
                long messageBindId = this.getBindId(cursor, source);
                JSONObject content = new JSONObject();
                String address = cursor.getString(cursor.getColumnIndex("rms_address"));
                long localTime = cursor.getLong(cursor.getColumnIndex("date"));
                long serverTime = cursor.getLong(cursor.getColumnIndex("date_sent"));
                int read = cursor.getInt(cursor.getColumnIndex("read"));
                int seen = cursor.getInt(cursor.getColumnIndex("seen"));
                int locked = cursor.getInt(cursor.getColumnIndex("locked"));
                int status;
                long folder;
                // Maps local type and status to the server's status and folder. Type 1 gives
                // status 0, folder 0. Type 2 or 4 gives folder 1 with status 1 for rms_status 2,
                // status 2 for rms_status 3, and otherwise 0. Type 5 gives status 1, folder 1.
                // Example: type 2 with rms_status 3 sends status 2, folder 1, which
                // toContentValues reads back as type 2, rms_status 3.
                if (rmsType == 1) {
                    status = 0;
                    folder = 0L;
                } else if (rmsType == 2 || rmsType == 4) {
                    folder = 1L;
                    if (rmsStatus == 2) {
                        status = 1;
                    } else if (rmsStatus == 3) {
                        status = 2;
                    } else {
                        status = 0;
                    }
                } else if (rmsType == 5) {
                    status = 1;
                    folder = 1L;
                } else {
                    status = -1;
                    folder = -1L;
                }

                if (folder == -1L || status == -1) {
                    TaggedLog.warn("Cannot identify rms-message type");
                    return null;
                }

                String body = cursor.getString(cursor.getColumnIndex("rms_body"));
                // The snippet is derived from the plain body before any encryption, so it can be
                // encrypted separately below.
                String snippet = MmsSmsUtils.limitLength(body);
                int msgType = cursor.getInt(cursor.getColumnIndex("rms_message_type"));
                int errorCode = cursor.getInt(cursor.getColumnIndex("rms_error_code"));
                String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                String fileType = cursor.getString(cursor.getColumnIndex("file_type"));
                int fileExpire = cursor.getInt(cursor.getColumnIndex("file_expire"));
                int fileDuration = cursor.getInt(cursor.getColumnIndex("file_duration"));
                String transId = cursor.getString(cursor.getColumnIndex("trans_id"));
                int fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
                int transSize = cursor.getInt(cursor.getColumnIndex("trans_size"));
                int downloaded;
                // rms_status 3 or 5 counts as downloaded and is sent as 1; every other status
                // sends 0.
                if (rmsStatus != 3 && rmsStatus != 5) {
                    downloaded = 0;
                } else {
                    downloaded = 1;
                }

                String imdn = cursor.getString(cursor.getColumnIndex("imdn_string"));
                int imdnType = cursor.getInt(cursor.getColumnIndex("imdn_type"));
                String imdnStatus = cursor.getString(cursor.getColumnIndex("imdn_status"));
                int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
                String groupId = cursor.getString(cursor.getColumnIndex("group_chat_id"));
                String contributionId = cursor.getString(cursor.getColumnIndex("contribution_id"));
                String conversationId = cursor.getString(cursor.getColumnIndex("conversation_id"));
                String extension = cursor.getString(cursor.getColumnIndex("rms_extension"));
                int mixType = cursor.getInt(cursor.getColumnIndex("mix_type"));
                int marker = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Sms.get_MARKER()));
                int mxStatus = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Sms.get_MX_STATUS()));
                int blocked;
                // Without block support the block type column is not read and 0 is sent.
                if (blockSupported) {
                    blocked = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Sms.get_BLOCK_TYPE()));
                } else {
                    blocked = 0;
                }

                // Only rows that already have a server source send an id.
                if (source != null) {
                    content.put("id", source);
                }

                content.put("address", address);
                content.put("localTime", localTime);
                content.put("serverTime", serverTime);
                content.put("read", read);
                content.put("seen", seen);
                content.put("locked", locked == 1);
                content.put("status", status);
                content.put("type", 2);
                content.put("folder", folder);
                //加密相关
                KeyEntry keyEntry = MmsSmsUtils.getKeyEntry();
                // With a key entry, body and snippet are both encrypted and encryptInfo is
                // attached; if either result is empty, the whole message is dropped. Without a
                // key, the plain body is sent with no snippet or encryptInfo, and only an error is
                // logged.
                if (keyEntry != null) {
                    TaggedLog.verbose("===start encrypt rms===");
                    body = MmsSmsUtils.encryptBody(body, keyEntry);
                    String encryptedSnippet = MmsSmsUtils.encryptBody(snippet, keyEntry);
                    if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(encryptedSnippet)) {
                        content.put("encryptInfo", keyEntry.toJson());
                        content.put("snippet", encryptedSnippet);
                    } else {
                        TaggedLog.error("Encrypt rms body failed!");
                        return null;
                    }
                } else {
                    TaggedLog.error("keyEntry rms is null!");
                }

                content.put("body", body);
                content.put("msgType", msgType);
                content.put("error", errorCode);
                content.put("fileName", fileName);
                content.put("fileType", fileType);
                content.put("expire", fileExpire);
                content.put("fileDuration", fileDuration);
                content.put("fileSize", fileSize);
                content.put("downloaded", downloaded);
                content.put("fileLink", fileLink);
                content.put("fileTag", fileTag);
                content.put("fileId", recordId);
                content.put("imdn", imdn);
                content.put("imdnType", imdnType);
                content.put("imdnStatus", imdnStatus);
                content.put("timestamp", timestamp);
                content.put("groupId", groupId);
                content.put("contributionId", contributionId);
                content.put("conversationId", conversationId);
                content.put("deleted", deleted);
                content.put("extention", extension);
                content.put("mixType", mixType);
                JSONObject extraInfo = new JSONObject();
                extraInfo.put("transId", transId);
                extraInfo.put("rawaddress", address);
                extraInfo.put("filePath", filePath);
                // transSize is left out of extraInfo for rms_status 1 and 2.
                if (rmsStatus != 1 && rmsStatus != 2) {
                    extraInfo.put("transSize", transSize);
                }

                extraInfo.put("thumbPath", thumbPath);
                // favoriteDate is carried only for locked rows; toContentValues restores it under
                // the same condition.
                if (locked > 0) {
                    extraInfo.put("favoriteDate", cursor.getLong(cursor.getColumnIndex(ExtraTelephony.Sms.get_FAVORITE_DATE())));
                }

                // extraInfo is sent as a nested JSON string, which toContentValues parses back.
                content.put("extraInfo", extraInfo.toString());
                content.put("deleted", deleted);
                content.put("tag", marker);
                content.put("bindId", messageBindId);
                content.put("mxStatus", mxStatus);
                content.put("blocked", blocked);
                content.put("version", MmsSmsUtils.getAppVersionName(this.context));
                content.put("subject", "");
                content.put("transport", 0);
                // The full-upload path carries no message id, while the delete path below embeds
                // the server source.
                path = String.format("/mic/sms/v3.1/user/full", Long.valueOf(messageBindId));
                params.put("content", content);
                params.put("userId", this.account.name);
            } else {
                path = String.format("/mic/sms/v3/user/full/%s/delete", source);
            }

            JSONObject request = new JSONObject();
            request.put("path", path);
            request.put("params", params);
            return request;
        } catch (JSONException e) {
            ThumbnailHelper.RmsLog.logException(e);
            // A JSON failure counts as a parse exception, and the null return makes
            // buildUploadArray mark the row ERROR.
            this.syncResult.stats.numParseExceptions = this.syncResult.stats.numParseExceptions + 1L;
            return null;
        }
    }


    /**
     * Turns a server entry into columns for the local row. Attachment data from the just-finished
     * upload takes precedence over the entry's fileLink, fileTag and fileId, and blank values
     * become empty strings. Returns null for an unknown status or folder, a status-1 entry outside
     * folder 1, or an empty decrypted body. The declared E2eeException and InterruptedException
     * pass through to the caller.
     */
    public ContentValues toContentValues(JSONObject json, Map attachData) throws E2eeException, InterruptedException {
        ContentValues cv = new ContentValues();
        String source = json.optString("id");
        String marker = json.optString("tag");
        boolean deleted = json.optBoolean("deleted");
        int blockType = json.optInt("blocked");
        cv.put(ExtraTelephony.Sms.get_SOURCE(), source);
        cv.put(ExtraTelephony.Sms.get_DELETED(), deleted);
        cv.put(ExtraTelephony.Sms.get_MARKER(), marker);
        cv.put(ExtraTelephony.Sms.get_ACCOUNT(), account.name);

        // Block types at or below NONE_BUT_MUTE are not written, so an update keeps whatever the
        // row already holds.
        if (blockSupported && blockType > ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE()) {
            cv.put(ExtraTelephony.Sms.get_BLOCK_TYPE(), blockType);
        }

        // A deleted entry needs only its identity columns, so the body and attachment columns are
        // left unwritten.
        if (deleted) {
            return cv;
        }

        String fileName = json.optString("fileName");
        boolean isAttachDownloaded = json.optInt("downloaded") == 1;
        String fileId = attachData == null ? null : (String) attachData.get("key_fileId");
        String fileTag = attachData == null ? null : (String) attachData.get("key_fileTag");
        String recordId = attachData == null ? null : (String) attachData.get("key_recordId");
        if (TextUtils.isEmpty(fileId)) {
            fileId = json.optString("fileLink");
        }
        fileId = TextUtils.isEmpty(fileId) ? "" : fileId;

        if (TextUtils.isEmpty(fileTag)) {
            fileTag = json.optString("fileTag");
        }
        fileTag = TextUtils.isEmpty(fileTag) ? "" : fileTag;

        if (TextUtils.isEmpty(recordId)) {
            recordId = json.optString("fileId");
        }
        recordId = TextUtils.isEmpty(recordId) ? "" : recordId;

        // The defaults describe an incoming, downloaded row (type 1, rms_status 3), and the switch
        // below adjusts them. Example: status 0, folder 0, downloaded 0 gives type 1, rms_status
        // 0. Status 1, folder 1 gives type 5, rms_status 2.
        int rmsType = 1;
        int rmsStatus = 3;
        int status = json.optInt("status");
        int folder = json.optInt("folder");
        switch (status) {
            case 0:
                if (folder == 0) {
                    if (!isAttachDownloaded) {
                        rmsStatus = 0;
                    }
                } else if (folder == 1) {
                    rmsType = 2;
                } else {
                    TaggedLog.warn("Cannot identify rms folder=" + folder);
                    return null;
                }
                break;
            case 1:
                if (folder != 1) {
                    TaggedLog.error("A failed rms-message isn't in sent folder");
                    return null;
                }
                rmsType = 5;
                rmsStatus = 2;
                break;
            case 2:
                // A delivered entry outside folder 1 is only logged and is still stored as type 2.
                if (folder != 1) {
                    TaggedLog.error("A delivered rms-message isn't in sent folder");
                }
                rmsType = 2;
                break;
            default:
                TaggedLog.warn("Cannot identify rms-status=" + status + " for a rms message");
                return null;
        }

        long simId;
        // The sim id column is derived from the entry's bind id through the resolver lookup.
        long bindId = MmsSmsUtils.optLongField(json, "bindId");
        simId = MmsSmsUtils.getSimIdForBindId(resolver, bindId);
        long localTime = MmsSmsUtils.optLongField(json, "localTime");
        long serverTime = MmsSmsUtils.optLongField(json, "serverTime");
        int readStatus = json.optInt("read");
        int seenStatus = json.optInt("seen");
        int lockedStatus = json.optBoolean("locked") ? 1 : 0;
        //解密相关
        TaggedLog.verbose("===start decrypt rms===");
        // An empty result covers both an empty body and a decryption that yields nothing, and
        // either drops the entry.
        String decryptedBody = MmsSmsUtils.decryptBody(json.optString("body"), json.optJSONObject("encryptInfo"));
        if (TextUtils.isEmpty(decryptedBody)) {
            TaggedLog.error("Empty body for a rms message");
            return null;
        }

        int messageType = json.optInt("msgType");
        int errorCode = json.optInt("error");
        String fileType = json.optString("fileType");
        int expire = json.optInt("expire");
        int fileDuration = json.optInt("fileDuration");
        int fileSizeNum = json.optInt("fileSize");
        String imdnInfo = json.optString("imdn");
        int imdnType = json.optInt("imdnType", 0);
        String imdnStatus = json.optString("imdnStatus");
        int timeStamp = json.optInt("timestamp");
        String groupId = json.optString("groupId");
        String contributionId = json.optString("contributionId");
        String conversationId = json.optString("conversationId");
        String extension = json.optString("extention");
        int mixType = json.optInt("mixType", 0);
        int mxStatus = json.optInt("mxStatus");

        cv.put("date", localTime);
        cv.put("date_sent", serverTime);
        cv.put("read", readStatus);
        cv.put("seen", seenStatus);
        cv.put("locked", lockedStatus);
        cv.put("rms_status", rmsStatus);
        cv.put("rms_type", rmsType);
        cv.put("rms_body", decryptedBody);
        cv.put("rms_message_type", messageType);
        cv.put("rms_error_code", errorCode);
        cv.put("file_name", fileName);
        cv.put("file_type", fileType);
        cv.put("file_expire", expire);
        cv.put("file_duration", fileDuration);
        cv.put("file_size", fileSizeNum);
        cv.put("imdn_string", imdnInfo);
        cv.put("imdn_type", imdnType);
        cv.put("imdn_status", imdnStatus);
        cv.put("timestamp", timeStamp);
        cv.put("group_chat_id", groupId);
        cv.put("contribution_id", contributionId);
        cv.put("conversation_id", conversationId);
        cv.put("rms_extension", extension);
        cv.put("mix_type", mixType);
        cv.put(ExtraTelephony.Sms.get_BIND_ID(), bindId);
        cv.put(ExtraTelephony.Mms.get_FILE_ID(), fileId);
        cv.put("file_tag", fileTag);
        cv.put("file_record", recordId);
        cv.put(subIdColumn, simId);

        // extraInfo is optional. If it is missing or malformed, trans_id, the file paths,
        // trans_size, rms_address and the favorite date are not written, and the rest of cv is
        // still returned.
        try {
            if (!TextUtils.isEmpty(json.optString("extraInfo"))) {
                JSONObject extraInfo = new JSONObject(json.optString("extraInfo"));
                cv.put("trans_id", extraInfo.optString("transId"));
                cv.put("file_path", extraInfo.optString("filePath"));
                cv.put("thumb_path", extraInfo.optString("thumbPath"));
                cv.put("trans_size", extraInfo.optString("transSize"));
                cv.put("rms_address", extraInfo.optString("rawaddress"));
                if (lockedStatus > 0) {
                    // The favorite date arrives as a string and is parsed to a Long, defaulting to
                    // 0 when absent.
                    Long favoriteDate = Long.valueOf(extraInfo.optString("favoriteDate", "0"));
                    favoriteDate.longValue();
                    cv.put(ExtraTelephony.Mms.get_FAVORITE_DATE(), favoriteDate);
                }
            }
        } catch (JSONException e) {
            ThumbnailHelper.RmsLog.logException(e);
            TaggedLog.error("error parsing extraInfo json");
        }

        cv.put(ExtraTelephony.Sms.get_MX_STATUS(), mxStatus);
        return cv;
    }

    /**
     * Applies the server's per-item results, pairing list index i with ids[i] and maps[i]. ok with
     * an entry rewrites the row; ok without one deletes the row and its uploaded file. Error codes
     * 10008 and 20014 set ERROR, 32004 resets the bind id once, and other codes return the row to
     * DIRTY. Returns false on a top-level error or any caught exception, otherwise true, even for
     * a result that is neither ok nor error.
     */
    private boolean applyServerResponse(JSONObject json, ArrayList ids, ArrayList maps) {
        boolean retval = true;
        try {
            String result = json.optString("result");
            CloudSyncLog.logInfo("RmsSyncer", "result=" + result + " code=" + json.optInt("code") + " description=" + json.optString("description"));
            if (result.equals("ok")) {
                JSONObject data = json.getJSONObject("data");
                JSONArray list = data.getJSONArray("list");
                TaggedLog.verbose("Integrating " + list.length() + " messages...");
                ArrayList ops = new ArrayList();
                int updates = 0;
                int deletes = 0;
                int skipped = 0;

                int index;
                Long boxedId;
                long id;
                for (index = 0; index < list.length(); ++index) {
                    // Indexing ids by reply position relies on the reply listing items in the
                    // order they were sent.
                    boxedId = (Long) ids.get(index);
                    id = boxedId.longValue();
                    JSONObject message = list.getJSONObject(index);
                    String optString = message.optString("result");
                    int code = message.optInt("code");
                    String description = message.optString("description");
                    CloudSyncLog.logInfo("RmsSyncer", "item id=" + id + " result=" + optString + " code=" + code + " description=" + description);
                    if (optString.equals("ok")) {
                        if (message.getJSONObject("data").has("entry")) {
                            ContentValues values = this.toContentValues(message.getJSONObject("data").getJSONObject("entry"), (Map) maps.get(index));
                            if (values != null) {
                                ops.add(ContentProviderOperation.newUpdate(rmsSyncUri).withValues(values).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null).build());
                                ++updates;
                                syncResult.stats.numUpdates++;
                            } else {
                                // A reply entry that toContentValues rejects marks the row ERROR,
                                // so neither query in uploadDirtyRms picks it up again.
                                ops.add(ContentProviderOperation.newUpdate(rmsSyncUri).withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR()).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null).build());
                                ++skipped;
                                syncResult.stats.numSkippedEntries++;
                            }
                        } else {
                            CloudSyncLog.logInfo("RmsSyncer", "delete item id " + id);
                            // No entry in an ok reply means the server dropped the message, so the
                            // local row is deleted.
                            ops.add(ContentProviderOperation.newDelete(rmsSyncUri).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND " + "_id" + "=" + id, null).build());
                            // delete old attachments
                            if (maps.get(index) != null) {
                                // The stored fileTag string is parsed with Long.valueOf before
                                // being passed on with the record id.
                                attachmentUploader.deleteRcsFile((String) ((Map) maps.get(index)).get("key_recordId"), Long.valueOf((String) ((Map) maps.get(index)).get("key_fileTag")));
                            }
                            ++deletes;
                            syncResult.stats.numDeletes++;
                        }
                    } else if (optString.equals("error")) {
                        ++skipped;
                        syncResult.stats.numSkippedEntries++;
                        // 10008 and 20014 are treated as parameter errors and flag the row ERROR.
                        // 32004 means an invalid bind id, and any other code returns the row to
                        // DIRTY for a later pass.
                        if (code != 10008 && code != 20014) {
                            if (code == 32004) {
                                // Asks for a fresh bind id; the flag is written only when it is
                                // not already set.
                                if (!MmsSmsUtils.needRequestBindId(context)) {
                                    MmsSmsUtils.setNeedRequestBindId(context, true);
                                }

                                ContentValues values = new ContentValues();
                                // Example: when id 12 gets 32004, its bind id, marker and source
                                // are cleared and it goes back to DIRTY, so a later upload
                                // resolves a new bind id through getBindId. If id 12 gets 32004
                                // again in this instance, it is set to ERROR.
                                if (invalidBindIds.contains(boxedId)) {
                                    CloudSyncLog.logError("RmsSyncer", "Repeated invalid bind id!");
                                    values.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
                                } else {
                                    invalidBindIds.add(boxedId);
                                    CloudSyncLog.logWarn("RmsSyncer", "Invalid bind id. Resetting bind id.");
                                    values.put(ExtraTelephony.Sms.get_BIND_ID(), 0);
                                    values.put(ExtraTelephony.Sms.get_MARKER(), 0);
                                    values.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY());
                                    values.put(ExtraTelephony.Sms.get_SOURCE(), (String) null);
                                }

                                ops.add(ContentProviderOperation.newUpdate(rmsSyncUri).withValues(values).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null).build());
                            } else {
                                ops.add(ContentProviderOperation.newUpdate(rmsSyncUri).withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY()).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null).build());
                            }
                        } else {
                            CloudSyncLog.logWarn("RmsSyncer", "Parameter error. Setting error flag.");
                            ContentValues values = new ContentValues();
                            values.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
                            ops.add(ContentProviderOperation.newUpdate(rmsSyncUri).withValues(values).withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + id, null).build());
                        }
                    }
                }

                // Applied once after the loop. If it fails, none of this page's rows leave SYNCING
                // and the method returns false.
                resolver.applyBatch("rms", ops);
                CloudSyncLog.logInfo("RmsSyncer", updates + " updated, " + deletes + " deleted and " + skipped + " skipped.");
            } else if (result.equals("error")) {
                CloudSyncLog.logWarn("RmsSyncer", json.optString("reason"));
                retval = false;
            }
        } catch (JSONException e) {
            CloudSyncLog.logError("RmsSyncer", e.getMessage());
            syncResult.stats.numParseExceptions++;
            retval = false;
        } catch (RemoteException e) {
            CloudSyncLog.logError("RmsSyncer", e.getMessage());
            retval = false;
        } catch (OperationApplicationException e) {
            CloudSyncLog.logError("RmsSyncer", e.getMessage());
            retval = false;
        } catch (SyncException e) {
            CloudSyncLog.logError("RmsSyncer", e.getMessage());
            syncResult.stats.numParseExceptions++;
            retval = false;
        } catch (E2eeException e) {
            CloudSyncLog.logError("RmsSyncer", "decryptBody get key entry failed, errCode: " + e.code + ", msg: " + e.getMessage());
            retval = false;
        } catch (InterruptedException e) {
            CloudSyncLog.logError("RmsSyncer", "decryptBody InterruptedException: " + e);
            retval = false;
        }
        return retval;
    }

    /**
     * Fetches every attachment whose row has need_download set and is not deleted, five rows per
     * query, newest first. Results collect in three lists and are flushed at five entries or on
     * the cursor's last row. The loop ends only when a fresh query finds no rows, so success must
     * clear the flag and failure must delete the row. Returns false only when interrupted; losing
     * Wi-Fi under wifiOnly returns true.
     */
    public boolean downloadRcsAttachments() {
        TaggedLog.verbose("start downloadRcsAttachment ...");
        ArrayList updates = new ArrayList();
        ArrayList success = new ArrayList();
        ArrayList failed = new ArrayList();
        Cursor cursor = null;

        try {
            // nextAttachmentCursor returns the same cursor moved on, or a fresh one after closing
            // the spent one; the finally block closes whichever cursor is current.
            while ((cursor = this.nextAttachmentCursor(cursor)) != null) {
                if (Thread.currentThread().isInterrupted()) {
                    TaggedLog.warn("Sync interrupted!");
                    return false;
                }

                if (this.wifiOnly && !NetworkChecker.isWifiConnected(this.context)) {
                    TaggedLog.verbose("No wifi, bail out.");
                    return true;
                }

                long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
                String fileId = cursor.getString(cursor.getColumnIndex(ExtraTelephony.Mms.get_FILE_ID()));
                String recordId = cursor.getString(cursor.getColumnIndex("file_record"));
                int fileSize = cursor.getInt(cursor.getColumnIndex("file_size"));
                String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                String thumbPath = cursor.getString(cursor.getColumnIndex("thumb_path"));
                int rmsMessageType = cursor.getInt(cursor.getColumnIndex("rms_message_type"));
                // A row with no file id cannot be fetched. It is counted as failed, which deletes
                // it at the next flush.
                if (TextUtils.isEmpty(fileId)) {
                    CloudSyncLog.logError("RmsSyncer", "fileId for " + messageID + " is null or empty");
                    failed.add(messageID);
                } else {
                    // downloadSingleFile may append provider operations to updates; these count
                    // toward the flush threshold and are applied by applyPendingOps.
                    if (!this.attachmentUploader.downloadSingleFile(updates, messageID, recordId, fileId, rmsMessageType, filePath, thumbPath, fileSize)) {
                        CloudSyncLog.logWarn("RmsSyncer", "Invalid data for " + messageID + ", file id: ***");
                        failed.add(messageID);
                    } else {
                        CloudSyncLog.logWarn("RmsSyncer", "success for " + messageID);
                        success.add(messageID);
                    }
                }

                // Flushing on the last row has to happen before nextAttachmentCursor queries
                // again; otherwise the same rows would come back still flagged.
                if (success.size() + failed.size() + updates.size() >= 5 || cursor.isLast()) {
                    this.clearNeedDownloadFlag(success);
                    this.deleteUndownloadable(failed);
                    this.applyPendingOps(updates);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }

        }

        TaggedLog.verbose("end downloadRcsAttachment");
        return true;
    }

    /**
     * Advances the current page or, once it is spent, closes it and queries again. Handled rows
     * have already been flushed out of the selection, so the new query returns the next unhandled
     * rows. Returns null when the provider gives no cursor, which counts as an I/O exception, or
     * when no rows match.
     */
    private Cursor nextAttachmentCursor(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToNext()) {
                return cursor;
            }

            cursor.close();
        }

        // The LIMIT appended to the sort order caps each page at five rows.
        cursor = this.resolver.query(rmsUri, attachmentProjection, ExtraTelephony.Mms.get_NEED_DOWNLOAD() + "=1" + " AND " + ExtraTelephony.Sms.get_DELETED() + "=0", null, "date DESC LIMIT 5");
        if (cursor == null) {
            TaggedLog.error("Failed to access rms info in database");
            this.syncResult.stats.numIoExceptions++;
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        } else {
            return cursor;
        }
    }

    /**
     * Clears need_download for the given ids with one IN (...) update, then empties the list so no
     * id is sent twice. Example: ids 3 and 9 build "_id IN (3,9)". An empty list does nothing.
     */
    private void clearNeedDownloadFlag(ArrayList success) {
        if (!success.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(ExtraTelephony.Mms.get_NEED_DOWNLOAD(), 0);
            StringBuilder idList = new StringBuilder("(");

            int i;
            for (i = 0; i < success.size(); ++i) {
                if (i > 0) {
                    idList.append(',');
                }

                idList.append(String.valueOf(success.get(i)));
            }

            idList.append(')');
            TaggedLog.verbose("clear need_download flag for msgs: " + idList);
            i = this.resolver.update(rmsUri, values, "_id IN " + idList, null);
            TaggedLog.verbose(i + "/" + success.size() + " has been cleared need_download flag");
            success.clear();
        }

    }

    /**
     * Deletes the given ids from RmsContract.rmsLogUri with one IN (...) selection and then
     * empties the list; an empty list does nothing.
     */
    private void deleteUndownloadable(ArrayList failed) {
        if (!failed.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(ExtraTelephony.Mms.get_NEED_DOWNLOAD(), 0);
            StringBuilder idList = new StringBuilder("(");

            int i;
            for (i = 0; i < failed.size(); ++i) {
                if (i > 0) {
                    idList.append(',');
                }

                idList.append(String.valueOf(failed.get(i)));
            }

            idList.append(')');
            TaggedLog.verbose("delete undownloadable msg: " + idList);
            i = this.resolver.delete(RmsContract.rmsLogUri, "_id IN " + idList, null);
            TaggedLog.verbose(i + "/" + failed.size() + " has been delete for undownloabable");
            failed.clear();
        }

    }

    /**
     * The list is cleared only after a successful batch. On failure the operations stay queued and
     * are tried again with the next flush.
     */
    private void applyPendingOps(ArrayList ops) {
        try {
            this.resolver.applyBatch("rms", ops);
            ops.clear();
        } catch (RemoteException e) {
            ThumbnailHelper.RmsLog.logError(e.getMessage());
        } catch (OperationApplicationException e) {
            ThumbnailHelper.RmsLog.logError(e.getMessage());
        }

    }

    /**
     * Uploads all dirty rows in pages of five. A single update first switches to SYNCING every
     * DIRTY row with this account or none, not on the excluded sub id, and with block type at most
     * NONE_BUT_MUTE. Each page is then read, converted by buildUploadArray, posted and settled by
     * applyServerResponse. Returns true when a query finds no rows, and false on interruption, a
     * missing cursor, a failed batch or an empty or unparsable reply.
     */
    public boolean uploadDirtyRms() {
        TaggedLog.verbose("Start rms uploading...");
        ContentValues values = new ContentValues(1);
        values.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING());
        String dirtyRmsSelection = subIdColumn + "!=" + this.subId + " AND " + "(" + ExtraTelephony.Sms.get_ACCOUNT() + " IS NULL" + " OR " + ExtraTelephony.Sms.get_ACCOUNT() + "=?" + ")" + " AND " + ExtraTelephony.Sms.get_BLOCK_TYPE() + "<=" + ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE() + " AND " + ExtraTelephony.Sms.get_SYNC_STATE() + "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY();
        // Marking first fixes the set of rows this pass handles; rows that turn DIRTY afterwards
        // wait for the next pass.
        this.resolver.update(rmsUri, values, dirtyRmsSelection, new String[]{this.account.name});
        // In wifi-only mode without Wi-Fi, the page query selects only deletions of rows the
        // server already has and rms_message_type 0 rows.
        boolean isOnlyDeleting = this.wifiOnly && !NetworkChecker.isWifiConnected(this.context);
        String dirtyRmsCondition = subIdColumn + "!=" + this.subId + " AND " + ExtraTelephony.Sms.get_SYNC_STATE() + "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING();
        if (isOnlyDeleting) {
            TaggedLog.verbose("Wifi-only check: upload delete only");
            dirtyRmsCondition = dirtyRmsCondition + " AND ((" + ExtraTelephony.Sms.get_DELETED() + "=1 AND " + ExtraTelephony.Sms.get_SOURCE() + " IS NOT NULL) OR (rms_message_type=0))";
        } else {
            TaggedLog.verbose("Wifi-only check: upload all");
        }
        // The LIMIT in the sort order sets the page size to five.
        String sortByFetchCount = "date DESC LIMIT 5";

        do {
            if (Thread.currentThread().isInterrupted()) {
                TaggedLog.warn("Rms sync interrupted!");
                return false;
            }

            ArrayList attachMaps = new ArrayList();
            ArrayList messageIds = new ArrayList();
            Cursor cursor = this.resolver.query(rmsUri, messageProjection, dirtyRmsCondition, null, sortByFetchCount);
            if (cursor == null) {
                TaggedLog.error("Failed to access dirty rms-messages info in database");
                this.syncResult.stats.numIoExceptions++;
                return false;
            }

            String updateData;
            try {
                // lets the handlers below catch failures of the encryption helpers
                if (false) {
                    throw (E2eeException) null;
                }
                if (false) {
                    throw (InterruptedException) null;
                }
                TaggedLog.verbose("Got " + cursor.getCount() + " dirty rms-messages from database");
                if (cursor.getCount() == 0) {
                    TaggedLog.verbose("No more dirty rms-messages. Normal exit.");
                    return true;
                }

                TaggedLog.verbose("Making json data for dirty rms-messages...");
                // Fresh lists per page keep the ids and attachment maps aligned with this page's
                // request array.
                JSONArray array = buildUploadArray(cursor, messageIds, attachMaps);
                if (array == null) {
                    TaggedLog.error("null rms data string");
                    return false;
                }

                updateData = array.toString();
            } catch (E2eeException e) {
                CloudSyncLog.logError("RmsSyncer", "encryptBody get key entry failed, errCode: " + e.code + ", msg: " + e.getMessage());
                return false;
            } catch (InterruptedException e) {
                TaggedLog.error("encryptBody InterruptedException: " + e);
                return false;
            } finally {
                cursor.close();
            }

            // No row on this page could be sent, and each has left SYNCING, so the next page is
            // fetched.
            if (updateData.equals("[]")) {
                TaggedLog.verbose("No uploadable rms items.");
                continue;
            }

            // The whole page goes in one request. An empty reply stops the pass with this page's
            // rows still SYNCING.
            String response = MmsSmsUtils.uploadDirtyMessages(this.account, this.syncSession, this.syncResult, updateData);
            if (TextUtils.isEmpty(response)) {
                TaggedLog.warn("No response from server. Sync rms bail.");
                return false;
            }

            TaggedLog.verbose("Parsing server update for uploaded rms-messages...");

            try {
                JSONObject json = new JSONObject(response);
                // A false result stops the pass; a true one loops round to fetch the next page.
                if (!this.applyServerResponse(json, messageIds, attachMaps)) {
                    return false;
                }
            } catch (JSONException e) {
                ThumbnailHelper.RmsLog.logException(e);
                this.syncResult.stats.numParseExceptions++;
                return false;
            }
        } while (true);
    }

    /**
     * Hands the operations to MmsSmsUtils.applyBatchWithSplit under the rms authority with this
     * pass's SyncResult; provider exceptions propagate to the caller.
     */
    public void applyOperations(ArrayList ops) throws OperationApplicationException, RemoteException {
        MmsSmsUtils.applyBatchWithSplit(this.resolver, "rms", ops, this.syncResult);
    }

    static {
        // Runs once when the class loads. subIdColumn must be set before the projection below uses
        // it.
        blockSupported = MiuiUtils.isGlobalMiui();
        subIdColumn = blockSupported ? "sim_id" : "sub_id";

        // The projection has 44 columns. Slot order does not matter because every read looks its
        // column up by name with getColumnIndex.
        String[] projection = new String[44];
        projection[0] = "_id";
        projection[1] = "rms_address";
        projection[2] = "date";
        projection[3] = "date_sent";
        projection[4] = "read";
        projection[5] = "seen";
        projection[6] = "locked";
        projection[7] = "rms_status";
        projection[8] = "rms_type";
        projection[9] = "rms_body";
        projection[10] = "rms_message_type";
        projection[11] = "rms_error_code";
        projection[12] = "file_name";
        projection[13] = "file_type";
        projection[14] = "file_path";
        projection[15] = "file_expire";
        projection[16] = "file_duration";
        projection[17] = "thumb_path";
        projection[18] = "trans_id";
        projection[19] = "file_size";
        projection[20] = "trans_size";
        projection[21] = "imdn_string";
        projection[22] = "imdn_type";
        projection[23] = "imdn_status";
        projection[24] = "timestamp";
        projection[25] = "group_chat_id";
        projection[26] = "contribution_id";
        projection[27] = "conversation_id";
        projection[28] = "rms_extension";
        projection[29] = "mix_type";
        projection[30] = "file_tag";
        projection[31] = "file_record";
        projection[32] = ExtraTelephony.Sms.get_FAVORITE_DATE();
        projection[33] = ExtraTelephony.Sms.get_TIMED();
        projection[34] = ExtraTelephony.Sms.get_DELETED();
        projection[35] = ExtraTelephony.Mms.get_FILE_ID();
        projection[36] = ExtraTelephony.Mms.get_NEED_DOWNLOAD();
        projection[37] = ExtraTelephony.Sms.get_ACCOUNT();
        projection[38] = ExtraTelephony.Sms.get_MARKER();
        projection[39] = ExtraTelephony.Sms.get_SOURCE();
        projection[40] = ExtraTelephony.Sms.get_BIND_ID();
        projection[41] = subIdColumn;
        projection[42] = ExtraTelephony.Sms.get_MX_STATUS();
        projection[43] = ExtraTelephony.Sms.get_BLOCK_TYPE();
        messageProjection = projection;
        // Must list every column that downloadRcsAttachments reads from a pending row.
        attachmentProjection = new String[]{"_id", ExtraTelephony.Mms.get_FILE_ID(), "file_record", "file_path", "thumb_path", "rms_message_type", "file_size"};
    }
}
