/*
 * Synchronizes saved Wi-Fi network records for one account between the local "wifi" content
 * provider and a server over HTTP. sync() drives a run: it snapshots local uuids, runs an upgrade
 * call when needed, may do an initial download, uploads rows with sync_state 0 in batches of up to
 * 50, then downloads again and sends a notification intent on success. Downloads page by a numeric
 * marker (sent as syncTag) plus an extra-info string, both written to a sync-state row, and each
 * entry becomes provider operations through toContentValues and addWifiOperations. Uploads turn
 * cursor rows into JSON operations with makeWifiJson, and parseBatchWifiUpdateJson writes the
 * server's per-item answers back by row id. The static overtime and retriable flags carry server
 * signals from the parse methods to the loops that retry or restart.
 */
package wifi.sync;

import app.account.Credentials;
import app.appkey.KeyEntry;
import app.config.SyncSettings;
import app.richmedia.error.HttpStatusException;

import R.E2eeException;

import http.HttpClient;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.content.MiuiIntent;
import miui.cloud.provider.Wifi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one account's credentials and the SyncResult its counters go into, while
 * overtime and retriable are static and so shared by all instances.
 */
public class WifiSyncManager {

    /**
     * Read once when the class loads and gates the logs that print whole responses and the
     * recordIV and appKeyVersion of key entries.
     */
    private static final boolean DEBUG = Log.isLoggable("WifiCloudSync", Log.VERBOSE);
    /**
     * Static, so shared by every instance: set when a response carries code 52000 and cleared by
     * whichever of download, upgradeToV3 or sync reacts to it.
     */
    private static boolean overtime = false;
    /**
     * Written by setCanceled, possibly from another thread, hence volatile; sync only checks it
     * between its phases.
     */
    private volatile boolean canceled;
    private Context context;
    private final Account account;
    private final Credentials credentials;
    private final ContentResolver resolver;
    /**
     * Its stats counters are incremented for I/O, parse, update, delete and skipped-entry events
     * throughout.
     */
    private SyncResult syncResult;
    /**
     * Filled by loadLocalUuids at the start of sync and grown by addWifiOperations; it decides
     * whether a downloaded entry needs a delete before its insert.
     */
    private HashSet<String> localUuids;
    private HashSet<String> pendingUuids;
    /**
     * Static and shared; copied from the "retriable" field of an error response and read by the
     * retry loops in download, uploadWifi and upgradeToV3 right after the call that set it.
     */
    private static boolean retriable = false;

