/*
 * Downloads a cloud profile's thumbnail and full-size photo and stores them as the photo data row
 * of one raw contact in the contacts provider. The public static entry builds a single-use
 * instance and refuses to start if a download for that raw contact is still pending. It then
 * chooses which file ids to fetch, inserts or updates the photo data row, and starts one transfer
 * per file, making up to two attempts each. A static map shared by all instances counts the
 * pending transfers per raw contact. Each applied, rejected or finally failed transfer lowers that
 * count, and the entry is dropped at zero so the next call for that contact may start.
 */
package com.miui.micloudsync.miprofile;

import app.sync.ContactDataConverter;
import app.sync.PhotoOperations;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miui.micloudsync.miprofile.schema.MiProfileItemSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileSchema;

import download.FileRequest;
import app.transfer.TransferStep;

import exception.TransferException;

import request.ChunkUploadRequest;
import stream.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import miui.provider.BatchOperation;

import org.json.JSONObject;

import app.net.CallLogJsonCodec;

import mapping.ParamMapper;

import params.TransferParams;

import phone.PhoneNumberNormalizer;

public class MiProfileDownloader {
    private static final String TAG = "MiProfileDownloader";
    // Pending file downloads (thumbnail and/or photo) per raw contact id
    private static final ConcurrentHashMap<Long, Integer> sDownloadCounterMap = new ConcurrentHashMap<>();
    /**
     * Id of the photo data row that downloaded bytes are written into; set by setupPhotoDataRow
     * and stays 0 if the insert returns no URI.
     */
    private long mDataId;
    private Context mContext;
    /**
     * An empty string means the full photo is not downloaded; the same holds for mThumbFileId.
     */
    private String mPhotoFileId;
    private MiProfileSchema mProfile;
    private long mRawContactId;
    private String mThumbFileId;

    /**
     * Receives byte counts for one file transfer and applies the file to the contact once the
     * expected total has arrived.
     */
    private class TransferDownloadListener implements ProgressListener {
        File mFile;
        String mFileType;
        /**
         * While the total is still -1 the completion test cannot pass, because the earlier count
         * (never negative) is never below -1.
         */
        long mReceiveTotal = -1;
        long mReceived = 0;

        public TransferDownloadListener(String fileType, File file) {
            this.mFileType = fileType;
            this.mFile = file;
            MpLog.d("MiProfileDownloader", "downloading " + this.mFileType.toUpperCase() + "...");
        }

        @Override
        public void received(long size) {
            this.mReceived += size;
            // Completion is detected once the byte count reaches the total; the file is applied
            // only if the count matches exactly and the file passes checkFile.
            if (this.mReceived - size < this.mReceiveTotal && this.mReceived >= this.mReceiveTotal) {
                // The test above fires only on the call that crosses the total. With a total of
                // 1000 and chunks of 600 then 500, the second call sees 600 < 1000 and 1100 >=
                // 1000, so it enters. Because 1100 != 1000, the file is rejected and only the
                // pending count is lowered.
                if (this.mReceived != this.mReceiveTotal || !MiProfileHelper.checkFile(this.mFile)) {
                    MiProfileDownloader.this.decreaseDownloadCounter();
                    return;
                }
                MpLog.v("downloaded " + this.mFileType.toUpperCase() + ": name = " + MiProfileDownloader.this.mProfile.name.formatted + ", size = " + this.mReceiveTotal);
                MpLog.d("MiProfileDownloader", "downloaded " + this.mFileType.toUpperCase() + ": id = " + MiProfileDownloader.this.mProfile.sourceId + ", size = " + this.mReceiveTotal);
                // For a non-positive raw contact id nothing is written, and the pending count is
                // not lowered on this path.
                if (MiProfileDownloader.this.mRawContactId > 0) {
                    boolean isPhotoType = TextUtils.equals("photo", this.mFileType);
                    File photoFile = MiProfileHelper.getPhotoFile(MiProfileDownloader.this.mContext, MiProfileDownloader.this.mProfile.sourceId, this.mFileType);
                    byte[] photoBytes = MiProfileHelper.getByteFromFile(photoFile);
                    // The row's identifier is the hash code of the file id that matches this
                    // file's type, written as a string.
                    PhotoOperations.PhotoData photoData = new PhotoOperations.PhotoData(MiProfileDownloader.this.mDataId, String.valueOf((isPhotoType ? MiProfileDownloader.this.mPhotoFileId : MiProfileDownloader.this.mThumbFileId).hashCode()), this.mFileType);
                    try {
                        // A failed write is only logged; saving the photo, clearing the dirty flag
                        // and lowering the count still follow.
                        PhotoOperations.updatePhotoData2(MiProfileDownloader.this.mContext, photoData, photoBytes, false);
                    } catch (Exception e) {
                        MpLog.e("MiProfileDownloader", "updatePhotoData(): mFileType = " + this.mFileType, e);
                    }
                    // Only the full-size photo is also handed to savePhoto; the thumbnail goes
                    // only into the data row.
                    if (isPhotoType) {
                        MiProfileHelper.savePhoto(MiProfileDownloader.this.mContext, MiProfileDownloader.this.mRawContactId, photoFile);
                    }
                    MiProfileHelper.clearRawContactDirtyFlag(MiProfileDownloader.this.mContext, MiProfileDownloader.this.mRawContactId, false);
                    MiProfileDownloader.this.decreaseDownloadCounter();
                }
            }
        }

