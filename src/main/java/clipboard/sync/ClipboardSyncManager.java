/*
 * Downloads clipboard records from a sync source and applies their text on the device through a
 * lazily built, process-wide instance. downloadClipboardData2 drives the downloader with a
 * callback that accepts a record when its status is NORMAL or its id is "default". Accepted text
 * is first offered to a content provider through call. It is put on the system clipboard only when
 * that hand-off fails.
 */
package clipboard.sync;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import exception.CloudSyncException;

import logging.Logger;

import org.json.JSONException;

import sync.PdcSyncer;
import sync.PdcSyncer.DownloadCallback;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.SyncClient;
import sync.SyncRecord;

import sync.adapter.SyncServerAdapter;

public class ClipboardSyncManager {
    /**
     * The field is volatile so the double-checked locking in getInstance publishes a fully built
     * instance.
     */
    private static volatile ClipboardSyncManager instance;
    private SyncClient clipboardSource;
    private RequestFactory cloudRecordStore;
    private PdcSyncer downloader;
    private Context context;

    private ClipboardSyncManager(Context context) {
        this.context = context;
        clipboardSource = new SyncServerAdapter("clipboard", "clipboard");
        cloudRecordStore = new RequestFactory(clipboardSource);
        downloader = new PdcSyncer(context);
    }

    /**
     * A null context throws only while the instance is still unset. After that the argument is
     * ignored. The application context is kept so that no shorter-lived context is retained.
     */
    public static ClipboardSyncManager getInstance(Context context) throws CloudSyncException {
        if (instance == null) {
            synchronized (ClipboardSyncManager.class) {
                if (instance == null) {
                    if (context == null) {
                        throw new CloudSyncException("context can't be null");
                    }
                    instance = new ClipboardSyncManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * When the provider accepts the text, the system clipboard is left alone. Otherwise the text
     * is set there as a plain-text clip, with the text also used as its label.
     */
    private void pushToClipboard2(String text) {
        if (pushToCloud(text)) {
            return;
        }
        Log.d("ClipboardConstant", "pushToClipboard():" + text);
        ((ClipboardManager) this.context.getSystemService(
                Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(
                text, text));
    }

    // Hands the text to the input method provider; false if the provider is missing or gone.
    private boolean pushToCloud(String text) {
        // An unstable client turns a provider crash into a RemoteException here. It is released in
        // finally on every path.
        ContentProviderClient client = this.context.getContentResolver().acquireUnstableContentProviderClient(
                Uri.parse("content://com.miui.input.provider"));
        if (client == null) {
            Logger.logWarning("provider not found");
            return false;
        }
        Bundle extra = new Bundle();
        extra.putString("content", text);
        try {
            client.call("setCloudClipboardContent", null, extra);
            return true;
        } catch (RemoteException e) {
            Logger.logError("remote gone");
            return false;
        } finally {
            client.release();
        }
    }

    public void downloadClipboardData2() {
        Log.d("ClipboardConstant", "downloadClipboardData()");
        this.downloader.download3(this.clipboardSource,new DownloadCallback() {
            @Override
            public boolean onBeginDownload() {
                Log.d("ClipboardConstant", "onBeginDownload()");
                return true;
            }

            @Override
            public boolean onRecordDownloaded(SyncRecord record) {
                Log.d("ClipboardConstant", "onRecordDownloaded() record:" + record);
                // A record with id "default" is applied whatever its status. A missing "text" key
                // throws JSONException, which is logged, and the record is reported as not
                // applied.
                if (RecordStatus.NORMAL == record.status || "default".equals(record.id)) {
                    try {
                        ClipboardSyncManager.this.pushToClipboard2(record.content.getString("text"));
                        return true;
                    } catch (JSONException e) {
                        Log.e("ClipboardConstant", "JSONException onRecordDownloaded()", e);
                    }
                }
                return false;
            }

            @Override
            public void onEndDownload() {
                Log.d("ClipboardConstant", "onEndDownload()");
            }

            @Override
            public void onResync() {

            }

        });
    }
}
