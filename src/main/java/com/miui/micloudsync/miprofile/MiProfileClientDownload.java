/*
 * Download callback that only logs each stage; onBeginDownload and onRecordDownloaded both return
 * true, and nothing from a downloaded record is kept.
 */
package com.miui.micloudsync.miprofile;

import sync.PdcSyncer;
import sync.SyncRecord;

public class MiProfileClientDownload implements PdcSyncer.DownloadCallback {
    private static final String TAG = "MiProfileClientDownload";

    @Override
    public boolean onBeginDownload() {
        MpLog.d(TAG, "onBeginDownload()");
        return true;
    }

    @Override
    public void onEndDownload() {
        MpLog.d(TAG, "onEndDownload()");
    }

    public void onServiceUnavailable(long retryAfterSeconds) {
        MpLog.d(TAG, "onServiceUnavailable(): time=" + retryAfterSeconds);
    }

    @Override
    public boolean onRecordDownloaded(SyncRecord serverRecord) {
        // 每同步到一条新数据，打印一行日志
        MpLog.v("onRecordDownloaded(): record=" + serverRecord);
        return true;
    }

    @Override
    public void onResync() {
        MpLog.d(TAG, "onResync()");
    }
}
