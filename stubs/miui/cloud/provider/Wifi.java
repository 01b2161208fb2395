/*
 * Stand-in for the vendor OS framework's saved-networks contract, authority "wifi", served here by
 * providerstub.WifiProvider: the networks table, read and edited by the phone through CONTENT_URI
 * and written by the sync through WIFI_URI, and the per-account sync state.
 */
package miui.cloud.provider;

import android.net.Uri;

public class Wifi {
    /** The saved networks. */
    public static final Uri CONTENT_URI = Uri.parse("content://wifi/wifi");
    /** The saved networks as the sync writes them: rows it writes are not dirty. */
    public static final Uri WIFI_URI = CONTENT_URI.buildUpon()
            .appendQueryParameter("caller_is_syncadapter", "true").build();

    /** One row per account: marker (the sync tag) and sync_extra_info. */
    public static class SyncState {
        public static final Uri CONTENT_URI = Uri.parse("content://wifi/sync_state");
    }
}
