/*
 * Runs one two-way sync of SMS, MMS and, when MiuiUtils.isMiui() holds, RMS messages between the
 * local telephony providers and a remote service, per SIM binding. sync() is the entry point and
 * must run first: it registers SIM cards into simBindIds, picks the bind id and SIM id, builds the
 * SMS, MMS and RMS syncers, uploads dirty local messages, then calls download2(). download2()
 * walks each SIM-card row and pages through server responses by marker, passing each page to
 * processDownloadedEntries(), which turns entries into provider batches applied through the
 * syncers. After the last page, deleteMarkedMessages() removes rows still marked for deletion;
 * resetSyncState() marks rows that way when the server answers code 52000.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.provider.ExtraTelephony.Mms;
import miui.cloud.provider.ExtraTelephony.MmsSms;
import miui.cloud.provider.ExtraTelephony.SimCards;
import miui.cloud.provider.ExtraTelephony.Sms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import R.E2eeException;
import app.config.SyncSettings;
import sim.SimCardInfo;
import app.media.CloudSyncLog;
import app.media.MiuiUtils;
import app.media.ThumbnailHelper.RmsLog;

/**
 * Holds per-run state shared by sync(), download2() and processDownloadedEntries(); each failure
 * path bumps the counters of the one SyncResult given to the constructor.
 */
public class MmsSmsSyncManager {

    private final Account account;

    /**
     * Passed only to the SimCardSyncer built in sync().
     */
    private final String[] syncTokens;

    private final Credentials syncConfig;

    private final ContentResolver resolver;

    private final Context context;

    private final SyncResult syncResult;

    /**
     * Indexed by slot: download2 reads entries 0 and 1, and sync() logs every index below
     * SimCardInfo.getSimCount(); a null entry for a slot with an ICCID makes that slot
     * currentSlot.
     */
    private final String[] phoneTickets;

    /**
     * Forwarded to the MmsSyncer and RmsSyncer2 constructors.
     */
    private final boolean fullSync;

    /**
     * Built in sync(); registerSimCards() on it fills simBindIds.
     */
    private SimCardSyncer simIdFetcher;

    /**
     * Built in sync() before download2 runs; processDownloadedEntries calls it without a null
     * check, so it depends on sync() having run.
     */
    private SmsSyncer smsUploader;

    /**
     * Stays null when the com.android.mms package is not installed, and MMS entries in downloads
     * are then skipped.
     */
    private MmsSyncer mmsUploader;

    /**
     * Stays null when rmsEnabled is false, and RMS entries in downloads are then skipped.
     */
    private RmsSyncer2 rmsUploader;

    /**
     * Cleared at the start of each download2 and kept across all SIM rows and pages; it only
     * drives a log line for repeated source ids.
     */
    private final HashSet seenSourceIds = new HashSet();

    /**
     * Column order matters: download2 reads these by index 0 to 5 (id, bind id, marker 1, marker
     * 2, extra info, download status).
     */
    private final static String[] SIM_PROJECTION =
            new String[]{SimCards.get__ID(), SimCards.get_BIND_ID(), SimCards.get_MARKER1(), SimCards.get_MARKER2(), SimCards.get_SYNC_EXTRA_INFO(), SimCards.get_DL_STATUS()};

    /**
     * Evaluated once when the class loads; every RMS branch in this class checks it.
     */
    private static final boolean rmsEnabled = MiuiUtils.isMiui();

    /**
     * Bind ids per slot from registerSimCards(); download2 reads indexes 0 and 1, and -1 marks a
     * slot with no binding.
     */
    private long[] simBindIds;

    /**
     * Stays -1 unless sync() finds a slot with an ICCID but no phone ticket; passed to each
     * syncer.
     */
    private int simId = -1;

    /**
     * download2 skips the SIM-card row bound to this slot; -1 skips none.
     */
    private int currentSlot = -1;

    /**
     * Maps address to display name; never cleared here, so each b2c address is queued for insert
     * at most once per manager.
     */
    private HashMap addressNames = new HashMap();

    /**
     * Maps an address string to its thread id; processDownloadedEntries clears it in its finally
     * block, so it lives for one page.
     */
    private HashMap threadIdCache = new HashMap();

    /**
     * Volatile so a setCanceled call from another thread is seen by the checks between phases in
     * sync().
     */
    private volatile boolean canceled = false;