        @Override
        public void sended(long size) {
        }

        @Override
        public void setReceiveTotal(long size) {
            this.mReceiveTotal = size;
        }

        @Override
        public void setReceivePos(long size) {
        }

        @Override
        public void setSendTotal(long size) {
        }

        @Override
        public void setSendPos(long size) {
        }
    }

    private MiProfileDownloader(Context context, MiProfileSchema profile, long rawContactId) {
        this.mContext = context;
        this.mProfile = profile;
        this.mRawContactId = rawContactId;
    }

    /**
     * Returns false when a positive raw contact id already has a pending entry. A non-positive id
     * always passes this check.
     */
    private boolean checkDownloadCounter() {
        boolean z = true;
        synchronized (sDownloadCounterMap) {
            if (this.mRawContactId > 0 && sDownloadCounterMap.containsKey(Long.valueOf(this.mRawContactId))) {
                MpLog.w("MiProfileDownloader", "checkDownloadCounter(): downloading " + this.mProfile.sourceId + " with count " + sDownloadCounterMap.get(Long.valueOf(this.mRawContactId)));
                z = false;
            }
        }
        return z;
    }

    /**
     * Does nothing if the contact has no entry. With a starting count of 2, the first finished
     * file leaves 1 and the second reaches 0, which removes the entry.
     */
    private void decreaseDownloadCounter() {
        synchronized (sDownloadCounterMap) {
            if (sDownloadCounterMap.containsKey(Long.valueOf(this.mRawContactId))) {
                sDownloadCounterMap.put(Long.valueOf(this.mRawContactId), Integer.valueOf(sDownloadCounterMap.get(Long.valueOf(this.mRawContactId)).intValue() - 1));
                if (sDownloadCounterMap.get(Long.valueOf(this.mRawContactId)).intValue() <= 0) {
                    sDownloadCounterMap.remove(Long.valueOf(this.mRawContactId));
                    MpLog.i("MiProfileDownloader", "decreaseDownloadCounter(): downloaded " + this.mProfile.sourceId);
                }
            }
        }
    }

    /**
     * A null profile is ignored. A contact with pending downloads is skipped without waiting.
     */
    public static void download(Context context, MiProfileSchema profile, long rawContactId) {
        if (profile != null) {
            MiProfileDownloader downloader = new MiProfileDownloader(context, profile, rawContactId);
            if (downloader.checkDownloadCounter()) {
                downloader.download();
            }
        }
    }

    /**
     * Sent as request option 4 in every file transfer made by this class.
     */
    private static String getUserAgent(Context context) {
        return String.format("KssRC4/1.0 %s/%s S3SDK/%s", new Object[]{context.getPackageName(), CallLogJsonCodec.getVersionName(context), "0.9.0a"});
    }

