/*
 * Moves message attachment files between local storage and a cloud service under the
 * "sms"/"default" sync key, using the "rcs" type. downloadSingleFile saves one asset under a
 * unique local path and, through createThumb, may queue a thumb_path update on a list of
 * operations that the caller owns and applies. uploadFile uploads a file as an asset, wraps it in
 * one record, uploads that record through PdcSyncer and puts the server ids into the caller's map.
 * deleteRcsFile sends a delete request and retries retriable failures through waitAndRetry.
 */
package sms.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.miui.micloudsync.miprofile.MiProfileClientUpload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONObject;

import sync.adapter.SyncServerAdapter;
import app.cloud.Asset;
import app.cloud.AssetUploader;
import app.media.ThumbnailHelper;
import sync.BaseResult;
import sync.PdcSyncer;
import sync.RequestFactory;
import sync.SyncException;
import sync.SyncRecord;
import sync.UploadBatch;

public class RmsSyncer {
    /**
     * The one sync key used by delete requests, downloads and uploads.
     */
    private SyncServerAdapter syncKey = new SyncServerAdapter("sms", "default");

    private RequestFactory rmsClient = new RequestFactory(this.syncKey);

    private PdcSyncer uploader;

    private Context context;

    public RmsSyncer(Context c) {
        this.context = c;
        this.uploader = new PdcSyncer(this.context);
    }

