/*
 * Hosts a single AntiSpamSyncAdapter for the whole process and gives its binder to every client
 * that binds to this service.
 */
package com.miui.micloudsync.antispam;

import antispam.AntiSpamSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AntiSpamSyncService extends Service {    private static AntiSpamSyncAdapter syncAdapter = null;
    private static final Object lock = new Object();
    @Override
    public void onCreate() {
        super.onCreate();
        // The adapter is static, so it outlives this service instance; the lock stops concurrent
        // onCreate calls from building two adapters.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new AntiSpamSyncAdapter(getApplicationContext(), true);
            }
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
