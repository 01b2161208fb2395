package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sync tuning kept in the app's own preferences. Large batches (100 messages a page instead of
 * 50) are off unless switched on.
 */
public class SyncConfig {
    private static volatile SyncConfig instance;

    private final SharedPreferences prefs;

    private SyncConfig(Context context) {
        prefs = context.getSharedPreferences("sync_config", Context.MODE_PRIVATE);
    }

    public static SyncConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (SyncConfig.class) {
                if (instance == null) {
                    instance = new SyncConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Whether a download page may hold 100 messages. */
    public boolean isLargeBatchEnabled() {
        return prefs.getBoolean("large_batch_enabled", false);
    }
}
