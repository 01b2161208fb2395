/*
 * Android service that hands one process-wide SMS sync adapter to the sync framework. onCreate
 * builds the adapter once under a lock, onBind returns its binder, and onDestroy releases the
 * E2eeManager instance.
 */
package com.miui.micloudsync.mms;

import sms.sync.SmsSyncAdapter;

import R.E2eeManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Define SyncService to manage smssync
 */

public class MmsSmsSyncService extends Service {
    /**
     * The adapter is static so all service instances share one; the lock stops concurrent onCreate
     * calls from building two.
     */
    private static final Object syncLock = new Object();
    private static SmsSyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (syncLock) {
            if (syncAdapter==null) {
                // The application context is used so the static adapter keeps no reference to this
                // service.
                syncAdapter = new SmsSyncAdapter(this.getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        E2eeManager.getInstance().release();
    }
}