    /**
     * Joins the result's success flag, reason, code, description and retry flag into one log line;
     * a NullPointerException from the result yields a fallback string instead.
     */
    private String describeResult(BaseResult result) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("isSuccess:").append(result.isSuccess())
            .append(", result:").append(result.getReason())
            .append(", errorType:").append(result.getCode())
            .append(", description:").append(result.getDescription())
            .append(", isRetriable:").append(result.isRetriable());
            return builder.toString();
        } catch (NullPointerException e) {
            return "getResultLogString():Exception:" + e;
        }
    }

    /**
     * Takes the failure count so far, sleeps interval milliseconds and returns the count plus one;
     * it throws once the next count would exceed 5. With 4 it sleeps and returns 5; with 5 it
     * throws without sleeping.
     */
    private int waitAndRetry(int unsuccessTime, String errorInfo, long interval) throws SyncException {
        if (!TextUtils.isEmpty(errorInfo)) {
            Log.e("RmsSyncer", "Unsuccess: " + errorInfo);
        }
        if (unsuccessTime + 1 > 5) {
            throw new SyncException("retry more than 5 time(s), stop");
        }

        unsuccessTime++;

        Log.e("RmsSyncer", "increaseUnsuccessTime(): wait and retry for the " + unsuccessTime + " time(s)");
        try {
            // If the sleep is interrupted, the interrupt flag is restored and the retries stop.
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            ThumbnailHelper.RmsLog.logError(e.getMessage());
            Thread.currentThread().interrupt();
            throw new SyncException("interrupted while waiting to retry");
        }
        return unsuccessTime;
    }

    /**
     * Type 3 gets a frame saved by saveVideoFrame and type 1 a decoded image; other types get no
     * thumbnail. A null operations list returns before any thumbnail is made.
     */
    private void createThumb(ArrayList operations, long id, int mediaType, File file, String expectedThumbPath) {
        String realThumbPath;
        ThumbnailHelper.RmsLog.logVerbose("create thumb for message: " + id + ", msgType: " + mediaType);

        if (operations == null) {
            return;
        }

        if (mediaType == 3) {
            realThumbPath = ThumbnailHelper.saveVideoFrame(file.getAbsolutePath(), expectedThumbPath);
        } else if (mediaType == 1) {
            realThumbPath = ThumbnailHelper.decodeAndSave(this.context, file.getAbsolutePath(), expectedThumbPath);
        } else {
            ThumbnailHelper.RmsLog.logWarn("no Thumbnail for such type: " + mediaType);

            return;
        }
        if (TextUtils.isEmpty(realThumbPath)) {
            ThumbnailHelper.RmsLog.logWarn("fail to make thumb path");
            return;
        }

        // An update is queued only when the helper wrote the thumbnail to a different path than
        // expected, and it only matches the message while it is not deleted.
        if (!TextUtils.equals(realThumbPath, expectedThumbPath)) {
            operations.add(ContentProviderOperation.newUpdate(RmsUris.messagesUri)
                    .withValue("thumb_path", realThumbPath)
                    .withSelection("_id=" + id + " AND " + ExtraTelephony.Sms.get_DELETED() + "=0", null)
                    .build());
        }
    }

    /**
     * Success returns true, a retriable error waits and retries, and every other code returns
     * false. Because waitAndRetry throws once the count would pass 5, the request is sent at most
     * six times and the sixth retriable failure ends in SyncException.
     */
    public boolean deleteRcsFile(String fileId, long deleteTime) throws SyncException {
        int unsuccessCount = 0;

        while (unsuccessCount <= 5) {
            BaseResult result;

            // A new batch is built for each attempt.
            UploadBatch batch = this.rmsClient.newUploadBatch();
            batch.add(this.rmsClient.newDeleteRequest("rcs", fileId, deleteTime));

            result = batch.fetchResult();

            if (result.isSuccess()) {
                ThumbnailHelper.RmsLog.logVerbose("deleteRcsFile() success");
                return true;
            }

            switch (result.getCode()) {
                case NEED_RESYNC:
                    ThumbnailHelper.RmsLog.logError("deleteRcsFile(): need resync");
                    return false;
                case UNRETRIABLE_ERROR:
                    ThumbnailHelper.RmsLog.logError("deleteRcsFile(): retriable: false, stop. " + describeResult(result));
                    return false;
                case RETRIABLE_ERROR:
                    unsuccessCount = waitAndRetry(unsuccessCount, describeResult(result), result.getTimestamp());
                    break;
                case AUTH_FAILED:
                    ThumbnailHelper.RmsLog.logError("deleteRcsFile(): auth failed");
                    return false;
                default:
                    ThumbnailHelper.RmsLog.logError("deleteRcsFile(): not success, unknown error");
                    return false;
            }
        }
        ThumbnailHelper.RmsLog.logError("deleteRcsFile(): unknown error");
        return false;
    }

    /**
     * Saves into the directory of filePath, or of thumbPath when filePath is empty, under a name
     * from uniqueFilePath. Returns false when recordId, fileId or both paths are empty, and on any
     * exception.
     */
    public boolean downloadSingleFile(ArrayList operations, long id, String recordId, String fileId, int msgType, String filePath, String thumbPath, int size) {
        Log.v("RmsSyncer", "start download single file");
        ThumbnailHelper.RmsLog.logVerbose("start downloadSingleFile fileId: " + fileId + ", recordId: " + recordId);

        if (TextUtils.isEmpty(recordId) || TextUtils.isEmpty(fileId)) {
            Log.e("RmsSyncer", "can't download file without recode, asset and targetFile");
            return false;
        }

        String targetPath;
        if (!TextUtils.isEmpty(filePath)) {
            targetPath = filePath;
        } else if (!TextUtils.isEmpty(thumbPath)) {
            targetPath = thumbPath;
        } else {
            targetPath = null;
        }

        if (TextUtils.isEmpty(targetPath)) {
            Log.e("RmsSyncer", "no file to save ...");
            return false;
        }

        try {
            String parentPath = ThumbnailHelper.getParentDir(targetPath);
            File parentFolder = new File(parentPath);
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            String uniquePath = ThumbnailHelper.uniqueFilePath(parentPath, ThumbnailHelper.getFileName(targetPath));
            File localFile = new File(uniquePath);
            if (!localFile.exists()) {
                // The local file is created empty before the download writes to it.
                localFile.createNewFile();
            }

            Asset asset = new Asset("rcs", fileId, size);

            AssetUploader.getInstance(this.context)
                    .download(recordId, asset, this.syncKey, localFile, null);


            // A thumbnail is made only when the downloaded file was not saved at thumbPath itself.
            if (!TextUtils.equals(thumbPath, uniquePath)) {
                createThumb(operations, id, msgType, localFile, thumbPath);
            }
            return true;
        } catch (Exception e) {
            ThumbnailHelper.RmsLog.logException(e);
        }
        return false;
    }

    /**
     * Uploads the file as an asset, using the end-to-end encryption flag from MmsSmsUtils, then
     * uploads one record holding it. Returns false when the asset is null or anything throws;
     * otherwise returns the result of uploadAll.
     */
    public boolean uploadFile(long localId, File localFile, JSONObject recordInfoObj, final Map resultMap) {
        try {
            Log.v("RmsSyncer", "start uploadFile");
            Asset asset = AssetUploader.getInstance(this.context)
                    .upload("rcs", this.syncKey, localFile, null, MmsSmsUtils.isE2eeOpen());

            ThumbnailHelper.RmsLog.logVerbose("uploadFile end with asset: " + asset);

            if (asset == null) {
                Log.w("RmsSyncer", "uploadFile(): upload file failed!");
                return false;
            }

            List syncRef = new ArrayList();
            syncRef.add(asset);

            final SyncRecord record = PdcSyncer.createRecord(null, null, null, "rcs", recordInfoObj, (Asset[]) syncRef
                    .toArray(new Asset[0]));

            ThumbnailHelper.RmsLog.logWarn("newSyncRecordForCreate record: " + record);

            boolean success = this.uploader.uploadAll(this.syncKey, new MiProfileClientUpload() {
                // Makes getNextLocalRecord return the record once and null after, so uploadAll
                // sees exactly one record.
                boolean uploaded = false;

                @Override
                public Pair getNextLocalRecord() {
                    if (this.uploaded) {
                        return null;
                    }
                    this.uploaded = true;
                    return new Pair(Long.valueOf(localId), record);
                }

                @Override
                public void onRecordUploaded(Long localId, SyncRecord syncRecord, SyncRecord remote) {
                    super.onRecordUploaded(localId, syncRecord, remote);
                    ThumbnailHelper.RmsLog.logWarn("onRecordUploaded localId: " + localId);
                    ThumbnailHelper.RmsLog.logWarn("onRecordUploaded local: " + syncRecord);
                    ThumbnailHelper.RmsLog.logWarn("onRecordUploaded remote: " + remote);

                    // resultMap belongs to the caller and is filled only when this callback runs;
                    // key_fileId is added only when the remote record has exactly one asset.
                    resultMap.put("key_fileTag", String.valueOf(remote.eTag));
                    resultMap.put("key_recordId", remote.id);

                    Asset[] assets = remote.assets;
                    if (assets == null || assets.length != 1) {
                        return;
                    }
                    resultMap.put("key_fileId", assets[0].assetId);
                }
            });
            ThumbnailHelper.RmsLog.logWarn("success: " + success);
            return success;
        } catch (Exception e) {
            ThumbnailHelper.RmsLog.logException(e);
        }
        return false;
    }
}