    /**
     * The count is 0, 1 or 2, one for each non-empty file id. The pending check is repeated under
     * the lock, because the lock was released after checkDownloadCounter. For ids of 0 or below,
     * any existing entry is overwritten.
     */
    private boolean initDownloadCounter() {
        synchronized (sDownloadCounterMap) {
            int count = 0;
            if (!TextUtils.isEmpty(this.mThumbFileId)) {
                count = 1;
            }
            if (!TextUtils.isEmpty(this.mPhotoFileId)) {
                count++;
            }
            if (count <= 0) {
                return false;
            }
            if (this.mRawContactId > 0 && sDownloadCounterMap.containsKey(Long.valueOf(this.mRawContactId))) {
                return false;
            }
            // From this point each counted file must lower the count once, either in the listener
            // or through the failure paths in download.
            sDownloadCounterMap.put(Long.valueOf(this.mRawContactId), Integer.valueOf(count));
            MpLog.i("MiProfileDownloader", "initDownloadCounter(): " + this.mProfile.sourceId + " with count " + count);
            return true;
        }
    }

    /**
     * Returns true only when at least one file will be fetched and the counter entry was created.
     */
    private boolean setupFileIds() {
        this.mPhotoFileId = "";
        this.mThumbFileId = "";
        if (this.mProfile.photos == null || this.mProfile.photos.isEmpty()) {
            // A profile with no photos removes the contact's existing photo data, and no download
            // follows.
            MiProfileHelper.deleteRawContactData(this.mContext, this.mRawContactId, "vnd.android.cursor.item/photo");
        } else {
            for (MiProfileItemSchema photoSchema : this.mProfile.photos) {
                // Any item whose type is not "photo" is treated as the thumbnail. When several
                // items share a type, the last one wins.
                if (TextUtils.equals("photo", photoSchema.type)) {
                    // A negative raw contact id skips the full photo but not the thumbnail.
                    if (this.mRawContactId >= 0) {
                        this.mPhotoFileId = photoSchema.value;
                        // The id is kept only if photo sync is on and shouldDownloadPhoto agrees
                        // for this file id; otherwise it is cleared.
                        if (!(MiProfileHelper.shouldSyncPhoto(this.mContext) && MiProfileHelper.shouldDownloadPhoto(this.mContext, this.mRawContactId, false, this.mPhotoFileId, false))) {
                            this.mPhotoFileId = "";
                        }
                    } else {
                        continue;
                    }
                } else {
                    this.mThumbFileId = photoSchema.value;
                    if (!(MiProfileHelper.shouldSyncPhoto(this.mContext) && MiProfileHelper.shouldDownloadPhoto(this.mContext, this.mRawContactId, false, this.mThumbFileId, true))) {
                        this.mThumbFileId = "";
                    }
                }
            }
        }
        if (!initDownloadCounter()) {
            return false;
        }
        MpLog.d("MiProfileDownloader", "setupFileIds(): " + this.mProfile.sourceId + ", photo = " + this.mPhotoFileId + ", thumb = " + this.mThumbFileId);
        return true;
    }

