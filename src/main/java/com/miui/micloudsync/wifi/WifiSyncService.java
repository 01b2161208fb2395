/*
 * Hands clients the binder of one process-wide WifiSyncAdapter. The adapter and E2ee setup are
 * created once under a static lock in onCreate, so onBind depends on onCreate having run.
 * onDestroy releases E2ee state but leaves the static adapter set.
 */
package com.miui.micloudsync.wifi;

import wifi.sync.E2eeFacade;
import wifi.sync.WifiSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WifiSyncService extends Service {
    private static WifiSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    public void onCreate() {
        super.onCreate();
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new WifiSyncAdapter(getApplicationContext(), true);
                E2eeFacade.init();
            }
        }
    }

    public void onDestroy() {
        if (syncAdapter != null) {
            syncAdapter.releaseE2ee();
        }
    }
}
