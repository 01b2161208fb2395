/*
 * Keeps one CallLogSyncAdapter per process, built lazily on the first onCreate, and exposes its
 * binder to each caller that binds.
 */
package com.miui.micloudsync.calllog;

import calllog.sync.CallLogSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CallLogSyncService extends Service {
    private static CallLogSyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // Later service instances find the adapter already set and skip construction; the lock
        // makes the null check and assignment atomic.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new CallLogSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has run before any bind, so this never sees the initial null.
        return syncAdapter.getSyncAdapterBinder();
    }
}