    /**
     * Records the chosen file ids on the contact's photo row before any bytes arrive. Each id is
     * written with its paired column (data_sync2 or data_sync4) set to null.
     */
    private void setupPhotoDataRow() {
        if (this.mRawContactId >= 0) {
            long dataId = MiProfileHelper.getPhotoDataId(this.mContext, this.mRawContactId, false);
            ContentProviderOperation.Builder builder;
            BatchOperation batchOperation;
            Uri rowUri;
            // A negative id from getPhotoDataId means the contact has no photo row yet, so one is
            // inserted.
            if (dataId < 0) {
                // Both the insert and the update go through the sync-adapter form of the Data URI.
                builder = ContentProviderOperation.newInsert(ContactDataConverter.buildSyncAdapterUri(ContactsContract.Data.CONTENT_URI));
                builder.withValue("raw_contact_id", Long.valueOf(this.mRawContactId));
                builder.withValue("mimetype", "vnd.android.cursor.item/photo");
                if (!TextUtils.isEmpty(this.mThumbFileId)) {
                    builder.withValue("data_sync1", this.mThumbFileId);
                    builder.withValue("data_sync2", null);
                }
                if (!TextUtils.isEmpty(this.mPhotoFileId)) {
                    builder.withValue("data_sync3", this.mPhotoFileId);
                    builder.withValue("data_sync4", null);
                }
                batchOperation = new BatchOperation(this.mContext.getContentResolver(), "com.android.contacts");
                batchOperation.add(builder.build());
                rowUri = batchOperation.execute();
                MpLog.d("MiProfileDownloader", "setupPhotoDataRow(): insert = " + rowUri);
                if (rowUri != null) {
                    // The new row id is parsed from the URI the batch returned, so the listener
                    // writes into this row.
                    this.mDataId = ContentUris.parseId(rowUri);
                } else {
                    MpLog.w("MiProfileDownloader", "setupPhotoDataRow(): insert failed!");
                }
            } else {
                builder = ContentProviderOperation.newUpdate(ContactDataConverter.buildSyncAdapterUri(ContactsContract.Data.CONTENT_URI));
                builder.withSelection("_id=?", new String[]{String.valueOf(dataId)});
                if (!TextUtils.isEmpty(this.mThumbFileId)) {
                    builder.withValue("data_sync1", this.mThumbFileId);
                    builder.withValue("data_sync2", null);
                }
                if (!TextUtils.isEmpty(this.mPhotoFileId)) {
                    builder.withValue("data_sync3", this.mPhotoFileId);
                    builder.withValue("data_sync4", null);
                }
                // The update batch runs only when at least one file id is set.
                if (!TextUtils.isEmpty(this.mThumbFileId) || !TextUtils.isEmpty(this.mPhotoFileId)) {
                    batchOperation = new BatchOperation(this.mContext.getContentResolver(), "com.android.contacts");
                    batchOperation.add(builder.build());
                    batchOperation.execute();
                }
                this.mDataId = dataId;
                MpLog.d("MiProfileDownloader", "setupPhotoDataRow(): update data id = " + dataId);
            }
        }
    }

    /**
     * Fetches the thumbnail first, then the full photo. Each gets up to two attempts. After the
     * second failed attempt the count is lowered, so the pending entry can still drain.
     */
    private void download() {
        if (setupFileIds()) {
            setupPhotoDataRow();
            int i;
            if (!TextUtils.isEmpty(this.mThumbFileId)) {
                for (i = 1; i < 3; i++) {
                    try {
                        download("thumbnail", this.mThumbFileId);
                        // break rather than return, so the full photo is still attempted after the
                        // thumbnail.
                        break;
                    } catch (Exception e) {
                        MpLog.e("MiProfileDownloader", "download(): thumb exception", e);
                        if (i == 2) {
                            decreaseDownloadCounter();
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(this.mPhotoFileId)) {
                for (i = 1; i < 3; i++) {
                    try {
                        download("photo", this.mPhotoFileId);
                        // Return on success; there is nothing left to run after the photo loop.
                        return;
                    } catch (Exception e2) {
                        MpLog.e("MiProfileDownloader", "download(): photo exception", e2);
                        if (i == 2) {
                            decreaseDownloadCounter();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the profile service for the photo's transfer metadata and downloads into a temporary
     * file. The file is named from the profile's source id and the file type, so thumbnail and
     * photo do not share a file.
     */
    private void download(String fileType, String fileId) throws TransferException, InterruptedException {
        JSONObject requestObject = MiProfileHttp.requestPhotoJsonObject(this.mContext, fileId);
        // With no metadata the count is lowered and the method returns normally. The caller's loop
        // then counts this as success and makes no second attempt.
        if (requestObject == null) {
            decreaseDownloadCounter();
            return;
        }
        // The JSON reply is mapped into the parameter set used for a download request.
        TransferParams map = new TransferParams(ParamMapper.toMap(requestObject, TransferStep.DOWNLOAD_REQUEST_BIZ_HTTP));
        ChunkUploadRequest request = new ChunkUploadRequest(this.mContext);
        request.setOption(4, getUserAgent(this.mContext));
        FileRequest fileRequest = new FileRequest(request);
        File file = MiProfileHelper.createTempPhotoFile(this.mContext, PhoneNumberNormalizer.combine(this.mProfile.sourceId, fileType));
        fileRequest.download(file, true, new TransferDownloadListener(fileType, file), map);
    }
}
