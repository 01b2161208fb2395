package com.miui.micloudsync.clipboard;

import cloudsync.ConfigResources;
import cloudsync.ResourceIds;

import clipboard.sync.ClipboardSyncManager;

import app.media.DefaultValueUtils;
import app.media.ForegroundServiceCompat;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import exception.CloudSyncException;

import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Handles intents one at a time on a worker thread, and stops itself STOP_DELAY_MILLIS after a
 * download that did not throw.
 */
public class ClipboardService extends IntentService {

    // 服务延时停止时间
    public static final long STOP_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);
    // 主线程负责处理服务的自动停止任务
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main looper, so it runs 10 000 ms after the last scheduled download unless
     * another download cancels it first.
     */
    private final Runnable stopSelfTask = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public ClipboardService() {
        super("ClipboardService");
    }

    /**
     * 构造后台 Service 的通知
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8.0 a service started from the background must call startForeground, so the
        // notification is only built there.
        if (ForegroundServiceCompat.isOreoOrLater()) {
            NotificationCompat.Builder builder = ForegroundServiceCompat.createNotificationBuilder(this);
            builder.setContentTitle(getString(ConfigResources.primaryResId));
            builder.setSmallIcon(ResourceIds.resourceId);
            builder.setContentText(getString(ConfigResources.secondaryResId));
            Notification n = builder.build();
            int notifyId = DefaultValueUtils.getDefaultVersion(ClipboardService.class);
            // Android 10 added foreground service types; data sync is declared there, and older
            // versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.startForegroundCompatWithType(this, notifyId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                ForegroundServiceCompat.startForegroundCompat(this, notifyId, n);
            }
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent is null when the system restarts the service; there is nothing to do then.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Logger.info("ClipboardConstant", "ClipboardService action:%s", action);
        // Any other action is logged and ignored.
        if ("DOWNLOAD_CLIPBOARD".equals(action)) {
            // Cancels a pending stop so the service is not stopped while this download runs.
            handler.removeCallbacks(stopSelfTask);
            try {
                boolean isEnable = ClipboardSyncManager.getInstance(this).isAvailable();
                Logger.info("ClipboardConstant", "handleClipBoardPush isEnable: %s", isEnable);
                if (isEnable) {
                    ClipboardSyncManager.getInstance(this).downloadClipboardData2();
                }
                // Only reached if no CloudSyncException was thrown; after an exception no stop is
                // scheduled.
                handler.postDelayed(stopSelfTask, STOP_DELAY_MILLIS);
            } catch (CloudSyncException e) {
                Logger.error("ClipboardConstant", "UnretriableException in onReceive(), %s", e);
            }
        }
    }
}
