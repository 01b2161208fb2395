/*
 * Upload callback that logs each stage and settles upload conflicts; getNextLocalRecord and
 * onInvalidRecord both return null.
 */
package com.miui.micloudsync.miprofile;

import android.util.Pair;

import sync.ConflictPolicy;
import sync.PdcSyncer;
import sync.ResultCode;
import sync.SyncRecord;

public class MiProfileClientUpload implements PdcSyncer.UploadCallback {
    private static final String TAG = "MiProfileClientUpload";

    @Override
    public boolean onBeginUpload() {
        MpLog.d(TAG, "onBeginUpload()");
        return true;
    }

    @Override
    public void onEndUpload() {
        MpLog.d(TAG, "onEndUpload()");
    }

    public void onServiceUnavailable(long time) {
        MpLog.d(TAG, "onServiceUnavailable(): time=" + time);
    }


    @Override
    public Pair<Long, SyncRecord> getNextLocalRecord() {
        return null;
    }

    @Override
    public void onRecordUploaded(Long localRecordId, SyncRecord localRecord, SyncRecord serverRecord) {
        MpLog.d(TAG, "onRecordUploaded(): localId=" + localRecordId + "\nlocal=" + localRecord + "\nremote=" + serverRecord);
    }

    @Override
    public SyncRecord onInvalidRecord(Long localRecordId, SyncRecord localRecord, ResultCode errorCode) {
        MpLog.v("onInValidRecord(): localId=" + localRecordId + ", errorType=" + errorCode + "\nlocal=" + localRecord);
        return null;
    }

    @Override
    public SyncRecord onUploadConflict(Long localRecordId, ConflictPolicy conflictPolicy, SyncRecord localRecord, SyncRecord serverRecord) {
        MpLog.v("onUploadConflict(): localId=" + localRecordId + ", conflictType=" + conflictPolicy + "\nlocal=" + localRecord + "\nremote=" + serverRecord);

        // On an ETAG conflict the result copies every field of the local record except eTag, which
        // comes from the server record, so local content is returned tagged with the server's
        // current eTag.
        if (ConflictPolicy.ETAG == conflictPolicy) {
            MpLog.w(TAG, "onUploadConflict(): ETAG conflict, local wins!");
            return new SyncRecord(serverRecord.eTag, localRecord.id, localRecord.uniqueKey, localRecord.parentId, localRecord.type, localRecord.content, localRecord.assets, localRecord.status);

        }

        // Any other policy, null included, returns the server record unchanged.
        MpLog.w(TAG, "onUploadConflict(): no ETAG conflict, remote wins!");
        return serverRecord;
    }
}
