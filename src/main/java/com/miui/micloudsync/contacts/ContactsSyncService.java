package com.miui.micloudsync.contacts;

import app.sync.ContactsSyncAdapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Define a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class ContactsSyncService extends Service {
    // Storage for an instance of the sync adapter
    private static ContactsSyncAdapter syncAdapter = null;
    // Lock object
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        /*
         * Create the single shared instance of the sync adapter.
         */
        synchronized (lock) {
            // The static check keeps the first adapter for the whole process, even when a later
            // service instance is created.
            if (syncAdapter == null) {
                // The application context is used because the static adapter outlives this service
                // instance.
                syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return syncAdapter.getSyncAdapterBinder();
    }
}
