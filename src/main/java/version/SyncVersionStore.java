package version;

import android.content.Context;
import android.provider.Settings;

/**
 * The sync version the system keeps per authority in the secure setting
 * {@code <authority>_sync_version}. A sync that finds a version other than the one it last ran
 * with merges its data with the server again.
 */
public abstract class SyncVersionStore {

    /** The stored version, or def when none is stored. */
    public static int getVersion(Context context, String authority, int def) {
        return Settings.Secure.getInt(context.getContentResolver(), authority + "_sync_version", def);
    }
}
