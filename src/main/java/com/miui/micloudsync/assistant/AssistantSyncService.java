/*
 * Lazily builds a single process-wide assistant sync adapter when the service is created and hands
 * its binder to each client that binds.
 */
package com.miui.micloudsync.assistant;

import assistant.AssistantSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the assistant card and favorites sync adapter for the sync manager.
 */
public class AssistantSyncService extends Service {
    private static AssistantSyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and null check keep repeated service creations from replacing the shared
        // adapter.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new AssistantSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android runs onCreate before onBind, so the adapter already exists here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