    /**
     * Only stores its arguments and takes the resolver from the context; all work starts in
     * sync().
     */
    public MmsSmsSyncManager(Context context, Account account, String[] syncTokens, String[] phoneTickets, Credentials syncConfig, boolean fullSync, SyncResult syncResult) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.account = account;
        this.syncTokens = syncTokens;
        this.phoneTickets = phoneTickets;
        this.syncConfig = syncConfig;
        this.fullSync = fullSync;
        this.syncResult = syncResult;
    }

    /**
     * Called by download2 after the last page for a SIM binding: marks the SIM-card row's download
     * status FINISH, then deletes every SMS, MMS and (if rmsEnabled) RMS row for that bind id
     * still in the marked-deleting sync state.
     */
    private void deleteMarkedMessages(long bindId) {
        // Delete locally marked messages
        ArrayList sops = new ArrayList();
        sops.add(ContentProviderOperation.newDelete(TelephonyUris.SMS_SYNC_URI).withSelection(Sms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_MARKED_DELETING() + " AND " + Sms.get_BIND_ID() + "=" + bindId, null).build());
        ArrayList mops = new ArrayList();
        mops.add(ContentProviderOperation.newDelete(TelephonyUris.MMS_SYNC_URI).withSelection(Mms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_MARKED_DELETING() + " AND " + Mms.get_BIND_ID() + "=" + bindId, null).build());
        ArrayList rops = new ArrayList();
        if (rmsEnabled) {
            rops.add(ContentProviderOperation.newDelete(RmsUris.RMS_SYNC_URI).withSelection(Sms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_MARKED_DELETING() + " AND " + Sms.get_BIND_ID() + "=" + bindId, null).build());
        }
        // The status update runs before the batches, so it stays in place even if a batch then
        // throws.
        ContentValues cv = new ContentValues();
        cv.put(SimCards.get_DL_STATUS(), SimCards.DLStatus.get_FINISH());
        try {
            // update SIM-card info
            resolver.update(TelephonyUris.SIM_CARDS_URI, cv, SimCards.get_BIND_ID() + "=" + bindId, null);
            // Each authority gets its own batch, so a failure in the mms batch leaves the sms
            // deletes already applied.
            ContentProviderResult[] sresults = resolver.applyBatch("sms", sops);
            ContentProviderResult[] mresults = resolver.applyBatch("mms", mops);
            ContentProviderResult[] rresults = null;
            if (rmsEnabled) {
                rresults = resolver.applyBatch("rms", rops);
            }
            // Sums the per-operation counts, skipping null ones; with one delete op per list, a
            // result count of 7 gives smsDeleted 7 and one log line.
            int smsDeleted = 0;
            int mmsDeleted = 0;
            int rmsDeleted = 0;
            ContentProviderResult[] arr$ = sresults;
            int len$ = arr$.length;
            int i$ = 0;
            while (i$ < len$) {
                ContentProviderResult res = arr$[i$];
                if (res.count != null) {
                    smsDeleted += res.count.intValue();
                }
                ++i$;
            }
            arr$ = mresults;
            len$ = arr$.length;
            i$ = 0;
            while (i$ < len$) {
                ContentProviderResult res = arr$[i$];
                if (res.count != null) {
                    mmsDeleted += res.count.intValue();
                }
                ++i$;
            }
            if (rresults != null) {
                arr$ = rresults;
                len$ = arr$.length;
                i$ = 0;
                while (i$ < len$) {
                    ContentProviderResult res = arr$[i$];
                    if (res.count != null) {
                        rmsDeleted += res.count.intValue();
                    }
                    ++i$;
                }
            }
            if (smsDeleted > 0) {
                CloudSyncLog.logInfo("MmsSmsSyncManager", String.format("deleteMarkedSms: %d marked sms deleted in total.", new Object[]{Integer.valueOf(smsDeleted)}));
            }
            if (mmsDeleted > 0) {
                CloudSyncLog.logInfo("MmsSmsSyncManager", String.format("deleteMarkedMms: %d marked mms deleted in total.", new Object[]{Integer.valueOf(mmsDeleted)}));
            }
            if (rmsDeleted > 0) {
                CloudSyncLog.logInfo("MmsSmsSyncManager", String.format("deleteMarkedRms: %d marked rms deleted in total.", new Object[]{Integer.valueOf(rmsDeleted)}));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits on commas and drops empty parts; duplicates collapse in the set, so "a,,b,a" gives
     * {a, b}. The input must not be null.
     */
    private HashSet parseAddressSet(String addresses) {
        String[] numbers = addresses.split(",");
        HashSet recipients = new HashSet();
        for (int i = 0; i < numbers.length; ++i) {
            if (TextUtils.isEmpty(numbers[i])) {
                continue;
            }
            recipients.add(numbers[i]);
        }
        return recipients;
    }

    /**
     * Returns 0 for an empty address string; otherwise serves the cached id or asks
     * Telephony.Threads.getOrCreateThreadId for the recipient set.
     */
    private long getThreadId(String addresses) {
        long tid = 0L;
        if (TextUtils.isEmpty(addresses)) {
            return tid;
        }
        try {
            // The cast sits inside the try so a bad cache value is logged and treated as a miss.
            Long cachedThreadId = (Long) this.threadIdCache.get(addresses);
            if (cachedThreadId != null) {
                tid = cachedThreadId.longValue();
            }
        } catch (Exception e) {
            TaggedLog.logException(e);
        }
        // Only ids above zero are cached, so a failed lookup is tried again for the next entry
        // with the same addresses.
        if (tid <= 0L) {
            HashSet recipients = parseAddressSet(addresses);
            tid = Telephony.Threads.getOrCreateThreadId(this.context, recipients);
            if (tid > 0L) {
                this.threadIdCache.put(addresses, Long.valueOf(tid));
            }
        }

        return tid;
    }

    /**
     * Prepares a full resync for one bind id: rows in the synced state become marked-deleting, and
     * both SIM-card markers return to "0". Rows still marked when the last page arrives are then
     * removed by deleteMarkedMessages.
     */
    private boolean resetSyncState(long bindId) {
        TaggedLog.debug("Long time since last sync, need a full-resync.");
        ArrayList sops = new ArrayList();
        sops.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_SYNC_URI).withValue(Sms.get_SYNC_STATE(), MmsSms.get_SYNC_STATE_MARKED_DELETING()).withSelection(Sms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_SYNCED() + " AND " + Sms.get_BIND_ID() + "=" + bindId, null).build());
        ArrayList mops = new ArrayList();
        mops.add(ContentProviderOperation.newUpdate(TelephonyUris.MMS_SYNC_URI).withValue(Mms.get_SYNC_STATE(), MmsSms.get_SYNC_STATE_MARKED_DELETING()).withSelection(Mms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_SYNCED() + " AND " + Mms.get_BIND_ID() + "=" + bindId, null).build());
        ArrayList rops = new ArrayList();
        if (rmsEnabled) {
            rops.add(ContentProviderOperation.newUpdate(RmsUris.RMS_SYNC_URI).withValue(Sms.get_SYNC_STATE(), MmsSms.get_SYNC_STATE_MARKED_DELETING()).withSelection(Sms.get_SYNC_STATE() + "=" + MmsSms.get_SYNC_STATE_SYNCED() + " AND " + Sms.get_BIND_ID() + "=" + bindId, null).build());
        }
        // Markers of "0" make the next download for this SIM start from the beginning.
        ContentValues cv = new ContentValues();
        cv.put(SimCards.get_MARKER1(), "0");
        cv.put(SimCards.get_MARKER2(), "0");
        try {

            // update SIM-card info
            resolver.update(TelephonyUris.SIM_CARDS_URI, cv, SimCards.get_BIND_ID() + "=" + bindId, null);
            resolver.applyBatch("sms", sops);
            resolver.applyBatch("mms", mops);
            if (rmsEnabled) {
                resolver.applyBatch("rms", rops);
            }

            // True only when the update and all batches finished; callers stop the whole download
            // on false.
            return true;

        } catch (RemoteException re) {
            CloudSyncLog.logError("MmsSmsSyncManager", "RemoteException " + re);
        } catch (OperationApplicationException oe) {
            CloudSyncLog.logError("MmsSmsSyncManager", "OperationApplicationException " + oe);
        }
        return false;
    }

    /**
     * Queues a b2c-address insert for an address not yet seen by this manager and records its
     * name; an empty address only logs an error.
     */
    private void addB2cContactOperation(String contactName, String address, ArrayList b2cOps) {
        if (!TextUtils.isEmpty(address)) {
            if (!this.addressNames.containsKey(address)) {
                b2cOps.add(ContentProviderOperation.newInsert(TelephonyUris.B2C_ADDRESS_URI).withValue("address", address).withValue("display_name", contactName).build());
                this.addressNames.put(address, contactName);
            }
        } else {
            TaggedLog.error("error: no b2cAddress found");
        }
    }

    /**
     * Needs sync() to have filled simBindIds and built smsUploader first. For each SIM-card row it
     * picks the phone ticket and marker, may fetch sync extra info, pages through the server, and
     * returns false on the first hard failure for any SIM, leaving later rows unprocessed.
     */
    public boolean download2() {
        CloudSyncLog.logInfo("MmsSmsSyncManager", "MmsSms: Start downloading...");
        long ts = System.currentTimeMillis();
        // Only rows whose download status is not INIT are processed.
        Cursor c = resolver.query(TelephonyUris.SIM_CARDS_URI, SIM_PROJECTION, SimCards.get_DL_STATUS() + "!=" + SimCards.DLStatus.get_INIT(), null, null);
        if (c == null) {
            CloudSyncLog.logError("MmsSmsSyncManager", "Failed to access sim-card info in database");
            ++syncResult.stats.numIoExceptions;
            return false;
        }
        String androidVersion = MmsSmsUtils.getAppVersionName(context);
        this.seenSourceIds.clear();
        try {
            // Starting at -1 lets the first moveToNext land on row 0.
            c.moveToPosition(-1);
            // Download MMS and SMS messages into database.
            while (c.moveToNext()) {
                long simId = c.getLong(0);
                long simBindId = c.getLong(1);
                int dl = c.getInt(5);
                String mTicket = null;
                long slot = -1L;
                // Matching the bind id to a slot picks that slot's phone ticket; a row matching
                // neither slot keeps slot -1 and a null ticket.
                if (simBindId == simBindIds[0]) {
                    mTicket = phoneTickets[0];
                    slot = 0L;
                } else if (simBindId == simBindIds[1]) {
                    mTicket = phoneTickets[1];
                    slot = 1L;
                }
                // The slot in currentSlot has no phone ticket, so its row is skipped here.
                if (slot != -1L && slot == currentSlot) {
                    continue;
                }
                // noInsert holds for a row not bound to either slot whose download status is not
                // NEED; its entries update existing rows by source instead of inserting.
                boolean noInsert = slot == -1L && dl != SimCards.DLStatus.get_NEED();
                // noInsert rows resume from marker 2, others from marker 1; the marker is expected
                // to be numeric text.
                String marker = c.getString(noInsert ? 3 : 2);
                String syncExtraInfo = c.getString(4);
                // A positive marker with sync disabled for this bind id skips the row; a marker of
                // "0" always proceeds.
                if (Long.parseLong(marker) > 0L &&
                        !SyncSettings.isSyncEnabled(context, "brivator.sms.sync", simBindId, noInsert ? 1 : 0)) {
                    continue;
                }
                // Without stored sync extra info, query it for the current marker before downloading
                if (TextUtils.isEmpty(syncExtraInfo) && !TextUtils.equals(marker, "0")) {
                    String upgradeResponse;
                    try {
                        upgradeResponse = MmsSmsUtils.requestUpgrade(syncConfig, account, marker);
                    } catch (IllegalBlockSizeException ibe) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "IllegalBlockSizeException " + ibe);
                        ++syncResult.stats.numParseExceptions;
                        // These failures return false for the whole download, not just this SIM
                        // row.
                        return false;
                    } catch (BadPaddingException be) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "BadPaddingException " + be);
                        ++syncResult.stats.numParseExceptions;
                        return false;
                    } catch (IOException e) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "IOException " + e);
                        ++syncResult.stats.numIoExceptions;
                        return false;
                    }
                    // Code 0 stores the returned extra info on the row; code 52000 resets the sync
                    // state and restarts from "0"; any other code ends the whole download with
                    // false. An empty response leaves the extra info empty and goes on.
                    if (!TextUtils.isEmpty(upgradeResponse)) {
                        try {
                            JSONObject json = new JSONObject(upgradeResponse);
                            int code = json.getInt("code");
                            if (code == 0) {
                                String newSyncExtraInfo = json.getJSONObject("data").getString("syncExtraInfo");
                                if (!TextUtils.isEmpty(newSyncExtraInfo)) {
                                    ContentValues cv = new ContentValues();
                                    cv.put(SimCards.get_SYNC_EXTRA_INFO(), newSyncExtraInfo);
                                    resolver.update(TelephonyUris.SIM_CARDS_URI, cv, "_id=" + simId, null);
                                    syncExtraInfo = newSyncExtraInfo;
                                }
                            } else if (code == 52000) {
                                if (!resetSyncState(simBindId)) {
                                    return false;
                                }
                                marker = "0";
                            } else {
                                CloudSyncLog.logError("MmsSmsSyncManager", "Error Code : " + code);
                                return false;
                            }
                        } catch (JSONException e) {
                            CloudSyncLog.logError("MmsSmsSyncManager", "JSONException " + e);
                            ++syncResult.stats.numParseExceptions;
                            return false;
                        }
                    }
                }
                // tmpMarker starts at "-1" so the first pass always runs.
                String tmpMarker = "-1";
                boolean lastBatch = false;
                boolean error = false;
                CloudSyncLog.logInfo("MmsSmsSyncManager", String.format("download: Downloading messages for SimCard %d: bindId=%d, slot=%d, marker=%s, syncExtraInfo=%s, noInsert=%s, phoneTicket=%s", new Object[]{Long.valueOf(simId), Long.valueOf(simBindId), Long.valueOf(slot), marker, syncExtraInfo, Boolean.valueOf(noInsert), mTicket}));
                // Page until the last page or an unchanged marker; an error forces a retry
                while ((false == lastBatch && false == TextUtils.equals(marker, tmpMarker)) || true == error) {
                    if (Thread.currentThread().isInterrupted()) {
                        CloudSyncLog.logWarn("MmsSmsSyncManager", "Sync interrupted!");
                        return false;
                    }
                    // Trace: from marker "0", a page with syncTag "120" and lastPage false sets
                    // marker "120" and loops; if the next page returns "120" again, marker equals
                    // tmpMarker and paging stops.
                    tmpMarker = marker;
                    error = false;
                    CloudSyncLog.logInfo("MmsSmsSyncManager", "Syncing from " + marker);
                    String jsonStr;
                    try {
                        // The request path carries the bind id, for example
                        // /mic/sms/v3.1/user/bindId/42/full.
                        String url = TelephonyUris.AUTHORITY + String.format("/mic/sms/v3.1/user/bindId/%d/full", new Object[]{Long.valueOf(simBindId)});
                        jsonStr = MmsSmsUtils.buildSyncRequest(context, url, syncConfig, account, marker, null, mTicket, syncExtraInfo, androidVersion);
                    } catch (IOException ioe) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "IOException " + ioe);
                        ++syncResult.stats.numIoExceptions;
                        return false;
                    } catch (IllegalBlockSizeException ibe) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "IllegalBlockSizeException " + ibe);
                        ++syncResult.stats.numParseExceptions;
                        return false;
                    } catch (BadPaddingException be) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "BadPaddingException " + be);
                        ++syncResult.stats.numParseExceptions;
                        return false;
                    }
                    // With marker unchanged and error false, this continue ends paging for the row
                    // without lastBatch, so no marked rows are deleted.
                    if (TextUtils.isEmpty(jsonStr)) {
                        CloudSyncLog.logWarn("MmsSmsSyncManager", "No response from server. Bail.");
                        continue;
                    }
                    CloudSyncLog.logInfo("MmsSmsSyncManager", "Parsing downloaded messages...");
                    String newMarker = marker;
                    try {
                        JSONObject json = new JSONObject(jsonStr);
                        int code = json.getInt("code");
                        // Code 32007 with a ticket retries once without it; error keeps the loop
                        // going despite the unchanged marker, and with mTicket now null a second
                        // 32007 is not retried.
                        if (32007 == code && null != mTicket) {
                            mTicket = null;
                            error = true;
                            CloudSyncLog.logInfo("MmsSmsSyncManager", "failed because of phone ticket");
                            continue;
                        }
                        // After a reset the loop restarts from "0"; if the marker was already "0",
                        // it equals tmpMarker and paging stops.
                        if (52000 == code) {
                            if (resetSyncState(simBindId)) {
                                marker = "0";
                                continue;
                            }
                            return false;
                        } else if (this.processDownloadedEntries(json, noInsert)) {
                            JSONObject data = json.getJSONObject("data");
                            newMarker = data.getString("syncTag");
                            syncExtraInfo = data.getString("syncExtraInfo");
                            lastBatch = data.getBoolean("lastPage");
                            ContentValues cv = new ContentValues();
                            cv.put(SimCards.get_MARKER2(), newMarker);
                            if (!noInsert) {
                                cv.put(SimCards.get_MARKER1(), newMarker);
                            }
                            cv.put(SimCards.get_SYNC_EXTRA_INFO(), syncExtraInfo);
                            resolver.update(TelephonyUris.SIM_CARDS_URI, cv, "_id=" + simId, null);
                            CloudSyncLog.logInfo("MmsSmsSyncManager", "Synced SimCard " + simId + " from marker: " + marker + " to " + newMarker);
                            marker = newMarker;
                            continue;
                        }
                    } catch (JSONException e) {
                        CloudSyncLog.logError("MmsSmsSyncManager", "JSONException " + e);
                        ++syncResult.stats.numParseExceptions;
                        marker = newMarker;
                    }


                }

                if (Thread.currentThread().isInterrupted()) {
                    CloudSyncLog.logWarn("MmsSmsSyncManager", "Sync interrupted!");
                    return false;
                }
                // Marked rows are deleted and the tag saved only after the last page; a
                // non-numeric marker just logs the parse failure.
                if (lastBatch) {
                    deleteMarkedMessages(simBindId);
                    try {
                        SyncSettings.saveSyncTag(context, Long.parseLong(marker), "brivator.sms.sync", simBindId, noInsert ? 1 : 0);
                    } catch (NumberFormatException ex) {
                        TaggedLog.logException(ex);
                    }
                }
            }
            TaggedLog.debug(String.format("MmsSms: download() takes over %d ms.", new Object[]{Long.valueOf(System.currentTimeMillis() - ts)}));
            return true;
        } finally {
            c.close();
        }
    }

    /**
     * Turns one server page into provider batches. A result of "ok" applies sops, mops, rops and
     * b2c ops and returns true; "error" logs the reason and returns false; any other result
     * returns true with no changes. Exceptions return false.
     */
    public boolean processDownloadedEntries(JSONObject json, boolean noInsert) {
        try {
            String result = json.optString("result");
            String description = json.optString("description");
            int code = json.optInt("code");
            if (result.equals("ok")) {
                JSONObject data = json.getJSONObject("data");
                JSONArray entries = data.getJSONArray("entries");
                int len = entries.length();
                ArrayList sops = new ArrayList();
                ArrayList mops = new ArrayList();
                ArrayList rops = new ArrayList();
                ArrayList b2cOps = new ArrayList();
                ArrayList pduLinks = new ArrayList();
                boolean needAddrToThreadId = false;
                // For pages of more than 20 entries, inserts get a thread id resolved here from
                // their address.
                if (len > 20) {
                    TaggedLog.warn("needAddrToThreadId is true and size is " + len);
                    needAddrToThreadId = true;
                }
                int mmsRecordCount = 0;

                int rmsRecordCount = 0;

                for (int index = 0; index < len; index++) {
                    JSONObject entry = entries.getJSONObject(index);
                    boolean deleted = entry.optBoolean("deleted");
                    String src = entry.optString("id");
                    // A repeated source id is only logged; its operation is still built.
                    if (this.seenSourceIds.contains(src)) {
                        TaggedLog.error("duplicated source id " + src);
                    } else {
                        this.seenSourceIds.add(src);
                    }
                    // A deleted entry turns the thread-id lookup off for the rest of the page:
                    // with 25 entries and entry 3 deleted, only entries 0 to 2 get thread ids.
                    if (deleted) {
                        CloudSyncLog.logWarn("MmsSmsSyncManager", "needAddrToThreadId is false case of deleted is true");
                        needAddrToThreadId = false;
                        if (TextUtils.isEmpty(src)) {
                            CloudSyncLog.logWarn("MmsSmsSyncManager", "Downloaded an deleted entry with source==null");
                        } else {
                            int type = entry.optInt("type");
                            // Type 0 deletes from SMS, 1 from MMS, 2 from RMS when rmsEnabled;
                            // other types add nothing.
                            if (type == 0) {
                                sops.add(ContentProviderOperation.newDelete(TelephonyUris.SMS_SYNC_URI).withSelection("source=?", new String[]{src}).build());
                            } else if (type == 1) {
                                // Every MMS operation adds one pduLinks item, so deletes add null
                                // to keep its indexes in line with mops.
                                pduLinks.add(null);
                                mops.add(ContentProviderOperation.newDelete(TelephonyUris.MMS_SYNC_URI).withSelection("source=?", new String[]{src}).build());
                            } else if (MmsSmsSyncManager.rmsEnabled && type == 2) {
                                rops.add(ContentProviderOperation.newDelete(RmsUris.RMS_SYNC_URI).withSelection("source=?", new String[]{src}).build());
                            }
                        }
                    } else {
                        int type = entry.optInt("type");
                        if (type == 0) {
                            ContentValues cv = SmsSyncer.buildValuesFromJson(resolver, account, entry);
                            if (cv != null) {
                                // With rmsEnabled, a b2cInfo JSON string adds its numbers to the
                                // row and queues the name for the entry's address.
                                if (MmsSmsSyncManager.rmsEnabled) {
                                    String b2cInfoStr = entry.optString("b2cInfo");
                                    if (!TextUtils.isEmpty(b2cInfoStr)) {
                                        JSONObject b2cInfo = new JSONObject(b2cInfoStr);
                                        String b2cNumbers = b2cInfo.optString("b2cNumbers");
                                        String b2cName = b2cInfo.optString("b2cName");
                                        String b2cAddress = entry.optString("address");
                                        cv.put(Sms.get_B2C_NUMBERS(), b2cNumbers);
                                        this.addB2cContactOperation(b2cName, b2cAddress, b2cOps);
                                    }
                                }
                                ContentProviderOperation op;
                                // Without insert, the row with this source is updated and the
                                // addresses value is removed so the stored addresses stay as they
                                // are.
                                if (noInsert) {
                                    cv.remove(Sms.get_ADDRESSES());
                                    op = ContentProviderOperation.newUpdate(TelephonyUris.SMS_FULL_INSERT_URI).withSelection("source=?", new String[]{src}).withValues(cv).build();
                                } else {
                                    if (needAddrToThreadId) {
                                        long threadId = this.getThreadId(entry.optString("address"));
                                        if (threadId > 0L) {
                                            cv.put("thread_id", Long.valueOf(threadId));
                                        }
                                    }
                                    op = ContentProviderOperation.newInsert(TelephonyUris.SMS_FULL_INSERT_URI).withValues(cv).build();
                                }
                                sops.add(op);
                            }
                        } else if (type == 1) {
                            // MMS entries need mmsUploader; a null value set skips to the next
                            // entry.
                            if (this.mmsUploader != null) {
                                ContentValues cv = this.mmsUploader.toContentValues(entry, null, -1L);
                                if (cv == null) {
                                    continue;
                                }
                                ContentProviderOperation op;
                                if (noInsert) {
                                    cv.remove(Mms.get_ADDRESSES());
                                    op = ContentProviderOperation.newUpdate(TelephonyUris.MMS_FULL_INSERT_URI).withSelection("source=?", new String[]{src}).withValues(cv).build();
                                } else {
                                    if (needAddrToThreadId) {
                                        long tid = this.getThreadId(entry.optString("address"));
                                        if (tid > 0L) {
                                            cv.put("thread_id", Long.valueOf(tid));
                                        }
                                    }
                                    op = ContentProviderOperation.newInsert(TelephonyUris.MMS_FULL_INSERT_URI).withValues(cv).build();
                                }
                                mops.add(op);
                                String pduLink = entry.optString("pduLink", null);
                                pduLinks.add(pduLink);
                                // After every fifth MMS entry carrying a pduLink (the 5th, 10th
                                // and so on), the mops list built so far is handed to
                                // deleteRemoteMessages.
                                if (pduLink != null && this.mmsUploader != null) {
                                    ++mmsRecordCount;
                                    if (mmsRecordCount % 5 == 0) {
                                        this.mmsUploader.deleteRemoteMessages(mops);
                                    }
                                }
                            }
                        } else if (type == 2 && this.rmsUploader != null) {
                            RmsLog.logVerbose("download rms entry: " + entry);
                            ContentValues cv = this.rmsUploader.toContentValues(entry, null);
                            if (cv != null) {
                                ContentProviderOperation op;
                                if (noInsert) {
                                    cv.remove("rms_address");
                                    op = ContentProviderOperation.newUpdate(RmsUris.RMS_SYNC_URI).withSelection("source=?", new String[]{src}).withValues(cv).build();
                                } else {
                                    if (needAddrToThreadId) {
                                        long threadId = this.getThreadId(entry.optString("address"));
                                        if (threadId > 0L) {
                                            cv.put("thread_id", Long.valueOf(threadId));
                                        }
                                    }
                                    op = ContentProviderOperation.newInsert(RmsUris.RMS_FULL_INSERT_URI).withValues(cv).build();
                                }

                                rops.add(op);
                                String fileLink = entry.optString("fileLink", null);
                                // After every fifth RMS entry carrying a fileLink, the rops list
                                // built so far is handed to applyOperations.
                                if (fileLink != null) {
                                    ++rmsRecordCount;
                                    if (rmsRecordCount % 5 == 0) {
                                        this.rmsUploader.applyOperations(rops);
                                    }
                                }
                            }
                        }
                    }
                }
                // SMS operations go through smsUploader, then MMS and RMS through their syncers
                // when present.
                this.smsUploader.applyOperations(sops);
                if (null != this.mmsUploader) {
                    this.mmsUploader.deleteRemoteMessages(mops);
                }
                if (null != this.rmsUploader) {
                    this.rmsUploader.applyOperations(rops);
                }
                if (b2cOps.size() > 0) {
                    // b2c inserts go in one batch, only when there are any.
                    resolver.applyBatch("b2c-address", b2cOps);
                }
                return true;
            } else if (result.equals("error")) {
                String reason = json.optString("reason");
                CloudSyncLog.logWarn("MmsSmsSyncManager", reason);
            } else {
                return true;
            }
        } catch (JSONException e) {
            TaggedLog.logException(e);
            ++this.syncResult.stats.numParseExceptions;
        } catch (RemoteException e) {
            TaggedLog.logException(e);
        } catch (OperationApplicationException e) {
            TaggedLog.logException(e);
        } catch (E2eeException e) {
            TaggedLog.error("decryptBody get key entry failed, errCode: " + e.code + ", msg: " + e.getMessage());
        } catch (InterruptedException e) {
            TaggedLog.error("decryptBody InterruptedException: " + e);
            Thread.currentThread().interrupt();
        } finally {
            // Clears the thread-id cache after every page, on success or failure.
            this.threadIdCache.clear();
        }
        return false;
    }

    /**
     * Only sets the flag; sync() checks it between phases, so work already running finishes first.
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Runs the phases in order: SIM registration and sync, dirty status upload, slot selection,
     * SMS, MMS and RMS uploads, download2, then pending MMS downloads and RCS attachments. The
     * first failing phase or a seen cancel returns false.
     */
    public boolean sync() {
        // Reset here so a cancel from an earlier run does not stop this one.
        canceled = false;
        simIdFetcher = new SimCardSyncer(context, resolver, phoneTickets, syncTokens, account, syncConfig, syncResult);
        // A null result means no SIM cards could be registered, so nothing else runs.
        simBindIds = simIdFetcher.registerSimCards();
        if (simBindIds == null) {
            return false;
        }
        if (!simIdFetcher.syncSimCards(simBindIds)) {
            return false;
        }
        // upload dirty-info if any
        simIdFetcher.uploadDirtyStatus();
        // Slot 0's bind id wins when set: {-1, 42} gives 42, and {-1, -1} ends the sync.
        long bindId = simBindIds[0] != -1 ? simBindIds[0] : simBindIds[1];
        if (bindId == -1L) {
            return false;
        }

        // When several slots have an ICCID but no phone ticket, the last one sets currentSlot and
        // simId.
        for (int i = 0; i < SimCardInfo.getSimCount(); ++i) {
            CloudSyncLog.logInfo("MmsSmsSyncManager", "mTickets: " + i + "|" + phoneTickets[i]);
            String iccId = SimCardInfo.getIccid(context, i);
            if (!TextUtils.isEmpty(iccId) && phoneTickets[i] == null) {
                CloudSyncLog.logInfo("MmsSmsSyncManager", "getSimIdBySlotId: " + SimCardInfo.getSimId(context, i));
                currentSlot = i;
                simId = (int) SimCardInfo.getSimId(context, i);
            }
        }

        MmsSmsUtils.loadSimBindIds(resolver);
        if (canceled) {
            TaggedLog.warn("Current sync is canceled");
            return false;
        }
        smsUploader = new SmsSyncer(context, resolver, bindId, simId, account, syncConfig, syncResult);
        if (!smsUploader.uploadDirtyMessages()) {
            CloudSyncLog.logWarn("MmsSmsSyncManager", "upload sms failed!");
            return false;
        }
        if (canceled) {
            TaggedLog.warn("Current sync is canceled");
            return false;
        }
        // MMS upload runs only when the com.android.mms package is installed, which also decides
        // whether MMS entries are downloaded.
        if (MiuiUtils.isPackageInstalled(context, "com.android.mms")) {
            mmsUploader = new MmsSyncer(context, resolver, bindId, simId, account, syncConfig, syncResult, fullSync);
            if (!mmsUploader.uploadDirtyMessages()) {
                CloudSyncLog.logWarn("MmsSmsSyncManager", "upload mms failed!");
                return false;
            }
        }
        if (rmsEnabled) {
            rmsUploader = new RmsSyncer2(context, resolver, bindId, simId, account, syncConfig, syncResult, fullSync);
            if (!rmsUploader.uploadDirtyRms()) {
                CloudSyncLog.logWarn("MmsSmsSyncManager", "upload rms failed!");
                return false;
            }
        }
        if (canceled) {
            TaggedLog.warn("Current sync is canceled");
            return false;
        }
        // Download runs only after every upload succeeded.
        if (!download2()) {
            CloudSyncLog.logWarn("MmsSmsSyncManager", "download failed!");
            return false;
        }
        if (canceled) {
            TaggedLog.warn("Current sync is canceled");
            return false;
        }
        // These steps run only for syncers that were built; either one failing fails the sync.
        if (mmsUploader != null && !mmsUploader.syncPendingDownloads()) {
            return false;
        }
        if (rmsUploader != null && !rmsUploader.downloadRcsAttachments()) {
            return false;
        }
        return true;
    }

}
