/*
 * Stand-in for the vendor's saved-networks provider, authority "wifi": the table wifi with the
 * columns wifi.sync.WifiSyncManager reads and writes, and the per-account table sync_state.
 * sync_state of a network: 0 dirty, 1 synced, 5 refused by the server. A write that does not set
 * it marks the row dirty, unless it comes from the sync (caller_is_syncadapter), which marks it
 * synced.
 */
package providerstub;

import android.content.ContentValues;
import android.net.Uri;

public class WifiProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE wifi (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, account TEXT,"
                    + " marker INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, sync_state INTEGER DEFAULT 0,"
                    + " ssid TEXT, bssid TEXT, longitude TEXT, latitude TEXT, keyMgmt TEXT, psk TEXT,"
                    + " password TEXT, wepkey0 TEXT, wepkey1 TEXT, wepkey2 TEXT, wepkey3 TEXT,"
                    + " wep_tx_keyidx INTEGER DEFAULT 0, scan_ssid INTEGER DEFAULT 0, adhoc INTEGER DEFAULT 0,"
                    + " proto TEXT, authAlg TEXT, pairwise TEXT, groupCipher TEXT, eap TEXT, phase2 TEXT,"
                    + " identity TEXT, anonymousIdentity TEXT, clientCert TEXT, privateKey TEXT, caCert TEXT,"
                    + " clientCertFile TEXT, privateKeyFile TEXT, caCertFile TEXT, share_state INTEGER DEFAULT 0)",
            "CREATE TABLE sync_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT UNIQUE,"
                    + " marker INTEGER DEFAULT 0, sync_extra_info TEXT)"
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, withSyncState(uri, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, withSyncState(uri, values), selection, selectionArgs);
    }

    private static ContentValues withSyncState(Uri uri, ContentValues values) {
        if (!"wifi".equals(uri.getPathSegments().get(0)) || values.containsKey("sync_state")) {
            return values;
        }
        ContentValues copy = new ContentValues(values);
        copy.put("sync_state", uri.getBooleanQueryParameter("caller_is_syncadapter", false) ? 1 : 0);
        return copy;
    }
}