    /**
     * Only stores the collaborators and creates empty uuid sets; no provider or network access
     * happens until sync or a public method is called.
     */
    public WifiSyncManager(Context context, Account account, Credentials credentials,
                           SyncResult syncResult) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.account = account;
        this.credentials = credentials;
        this.syncResult = syncResult;
        this.localUuids = new HashSet<String>();
        this.pendingUuids = new HashSet<String>();
    }

    /**
     * Appends one insert, preceded by a delete when the uuid is already known; a null
     * ContentValues adds nothing. The operations take effect only when the caller flushes the
     * list.
     */
    private void addWifiOperations(ArrayList<ContentProviderOperation> ops, ContentValues values) {
        if (values == null) {
            return;
        }
        String uuid = values.getAsString("uuid");
        // localUuids is the snapshot taken at the start of sync. When the uuid is already stored,
        // the old row is deleted first so the insert replaces it instead of adding a second row
        // with the same uuid. Rows inserted during this sync are added to the snapshot.
        if (localUuids.contains(uuid)) {
            ops.add(ContentProviderOperation.newDelete(Wifi.CONTENT_URI)
                    .withSelection("uuid=?", new String[]{uuid})
                    .build());
        }
        ops.add(ContentProviderOperation.newInsert(Wifi.WIFI_URI).withValues(values).build());
        localUuids.add(uuid);
    }

    /**
     * Runs all operations in one applyBatch call on a client for the "wifi" authority and releases
     * the client in every case. A missing provider is turned into RemoteException so callers
     * handle it like a dead provider.
     */
    private void applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> ops)
            throws OperationApplicationException, RemoteException {
        ContentProviderClient wifiProvider = null;
        try {
            wifiProvider = resolver.acquireContentProviderClient("wifi");
            if (wifiProvider == null)
                throw new RemoteException("remote wifi provider died");

            wifiProvider.applyBatch(ops);
        } finally {
            if (wifiProvider != null) {
                wifiProvider.release();
            }
        }
    }

    /**
     * Writes values into this account's sync-state row, inserting when the query finds no row and
     * updating otherwise. The selection must contain exactly one placeholder because account.name
     * is always bound to it. The query cursor is returned open, possibly null, and the caller must
     * close it; pramMarker is used only for logging.
     */
    private Cursor updateSyncState(ContentValues values, String selections, Object pramMarker) {
        Cursor ssCursor = resolver.query(Wifi.SyncState.CONTENT_URI, null, selections,
                new String[]{ account.name }, null);
        if (ssCursor == null || ssCursor.getCount() == 0) {
            insertSyncState(resolver, Wifi.SyncState.CONTENT_URI, values);
            if (pramMarker != null)
                Log.v("WifiSyncManager", "new local mark is: " + pramMarker);
        } else if (resolver.update(Wifi.SyncState.CONTENT_URI, values, selections,
                new String[]{ account.name }) >= 0) {
            if (pramMarker != null)
                Log.v("WifiSyncManager", "new local mark is: " + pramMarker);
        }
        return ssCursor;
    }

    /**
     * Rebuilds the uuid snapshot from rows whose sync_state is 0 or 1; if the query returns null
     * the set stays empty, so every downloaded entry is then inserted without a preceding delete.
     */
    private void loadLocalUuids() {
        localUuids.clear();
        Cursor c = resolver.query(Wifi.CONTENT_URI, new String[]{"uuid"},
                "sync_state=0 or sync_state=1", null, null);

        if (c == null) {
            return;
        }
        try {
            // Rewinds to before the first row so the loop reads every row starting with the first.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String uuid = c.getString(c.getColumnIndex("uuid"));
                localUuids.add(uuid);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Adds account_name into the caller's ContentValues before inserting, so the passed object is
     * changed. A null client skips the insert silently and a RemoteException is logged and
     * swallowed, so callers never learn whether the row was written.
     */
    private void insertSyncState(ContentResolver resolver, Uri uri, ContentValues info) {
        ContentProviderClient wifiProvider = null;
        try {
            wifiProvider = resolver.acquireUnstableContentProviderClient("wifi");
            if (wifiProvider != null) {
                info.put("account_name", account.name);
                wifiProvider.insert(uri, info);
            }
        } catch (RemoteException e) {
            Log.e("WifiSyncManager", "insert when remote wifi provider died");
            return;
        } finally {
            if (wifiProvider != null) {
                wifiProvider.release();
            }
        }
    }

    /**
     * Copies psk and password from a server record into cv, decrypting them with the key described
     * by encryptInfo when that object is present. optString gives an empty string for absent
     * fields, and empty values are never passed to decryptData. With a null argument nothing is
     * written at all.
     */
    private void decryptPskAndPassword(String ssid, JSONObject json, ContentValues cv)
            throws E2eeException, InterruptedException {
        if (json == null || cv == null) {
            Log.e("WifiSyncManager", "WifiE2EE isDecryptPSKAndPassword param = null");
            return;
        }

        String psk = json.optString("psk");
        String password = json.optString("password");
        JSONObject jsonEncryptInfo = json.optJSONObject("encryptInfo");

        if (jsonEncryptInfo != null) {
            Log.v("WifiSyncManager", "WifiE2EE decrypted in ssid = " + ssid);

            if (DEBUG) {
                Log.v("WifiSyncManager", "WifiE2EE decrypt ssid = " + ssid);
            }

            // The key is rebuilt from the record's own encryptInfo rather than taken from the
            // current entry that E2eeFacade.getKeyEntry returns for uploads.
            KeyEntry entry = KeyEntry.fromJson(jsonEncryptInfo);

            if (!TextUtils.isEmpty(password)) {
                password = E2eeFacade.decryptData(password, entry);
            }

            if (!TextUtils.isEmpty(psk)) {
                psk = E2eeFacade.decryptData(psk, entry);
            }

            if (DEBUG) {
                Log.v("WifiSyncManager", "WifiE2EE decrypt ssid = " + ssid
                        + " recordIV = " + jsonEncryptInfo.optString("recordIV")
                        + " appKeyVersion= " + jsonEncryptInfo.optLong("appKeyVersion"));
            }

        }
        // Written whether or not decryption ran, so records without encryptInfo keep their values
        // as received.
        cv.put("psk", psk);
        cv.put("password", password);
    }

    /**
     * Fills psk and password of an outgoing record from the current cursor row. Values are
     * encrypted only when E2EE is enabled and a current key entry exists, and only then is
     * encryptInfo added, which is what makes decryptPskAndPassword decrypt them on download;
     * otherwise the plain column values are sent.
     */
    private void encryptPskAndPassword(String ssid, JSONObject json, Cursor c)
            throws JSONException, E2eeException, InterruptedException {
        if (json == null || c == null) {
            Log.e("WifiSyncManager", "WifiE2EE isEncryptPSKAndPassword param = null");
            return;
        }

        String psk = c.getString(c.getColumnIndex("psk"));
        String password = c.getString(c.getColumnIndex("password"));

        KeyEntry appKeyEntry = E2eeFacade.getKeyEntry();

        if (E2eeFacade.isE2eeEnabled() && appKeyEntry != null) {
            Log.v("WifiSyncManager", "WifiE2EE encrypted in ssid = " + ssid);
            if (DEBUG) {
                Log.v("WifiSyncManager", "WifiE2EE encrypt ssid = " + ssid);
            }

            if (!TextUtils.isEmpty(password)) {
                password = E2eeFacade.encryptData(password, appKeyEntry);
            }

            if (!TextUtils.isEmpty(psk)) {
                psk = E2eeFacade.encryptData(psk, appKeyEntry);
            }

            JSONObject jsonEncryptInfo =
                    appKeyEntry.toJson();
            json.put("encryptInfo", jsonEncryptInfo);
            if (DEBUG) {
                Log.v("WifiSyncManager", "WifiE2EE encrypt ssid = " + ssid
                        + " recordIV = " + appKeyEntry.recordIV
                        + " appKeyVersion= " + appKeyEntry.appKeyVersion);
            }

        }

        // A null column value passed to JSONObject.put removes the key instead of storing null, so
        // such fields are simply absent from the record.
        json.put("psk", psk);
        json.put("password", password);
    }

    /**
     * Calls upgradeToV3 only for an account that already has a non-zero marker but no stored sync
     * extra info; an account with marker 0, or one that already has extra info, is left alone.
     */
    private void upgradeIfNeeded() {
        String syncExtraInfo = WifiUtils.getSyncExtraInfo(context, account);
        long marker = WifiUtils.getMarker(context, account);
        if (TextUtils.isEmpty(syncExtraInfo) && marker != 0) {
            upgradeToV3(marker);
        }
    }

    /**
     * Asks the server for the extra info matching the existing marker and stores it in the
     * sync-state row. If a reply carried code 52000, all local wifi rows are deleted afterwards
     * and the stored marker is set to 0.
     */
    private void upgradeToV3(long marker) {
        String url = WifiConstants.namespaceKey + "/mic/wifi/v3/user/upgrade";
        String response = null;
        retriable = true;

        // retriable starts true only to enter the loop and is cleared at the top of each pass, so
        // only an error reply with retriable true brings another pass. Example: three retriable
        // errors in a row stop after the third attempt.
        for (int i = 0; retriable && i < 3; i++) {
            retriable = false;
            try {
                response = WifiUtils.fetchWithSyncTag(url, account, credentials, syncResult, marker);
            } catch (HttpStatusException e) {
                // An HTTP status failure is counted as a parse exception; on the first pass
                // response is still null, so nothing is parsed.
                Log.e("WifiSyncManager", "getSyncExtraInfo", e);
                syncResult.stats.numParseExceptions++;
            }

            Cursor cursor = null;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject json = new JSONObject(response);
                    String result = json.optString("result");
                    int code = json.optInt("code");
                    String description = json.optString("description");
                    String syncExtraInfo = null;
                    if (code == 52000) {
                        overtime = true;
                        Log.v("WifiSyncManager", "Overtime, please resync");
                    } else if (result.equals("ok")) {
                        syncExtraInfo = json.getJSONObject("data").getString(
                                "syncExtraInfo");
                        if (!TextUtils.isEmpty(syncExtraInfo)) {
                            ContentValues values = new ContentValues();
                            values.put("sync_extra_info", syncExtraInfo);
                            cursor = updateSyncState(values, "account_name=?", null);
                            Log.v("WifiSyncManager",
                                    "upgradeToV3: get account " + account.name
                                            + " syncExtraInfo: "
                                            + syncExtraInfo);
                        }
                    } else {
                        String reason = json.optString("reason");
                        retriable = json.optBoolean("retriable");
                        Log.w("WifiSyncManager", reason);
                    }
                } catch (JSONException e) {
                    Log.e("WifiSyncManager", "upgradeToV3", e);
                    syncResult.stats.numParseExceptions++;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // Runs after the loop so the reset happens once however many passes saw code 52000; the
        // delete passes no selection, so it targets every row under WIFI_URI.
        if (overtime) {
            overtime = false;
            resolver.delete(Wifi.WIFI_URI, null, null);
            ContentValues values = new ContentValues();
            values.put("marker", 0);
            Cursor cursor = updateSyncState(values, "account_name=?", null);
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Applies the pending operations as one batch and empties the list only after success; if
     * applyBatch throws, the list keeps its operations and the exception reaches the caller.
     */
    private void flushOperations(ArrayList<ContentProviderOperation> batch)
            throws OperationApplicationException, RemoteException {
        if (batch.size() == 0) {
            return;
        }
        applyBatch(resolver, batch);
        batch.clear();
    }

    /**
     * Pulls server records page by page from the stored marker and applies each page before asking
     * for the next. Returns true when sync for this data is disabled in SyncSettings, when paging
     * finishes, or when the server sends an empty response; returns false on interruption, network
     * or cipher errors, malformed JSON, or a page that failed without retriable or three times.
     */
    public boolean download() {
        if (!SyncSettings.isSyncEnabled(context,
                "brivator.wifi.sync")) {
            return true;
        }
        Log.v("WifiSyncManager", "download: Start downloading...");
        long marker = WifiUtils.getMarker(context, account);
        String syncExtraInfo = WifiUtils.getSyncExtraInfo(context, account);
        // overtimeRetry counts restarts caused by code 52000, loop caps the requests at 100, and
        // retry counts consecutive failed parses of the same page.
        int overtimeRetry = 0;
        int loop = 0;
        int retry = 0;
        // Starting at -1 makes the loop condition true on the first pass, even when the marker is
        // 0.
        long lastMarker = -1;
        // Pages through the server data until the sync tag stops changing
        while (lastMarker != marker && loop < 100) {
            // Checked before every page, so an interrupt stops paging between requests but never
            // in the middle of applying one.
            if (Thread.currentThread().isInterrupted()) {
                Log.w("WifiSyncManager", "download: Sync interrupted!");
                return false;
            }
            loop = loop + 1;
            String response = null;
            lastMarker = marker;
            try {
                String url = WifiConstants.namespaceKey + "/mic/wifi/v3/user/full";
                Map<String, String> params = new HashMap<String, String>();
                params.put("syncTag", String.valueOf(marker));
                // A marker of 0 starts the download from scratch, so the stored extra info is not
                // sent with it. Example: marker 0 sends syncTag "0" with a null syncExtraInfo,
                // marker 170 sends "170" with the stored string.
                params.put("syncExtraInfo", marker == 0 ? null : syncExtraInfo);
                params.put("limit", String.valueOf(50));
                if (DEBUG) {
                    Log.v("WifiSyncManager", "download: Fetching " + url.toString());
                }
                response = HttpClient.fetch(url, params);
            } catch (IOException e) {
                Log.e("WifiSyncManager", "download", e);
                syncResult.stats.numIoExceptions++;
                return false;
            } catch (IllegalBlockSizeException e) {
                Log.e("WifiSyncManager", "download", e);
                syncResult.stats.numParseExceptions++;
                return false;
            } catch (BadPaddingException e) {
                Log.e("WifiSyncManager", "download", e);
                syncResult.stats.numParseExceptions++;
                return false;
            }
            if (DEBUG) {
                Log.v("WifiSyncManager", "download: got response " + response);
            }

            if (!TextUtils.isEmpty(response)) {
                Log.v("WifiSyncManager", "download: Parsing downloaded Wifi...");

                Cursor cursor = null;
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    if (!parseDownloadJson(json)) {
                        // On a retriable failure the same marker is requested again: lastMarker
                        // becomes -1 so the loop condition stays true. retry reaches 1 and 2 on
                        // the first two failures and the third returns false, so a page gets at
                        // most three attempts.
                        if (retriable && ++retry < 3) {
                            marker = lastMarker;
                            lastMarker = -1;
                            continue;
                        }
                        marker = lastMarker;
                        return false;
                    } else if (overtime) {
                        // Code 52000 wipes all local rows and restarts from marker 0; after three
                        // such restarts the loop stops at the previous marker instead.
                        overtime = false;
                        if (overtimeRetry >= 3) {
                            marker = lastMarker;
                            break;
                        }
                        resolver.delete(Wifi.WIFI_URI, null, null);
                        overtimeRetry++;
                        marker = 0;
                        retry = 0;
                    } else {
                        // The new marker and extra info are written to the sync-state row after
                        // every page, so the last applied page's marker is stored even if a later
                        // page fails.
                        marker = json.getJSONObject("data").getLong("syncTag");
                        syncExtraInfo = json.getJSONObject("data").getString(
                                "syncExtraInfo");
                        boolean lastPage = json.getJSONObject("data").getBoolean(
                                "lastPage");

                        ContentValues values = new ContentValues();
                        values.put("marker", marker);
                        values.put("sync_extra_info", syncExtraInfo);
                        cursor = updateSyncState(values, "account_name=?", marker);

                        Log.v("WifiSyncManager", "download: to new marker: " + marker);
                        // Setting lastMarker equal to marker before breaking is what lets the sync
                        // tag be saved below. Example: from marker 120 a page returns syncTag 170
                        // with lastPage false, the loop continues from 170, the next page returns
                        // 200 with lastPage true, and 200 is saved.
                        if (lastPage) {
                            Log.v("WifiSyncManager", "download: Got last page");
                            lastMarker = marker;
                            break;
                        }
                        retry = 0;
                    }
                } catch (JSONException e) {
                    Log.e("WifiSyncManager", "download", e);
                    syncResult.stats.numParseExceptions++;
                    return false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                // Making marker equal lastMarker ends the loop without error, and the unchanged
                // marker is saved below.
                marker = lastMarker;
                Log.w("WifiSyncManager", "download: No response from server. Bail.");
            }

        }

        // The sync tag is saved only when the loop ended with marker equal to lastMarker, which
        // the last page also sets.
        if (lastMarker == marker) {
            SyncSettings.saveSyncTag(context, marker, "brivator.wifi.sync");
        }

        // Reached after a last page, an empty response, the third overtime restart or the
        // 100-request cap; if the cap ended paging, marker differs from lastMarker and no sync tag
        // was saved, though the sync-state row already holds the newest marker.
        return true;
    }

    /**
     * Converts up to 50 rows from the cursor's start into operation objects and fills state with
     * the _id of each converted row in the same order, so index i of the server's reply list maps
     * to state.get(i) in parseBatchWifiUpdateJson. Rows for which makeWifiJson returns null are
     * skipped and do not count toward the 50; state is cleared first.
     */
    public JSONArray buildUploadJson(Cursor c, ArrayList<Long> state) {
        c.moveToPosition(-1);
        JSONArray jsons = new JSONArray();
        int count = 0;
        state.clear();

        while (c.moveToNext() && count < 50) {
            JSONObject wifiJson = makeWifiJson(c);
            if (wifiJson != null) {
                long id = c.getLong(c.getColumnIndex("_id"));
                state.add(Long.valueOf(id));
                jsons.put(wifiJson);
                count += 1;
            }
        }
        return jsons;
    }

    /**
     * Maps one server record to provider columns. Every record gets uuid, deleted flag, marker
     * (from "tag") and account name; deleted records get nothing else. Missing strings become
     * empty strings and missing ints 0 through the opt getters.
     */
    public ContentValues toContentValues(JSONObject json)
            throws JSONException, E2eeException, InterruptedException {
        ContentValues values = new ContentValues();
        String uuid = json.optString("id");
        long marker = json.optLong("tag");
        boolean deleted = "deleted".equals(json.optString("status"));
        JSONObject location;
        String longitude;
        String latitude;

        values.put("uuid", uuid);
        values.put("deleted", deleted ? 1 : 0);
        values.put("marker", marker);
        values.put("account", account.name);
        if (!deleted) {
            location = json.optJSONObject("location");
            // Without a location object both coordinates are empty strings; with one, a missing
            // coordinate becomes the text "NaN" because optDouble returns NaN. Example: longitude
            // 116.5 is stored as "116.5".
            longitude = location != null ? String.valueOf(location.optDouble(
                    "longitude")) : "";
            latitude = location != null ? String.valueOf(location.optDouble("latitude")) : "";
            String ssid = json.optString("ssid");
            String bssid = json.optString("bssid");
            JSONArray wepkeys = (JSONArray) json.opt("wepkeys");
            int wep = json.optInt("wep_tx_keyidx");
            int scan = json.optInt("scan_ssid");
            int adhoc = json.optInt("adhoc");
            String keyMgmt = json.optString("keyMgmt");
            String proto = json.optString("proto");
            String authalg = json.optString("authAlg");
            String pairwise = json.optString("pairwise");
            String group = json.optString("group");
            String eap = json.optString("eap");
            String phase2 = json.optString("phase2");
            String identity = json.optString("identity");
            String anonymousidentity = json.optString("anonymousIdentity");

            // Puts psk and password into values directly, decrypted when the record carries
            // encryptInfo; an E2EE failure propagates and aborts the caller's whole batch.
            decryptPskAndPassword(ssid, json, values);

            String clientcert = json.optString("clientCert");
            String privatekey = json.optString("privateKey");
            String cacert = json.optString("caCert");
            String clientcertfile = json.optString("clientCertFile");
            String privatekeyfile = json.optString("privateKeyFile");
            String cacertfile = json.optString("caCertFile");
            int dbShareState = json.optInt("share_state");

            values.put("longitude", longitude);
            values.put("latitude", latitude);
            values.put("ssid", ssid);
            values.put("bssid", bssid);
            // When wepkeys is present it must hold at least four entries; getString on a missing
            // index throws JSONException, which aborts the whole record.
            if (wepkeys != null) {
                values.put("wepkey0", wepkeys.getString(0));
                values.put("wepkey1", wepkeys.getString(1));
                values.put("wepkey2", wepkeys.getString(2));
                values.put("wepkey3", wepkeys.getString(3));
            }

            values.put("wep_tx_keyidx", wep);
            values.put("scan_ssid", scan);
            values.put("adhoc", adhoc);
            values.put("keyMgmt", keyMgmt);
            values.put("proto", proto);
            values.put("authAlg", authalg);
            values.put("pairwise", pairwise);
            // The JSON field "group" is stored in the groupCipher column; makeWifiJson maps it
            // back the same way.
            values.put("groupCipher", group);
            values.put("eap", eap);
            values.put("phase2", phase2);
            values.put("identity", identity);
            values.put("anonymousIdentity", anonymousidentity);
            values.put("clientCert", clientcert);
            values.put("privateKey", privatekey);
            values.put("caCert", cacert);
            values.put("clientCertFile", clientcertfile);
            values.put("privateKeyFile", privatekeyfile);
            values.put("caCertFile", cacertfile);
            values.put("share_state", dbShareState);
        }
        return values;
    }

    /**
     * Builds one batch operation of the form {path, params} from the current cursor row. A deleted
     * row with a uuid becomes a path ending in that uuid and /delete with no content; any other
     * row sends its full content to the plain full path. params always carries ckey. Failures
     * return null so buildUploadJson skips the row, and only JSON failures are counted in
     * syncResult.
     */
    public JSONObject makeWifiJson(Cursor c) {
        boolean deleted = c.getInt(c.getColumnIndex("deleted")) > 0;
        JSONObject wifiJson;
        JSONObject contentJson;

        String uuid = c.getString(c.getColumnIndex("uuid"));
        wifiJson = new JSONObject();
        try {
            String url;
            if (deleted && !TextUtils.isEmpty(uuid)) {
                url = String.format("/mic/wifi/v3/user/full/%s/delete", uuid);
            } else {
                long marker = c.getLong(c.getColumnIndex("marker"));
                String longitude = c.getString(c.getColumnIndex("longitude"));
                String latitude = c.getString(c.getColumnIndex("latitude"));
                String ssid = c.getString(c.getColumnIndex("ssid"));
                String bssid = c.getString(c.getColumnIndex("bssid"));
                JSONArray wepkeys = new JSONArray();
                String wep0 = c.getString(c.getColumnIndex("wepkey0"));
                // Null WEP key columns are sent as empty strings so the array always has four
                // entries, which toContentValues needs when reading it back.
                wepkeys.put(wep0 == null ? "" : wep0);
                String wep1 = c.getString(c.getColumnIndex("wepkey1"));
                wepkeys.put(wep1 == null ? "" : wep1);
                String wep2 = c.getString(c.getColumnIndex("wepkey2"));
                wepkeys.put(wep2 == null ? "" : wep2);
                String wep3 = c.getString(c.getColumnIndex("wepkey3"));
                wepkeys.put(wep3 == null ? "" : wep3);
                int wep = c.getInt(c.getColumnIndex("wep_tx_keyidx"));
                int scan = c.getInt(c.getColumnIndex("scan_ssid"));
                int adhoc = c.getInt(c.getColumnIndex("adhoc"));
                String keyMgmt = c.getString(c.getColumnIndex("keyMgmt"));
                String proto = c.getString(c.getColumnIndex("proto"));
                String authalg = c.getString(c.getColumnIndex("authAlg"));
                String pairwise = c.getString(c.getColumnIndex("pairwise"));
                String group = c.getString(c.getColumnIndex("groupCipher"));
                String eap = c.getString(c.getColumnIndex("eap"));
                String phase2 = c.getString(c.getColumnIndex("phase2"));
                String identity = c.getString(c.getColumnIndex("identity"));
                String anonymousidentity = c.getString(c.getColumnIndex("anonymousIdentity"));

                String clientcert = c.getString(c.getColumnIndex("clientCert"));
                String privatekey = c.getString(c.getColumnIndex("privateKey"));
                String cacert = c.getString(c.getColumnIndex("caCert"));
                String clientcertfile = c.getString(c.getColumnIndex("clientCertFile"));
                String privatekeyfile = c.getString(c.getColumnIndex("privateKeyFile"));
                String cacertfile = c.getString(c.getColumnIndex("caCertFile"));
                int share_state = c.getInt(c.getColumnIndex("share_state"));

                contentJson = new JSONObject();

                // Runs before the other fields are added; it writes psk, password and, when
                // encrypting, encryptInfo into contentJson.
                encryptPskAndPassword(ssid, contentJson, c);

                contentJson.put("id", uuid);
                contentJson.put("tag", marker);
                // Records with content are always sent with status custom; toContentValues treats
                // only the status "deleted" as a deletion on the way back.
                contentJson.put("status", "custom");

                JSONObject location = new JSONObject();
                // Empty or null coordinates become 0.0; other strings are parsed with
                // Double.valueOf, and a NumberFormatException is not caught here but by the
                // general catch in uploadWifi.
                location.put("longitude", TextUtils.isEmpty(longitude) ? 0.0d : Double
                        .valueOf(longitude).doubleValue());
                location.put("latitude", TextUtils.isEmpty(latitude) ? 0.0d : Double
                        .valueOf(latitude).doubleValue());
                contentJson.put("location", location);
                contentJson.put("ssid", ssid);
                contentJson.put("bssid", bssid);

                contentJson.put("wepkeys", wepkeys);
                contentJson.put("wep_tx_keyidx", wep);
                contentJson.put("scan_ssid", scan);
                contentJson.put("adhoc", adhoc);
                contentJson.put("keyMgmt", keyMgmt);
                contentJson.put("proto", proto);
                contentJson.put("authAlg", authalg);
                contentJson.put("pairwise", pairwise);
                contentJson.put("group", group);
                contentJson.put("eap", eap);
                contentJson.put("phase2", phase2);
                contentJson.put("identity", identity);
                contentJson.put("anonymousIdentity", anonymousidentity);

                contentJson.put("clientCert", clientcert);
                contentJson.put("privateKey", privatekey);
                contentJson.put("caCert", cacert);
                contentJson.put("clientCertFile", clientcertfile);
                contentJson.put("privateKeyFile", privatekeyfile);
                contentJson.put("caCertFile", cacertfile);
                contentJson.put("share_state", share_state);
                wifiJson.put("content", contentJson);
                url = "/mic/wifi/v3/user/full";
            }

            JSONObject operation = new JSONObject();
            operation.put("path", url);

            // ckey is 1 for deleted rows and 0 otherwise; parseBatchWifiUpdateJson reads ckey from
            // each reply item to choose between updating and deleting the row.
            wifiJson.put("ckey", deleted ? 1 : 0);
            operation.put("params", wifiJson);

            StringBuilder msg = new StringBuilder("makeWifiJson ");
            msg.append(deleted && !TextUtils.isEmpty(uuid) ? "delete" : "update");
            msg.append(" SSID=").append(c.getString(c.getColumnIndex("ssid")));
            msg.append(" KeyMgmt=").append(c.getString(c.getColumnIndex("keyMgmt")));
            msg.append(" BSSID=").append(c.getString(c.getColumnIndex("bssid")));
            msg.append(" lastConnected=").append(c.getLong(c.getColumnIndex("adhoc")));
            WifiUtils.logDebug("WifiSyncManager", msg.toString());
            return operation;

        } catch (JSONException e) {
            Log.e("WifiSyncManager", "makeWifiJson", e);
            syncResult.stats.numParseExceptions++;

            return null;
        } catch (E2eeException e) {
            Log.e("WifiSyncManager", "WifiE2EE isEncryptPSKAndPassword " + e);
            return null;
        } catch (InterruptedException e) {
            Log.e("WifiSyncManager", "WifiE2EE " + e);
            return null;
        }
    }

    /**
     * Applies the server's reply to one upload batch. Each item of data.list is matched by index
     * to the row id in state, so the list must follow the order of the uploaded array. Returns
     * false on a top-level error (setting retriable), on a failed item whose code is not one of
     * the three listed below, or on a parse, provider or E2EE failure; a reply whose result is
     * neither ok nor error returns true without changes.
     */
    public boolean parseBatchWifiUpdateJson(JSONObject json, ArrayList<Long> state) {
        try {
            String result = json.optString("result");
            int code = json.optInt("code");
            String description = json.optString("description");
            Log.v("WifiSyncManager", "parseBatchWifiUpdateJson: result=" + result + " code="
                    + code + " description=" + description);
            if (result.equals("ok")) {
                JSONArray list = json.getJSONObject("data").getJSONArray("list");
                Log.v("WifiSyncManager", "parseBatchWifiUpdateJson: Integrating " + list.length()
                        + " wifi...");
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                int updated = 0;
                int deleted = 0;
                int skipped = 0;
                long largestMarker = 0;
                boolean failedItem = false;
                for (int i = 0; i < list.length(); i++) {
                    long id = state.get(i).longValue();
                    JSONObject msgjson = list.getJSONObject(i);
                    result = msgjson.optString("result");
                    code = msgjson.optInt("code");
                    description = msgjson.optString("description");
                    Log.v("WifiSyncManager", "parseBatchWifiUpdateJson: item id=" + id
                            + " result=" + result + " code=" + code + " description="
                            + description);
                    if (result.equals("ok")) {
                        JSONObject data = msgjson.getJSONObject("data");
                        int ckey = data.getInt("ckey");
                        // ckey 0 means the returned content overwrites the local row through
                        // toContentValues; any other ckey deletes the local row.
                        if (ckey == 0) {
                            JSONObject msg = data.getJSONObject("content");
                            ContentValues values = toContentValues(msg);
                            if (values != null) {
                                operations.add(ContentProviderOperation.newUpdate(Wifi.WIFI_URI)
                                        .withValues(values).withSelection("_id=" + id, null)
                                        .build());
                                updated += 1;
                                syncResult.stats.numUpdates++;
                                // Tracks the largest tag among updated items; deleted items do not
                                // count. Example: tags 300, 450 and 410 leave largestMarker at
                                // 450, which is stored as the sync-state marker after the batch.
                                long marker = values.getAsLong("marker");
                                if (largestMarker < marker) {
                                    largestMarker = marker;
                                }
                                WifiUtils.logDebug(
                                        "WifiSyncManager",
                                        "parseBatchWifiUpdateJson update  SSID="
                                                + msg.optString("ssid") + " KeyMgmt="
                                                + msg.optString("keyMgmt") + " BSSID="
                                                + msg.optString("bssid")
                                                + " lastConnected="
                                                + msg.optLong("adhoc"));
                            }
                        } else {
                            operations.add(ContentProviderOperation.newDelete(Wifi.WIFI_URI)
                                    .withSelection("_id=" + id, null).build());
                            deleted += 1;
                            syncResult.stats.numDeletes++;
                        }
                    } else if (result.equals("error")) {
                        skipped += 1;
                        syncResult.stats.numSkippedEntries++;

                        // These three codes set the row's sync_state to 5, so uploadWifi's
                        // sync_state=0 query no longer returns it and it is not resent; any other
                        // error code leaves the row unchanged and makes the method return false.
                        if (code == 10008
                                || code == 20014
                                || code == 50003) {
                            Log.w("WifiSyncManager",
                                    "parseBatchWifiUpdateJson: Parameter error. Setting error flag.");
                            ContentValues values = new ContentValues();
                            values.put("sync_state", 5);
                            operations.add(ContentProviderOperation.newUpdate(Wifi.WIFI_URI)
                                    .withValues(values).withSelection("_id=" + id, null)
                                    .build());
                        } else {
                            failedItem = true;
                        }
                    }
                }

                // All updates, deletes and flag changes are applied together only after every item
                // is processed, so a JSON or E2EE exception in any item discards the whole batch.
                applyBatch(resolver, operations);
                Log.v("WifiSyncManager", "parseBatchWifiUpdateJson: " + updated + " updated, "
                        + deleted + " deleted and " + skipped + " skipped.");

                // A batch with no updated items, or only tags of 0, leaves the stored marker
                // untouched.
                if (largestMarker > 0) {
                    ContentValues values = new ContentValues();
                    values.put("marker", largestMarker);
                    Cursor cursor = updateSyncState(values, "account_name=?", null);
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return !failedItem;

            } else if (result.equals("error")) {
                String reason = json.optString("reason");
                retriable = json.optBoolean("retriable");
                Log.w("WifiSyncManager", reason);
                return false;
            }
            return true;
        } catch (JSONException e) {
            Log.e("WifiSyncManager", "parseBatchWifiUpdateJson", e);
            syncResult.stats.numParseExceptions++;
            return false;
        } catch (RemoteException e) {
            Log.e("WifiSyncManager", "parseBatchWifiUpdateJson", e);
            return false;
        } catch (OperationApplicationException e) {
            Log.e("WifiSyncManager", "parseBatchWifiUpdateJson", e);
            return false;
        } catch (E2eeException e) {
            Log.e("WifiSyncManager", "WifiE2EE isDecryptPSKAndPassword " + e);
            return false;
        } catch (InterruptedException e) {
            Log.e("WifiSyncManager", "WifiE2EE isDecryptPSKAndPassword " + e);
            return false;
        }
    }

    /**
     * Applies one downloaded page to the provider. With result ok and code 52000 it only sets
     * overtime and returns true, applying nothing. Otherwise deleted entries with an id become
     * deletes by uuid, deleted entries without one are logged and skipped, and the rest go through
     * toContentValues and addWifiOperations. A result other than ok or error returns true with no
     * changes.
     */
    public boolean parseDownloadJson(JSONObject json) {
        try {
            String result = json.optString("result");
            int code = json.optInt("code");
            String description = json.optString("description");
            Log.v("WifiSyncManager", "parseDownloadJson: result=" + result + " code=" + code
                    + " description=" + description);
            if (result.equals("ok")) {
                if (code == 52000) {
                    overtime = true;
                    Log.v("WifiSyncManager", "Overtime, please resync");
                    return true;
                }
                JSONArray list = json.getJSONObject("data").getJSONArray("entries");
                Log.v("WifiSyncManager", "parseDownloadJson: Integrating " + list.length()
                        + " messages downloaded.");
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    boolean deleted = "deleted".equals(item.optString("status"));

                    if (deleted) {
                        String uuid = item.optString("id");
                        if (!TextUtils.isEmpty(uuid)) {
                            String where = "uuid=?";
                            operations.add(ContentProviderOperation.newDelete(Wifi.WIFI_URI)
                                    .withSelection(where, new String[]{uuid}).build());
                        } else {
                            Log.w("WifiSyncManager",
                                    "parseDownloadJson: Downloaded an deleted entry with uuid==null");
                        }
                    } else {
                        ContentValues values = toContentValues(item);
                        addWifiOperations(operations, values);
                    }

                    StringBuilder msg = new StringBuilder("parseDownloadJson ");
                    msg.append(deleted ? "delete" : "update");
                    msg.append(" SSID=").append(item.optString("ssid"));
                    msg.append(" KeyMgmt=").append(item.optString("keyMgmt"));
                    msg.append(" BSSID=").append(item.optString("bssid"));
                    msg.append(" lastConnected=").append(item.optString("adhoc"));
                    WifiUtils.logDebug("WifiSyncManager", msg.toString());

                }
                // Flushed once per page, so a JSON, E2EE or provider failure in any entry leaves
                // the whole page unapplied and the method returns false.
                flushOperations(operations);
            } else if (result.equals("error")) {
                String reason = json.optString("reason");
                // download reads retriable right after this returns false to decide whether to
                // request the same page again.
                retriable = json.optBoolean("retriable");
                Log.w("WifiSyncManager", reason);
                return false;
            }
        } catch (JSONException e) {
            Log.e("WifiSyncManager", "parseDownloadJson", e);
            syncResult.stats.numParseExceptions++;
            return false;
        } catch (RemoteException e) {
            Log.e("WifiSyncManager", "parseDownloadJson", e);
            return false;
        } catch (OperationApplicationException e) {
            Log.e("WifiSyncManager", "parseDownloadJson", e);
            return false;
        } catch (E2eeException e) {
            Log.e("WifiSyncManager", "WifiE2EE isDecryptPSKAndPassword " + e);
            return false;
        } catch (InterruptedException e) {
            Log.e("WifiSyncManager", "WifiE2EE isDecryptPSKAndPassword " + e);
            return false;
        }
        return true;
    }

    /**
     * Only sync reads this flag, between its phases, and sync clears it on entry, so setting it
     * before sync starts has no effect; download and uploadWifi react to thread interruption
     * instead.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Runs one full cycle and returns false when canceled, when upload fails, or when the final
     * download fails. The order is: snapshot local uuids, upgrade, an initial download only when
     * the marker is 0 (its result is ignored), upload, then a second download whose success sends
     * the notification intent.
     */
    public boolean sync() {
        boolean succeed;
        canceled = false;

        // Loaded first so that addWifiOperations, used by every later download, can replace rows
        // that already exist instead of duplicating them.
        loadLocalUuids();
        upgradeIfNeeded();

        long marker = WifiUtils.getMarker(context, account);
        // A still-set overtime flag forces the marker to 0 so the initial download below runs.
        if (overtime) {
            overtime = false;
            marker = 0;
        }

        if (marker == 0) {
            download();
        }

        if (canceled) {
            Log.w("WifiSyncManager", "Current sync is canceled");
            return false;
        }

        succeed = uploadWifi();
        if (!succeed) {
            return false;
        }

        if (canceled) {
            Log.w("WifiSyncManager", "Current sync is canceled");
            return false;
        }

        succeed = download();
        if (succeed) {
            Intent intent = new Intent(MiuiIntent.get_ACTION_WIFI_SYNC());
            // On API level 33 and above the intent is broadcast to the android package; on older
            // releases it starts a service in the settings app by explicit class name.
            if (Build.VERSION.SDK_INT >= 33) {
                intent.setPackage("android");
                context.sendBroadcast(intent);
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.wifi.MiuiWifiService");
                context.startService(intent);
            }
        }
        return succeed;
    }

    /**
     * Uploads rows with sync_state 0 in batches of up to 50 and repeats until the query returns no
     * rows, which is the only way it returns true. i counts consecutive failed batch replies and
     * is reset after each successful one.
     */
    public boolean uploadWifi() {
        Log.v("WifiSyncManager", "uploadWifi: Start uploading...");
        for (int i = 0; ; ) {
            if (Thread.currentThread().isInterrupted()) {
                Log.w("WifiSyncManager", "uploadWifi: Sync interrupted!");
                return false;
            }
            ArrayList<Long> state = new ArrayList<Long>();
            Uri entryUri = Wifi.CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", String.valueOf(50)).build();
            // The limit query parameter asks the provider for at most 50 rows, matching the
            // 50-item cap in buildUploadJson.
            Cursor c = resolver.query(entryUri, null, "sync_state=0", null, null);
            if (c == null) {
                Log.e("WifiSyncManager", "uploadWifi: Failed to access dirty messages info in database");
                syncResult.stats.numIoExceptions++;
                return false;
            }
            String json;
            try {
                Log.v("WifiSyncManager", "uploadWifi: Got " + c.getCount()
                        + " dirty messages from database");
                if (c.getCount() == 0) {
                    Log.v("WifiSyncManager", "uploadWifi: No more dirty messages. Normal exit.");
                    return true;
                }

                Log.v("WifiSyncManager", "uploadWifi: Making json data for dirty messages...");
                JSONArray jsons = buildUploadJson(c, state);
                json = jsons.toString();
                // An empty array means every row failed to convert, and returning false stops the
                // upload instead of querying again.
                if (jsons.length() == 0) {
                    Log.w("WifiSyncManager", "uploadWifi: No dirty message could be made into json data.");
                    return false;
                }
            } catch (Exception e) {
                // The broad catch also covers runtime errors from makeWifiJson, such as a
                // coordinate that Double.valueOf cannot parse.
                Log.e("WifiSyncManager", "uploadWifi", e);
                return false;
            } finally {
                c.close();
            }

            if (TextUtils.isEmpty(json)) {
                Log.w("WifiSyncManager", "uploadWifi: Made empty json data for dirty messages.");
                return false;
            }

            String url = WifiConstants.namespaceKey + "/mic/wifi/v3/user/full/batch";
            String response = WifiUtils.uploadDirtyWifi(url, account, credentials, syncResult, json);
            if (TextUtils.isEmpty(response)) {
                Log.w("WifiSyncManager", "uploadWifi: No response from server. Bail.");
                return false;
            }
            Log.v("WifiSyncManager",
                    "uploadWifi: Parsing server update for uploaded messages...");
            JSONObject batchJson = null;
            try {
                batchJson = new JSONObject(response);

                WifiUtils.logDebug("WifiSyncManager", "upload response: " + batchJson.toString());
            } catch (JSONException e) {
                Log.e("WifiSyncManager", "uploadWifi", e);
                syncResult.stats.numParseExceptions++;
                return false;
            }
            if (!parseBatchWifiUpdateJson(batchJson, state)) {
                // A retriable reply retries with i at 1 and then 2, and the third consecutive
                // failure returns false. Each retry runs the query again rather than reusing the
                // previous json.
                if (retriable && ++i < 3) {
                    continue;
                }
                return false;
            }
            // A successful batch resets the count, so each batch gets its own three attempts.
            i = 0;
        }
    }
}
