/*
 * Runs a two-way sync between the device's contacts provider and a remote contact service,
 * covering raw contacts, groups, call labels and contact photos for one account. performSync
 * drives the order of work: it loads or fetches the syncExtraInfo token, syncs the profile, and
 * pulls everything when no watermark is stored. It then uploads dirty groups, photos, contacts and
 * labels in batches of 400 and pulls server changes page by page from the stored watermark. The
 * watermark and syncExtraInfo are kept as JSON in the provider's sync-state table under a static
 * lock. Cancellation sets a volatile flag that every loop checks between batches or pages.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.SyncStateContract;
import android.text.TextUtils;

import com.miui.micloudsync.miprofile.MiProfileSyncer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.app.RemoveDuplicateContacts;
import miui.cloud.exception.CloudServiceFailureException;
import miui.provider.BatchOperation;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ServerUrls;
import app.config.SyncSettings;
import app.media.CloudSyncLog;
import app.media.MiStatTracker;
import app.media.MiuiUtils;
import app.media.PhotoSyncPolicy;
import app.account.Credentials;
import app.net.DataUploadRequest;
import app.net.RichMediaManager;
import app.net.UploadResult;
import app.richmedia.error.BodyParseException;
import app.richmedia.error.ResponseException;
import app.richmedia.error.RichMediaAuthException;
import app.yellowpage.label.CallLabel;
import app.yellowpage.label.CallLabelManager;
import app.yellowpage.label.CallLabelOperations;
import app.yellowpage.label.SyncWaterCleaner;
import http.SyncHttpClient;
import network.NetworkMonitor;
import app.util.ByteFormatter;
import version.SyncVersionStore;
import cloudsync.PhoneInfoSyncAdapterBase;
import stat.provider.AbstractSyncAdapter;
import stat.provider.SyncInfo;
import sync.RawProfile;

public class ContactsSyncAdapter extends PhoneInfoSyncAdapterBase {

    public static final String serviceHost = ServerUrls.contactHost;
    public static final String fullUserUrl = serviceHost + "/mic/contact/v3/user/full";
    public static final String batchUserUrl = fullUserUrl + "/batch";
    public static final String upgradeUrl = serviceHost + "/mic/contact/v3/user/upgrade";
    /**
     * Set by parseResponse and read by processSyncContact2 right after fetchContactsPage; it is
     * shared by every instance because it is static.
     */
    private static boolean resyncRequired = false;
    /**
     * Guards every read and write of the sync-state row, across all instances, so a save and its
     * read-back are never interleaved with another access. Java monitors are reentrant, so
     * saveSyncState can call readSyncState while it already holds this lock.
     */
    private static final Object syncLock = new Object();
    private final Context context;
    /**
     * Written by onSyncCanceled, which can run on a different thread from performSync, hence
     * volatile. The batch loops and the paging loop check it and stop at the next boundary.
     */
    private volatile boolean canceled = false;
    private CallLabelManager syncHelper;
    /**
     * Created in performSync for a normal sync, and lazily again by the photo upload and download
     * paths if it is still null.
     */
    private RichMediaManager photoTransfer;
    /**
     * Token sent with every pull and batch upload. It is loaded from sync state, filled by
     * upgradeToV32 when absent, and replaced by the value in each pulled page.
     */
    private String syncExtraInfo;
    /**
     * Tags returned by group and contact uploads in this run. A TreeSet, so last() in
     * processSyncContact2 gives the greatest tag in the set's ordering. performSync clears it
     * before uploading, and a resync clears it again.
     */
    private Set syncedKeys;

    public ContactsSyncAdapter(Context context, boolean isDebug) {
        super(context, isDebug, "brivator");
        this.context = context;
        this.syncedKeys = new TreeSet();
    }

    /**
     * Builds the non-profile sync-state JSON, e.g. syncTag 1200 and token "t" give
     * {"syncTag":"1200","syncExtraInfo":"t","syncVersion":"3"}. org.json drops a key put with a
     * null value, so a null token leaves syncExtraInfo out, and parseSyncExtraInfo2 then returns
     * null.
     */
    private static JSONObject buildSyncStateData2(Long syncTag, String syncExtraInfo) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("syncTag", syncTag.toString());
            obj.put("syncExtraInfo", syncExtraInfo);
            obj.put("syncVersion", "3");
            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "buildSyncStateData(): %s", obj.toString());
            return obj;
        } catch (JSONException e) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "buildSyncStateData(): JSONException", e);
            return null;
        }
    }

    /**
     * Turns each raw contact into one {path, params} item of a JSON array that is posted as
     * batchContent. The isMerge flag sends every contact to the merge path. Otherwise the server
     * id and deleted flag choose between delete, create and update. Deleted contacts that were
     * never given a server id are skipped in both modes.
     */
    private static String buildRawContactsBatch(Account account, List rawContacts, boolean isMerge) throws JSONException {
        JSONArray batch = new JSONArray();
        Iterator it = rawContacts.iterator();
        while (it.hasNext()) {
            RawProfile rawContact = (RawProfile) it.next();
            // The ckey joins the two local key parts with a dash, e.g. "42-7". extractResponseData
            // splits it back on that dash, and the server echoes it in each response item so
            // replies can be matched to local rows.
            String ckey = rawContact.getCkeyHigh() + "-" + rawContact.getCkeyLow();
            JSONObject rawContactJson = rawContact.toJson();
            JSONObject requestContent = new HttpContentData("contact", rawContact.toJson(), ckey).toJSONObject2();

            try {
                boolean hasDisplayName = rawContactJson.has("displayName");
                String displayName = "";
                if (hasDisplayName) {
                    displayName = rawContactJson.getString("displayName");
                }
                String phones = "";
                if (rawContactJson.has("phoneNumbers")) {
                    phones = rawContactJson.getString("phoneNumbers");
                }
                // Only logs a contact that lacks a name or phone numbers; such a contact is still
                // uploaded. A failure while reading the fields is logged and does not stop the
                // batch.
                if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(phones)) {
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts displayName or phones leak  \u2014\u2014 " +
                            "phonenumber:" + ContactDataConverter.encodeToBase64String(phones) + "," +
                            "displayname:" + ContactDataConverter.encodeToBase64String(displayName) + ";" +
                            "rowContactId:" + rawContact.getCkeyHigh());
                }
            } catch (Exception exception) {
                CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts data error:" + exception.getMessage() + ";rowContactId:" + rawContact.getCkeyHigh());
            }
            String path;
            String[] pathParams;
            // Merge mode posts deletions that have a server id to the merge path as well, with the
            // deleted flag carried inside the contact JSON.
            if (isMerge) {
                if (rawContact.isDeleted() && rawContact.getId() == null) {
                    continue;
                }
                path = "/mic/contact/v3/user/full/merge";
                pathParams = new String[0];
            } else if (rawContact.isDeleted()) {
                if (rawContact.getId() == null) {
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts rawContact has been deleted before upload");
                    continue;
                } else {
                    path = "/mic/contact/v3/user/full/%s/delete";
                    pathParams = new String[]{rawContact.getId()};
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts rawContact.isDeleted,sourceid=" + rawContact.getId());
                }
            } else if (rawContact.getId() == null) {
                path = "/mic/contact/v3/user/full";
                pathParams = new String[0];
                CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts rawContact.create,rawContactId=" + rawContact.getCkeyHigh());
            } else {
                path = "/mic/contact/v3/user/full/%s";
                pathParams = new String[]{rawContact.getId()};
                CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadDirtyRawContacts rawContact.update,rawContactId=" + rawContact.getCkeyHigh());
            }
            // formatPath substitutes the id for %s; with an empty array a path without %s is
            // returned unchanged.
            batch.put(buildRequestItem(formatPath(path, pathParams), requestContent));
        }
        return batch.toString();
    }

    public static long getWatermark(Context context, Account account) throws IOException {
        return getSyncWatermark(context, account, false);
    }

    /**
     * Returns the data object of a response item whose code is 0, otherwise null. For codes 50002
     * and 50004 it queues an operation into the caller's batch that clears the sync tag of the row
     * named by the echoed ckey. The caller must execute the batch later.
     */
    public static JSONObject extractResponseData(BatchOperation batchOperation, JSONObject responseItem, boolean isMyProfile) throws JSONException {
        JSONObject data = null;
        int code = responseItem.getInt("code");
        if (code == 0) {
            data = responseItem.getJSONObject("data");
        } else {
            CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "getData(): server response error, json=%s", responseItem.toString());
            // When the flag is true, as uploadDirtyGroups2 passes it, the ckey is treated as a
            // group id; when false, as a raw contact id.
            if (code == 50002 || code == 50004) {
                String ckey = responseItem.getJSONObject("data").optString("ckey", "");
                if (!TextUtils.isEmpty(ckey)) {
                    try {
                        // Takes the part before the first dash, e.g. ckey "42-7" gives row 42. A
                        // malformed ckey is logged and skipped rather than failing the whole
                        // response.
                        long rowContactId = Long.parseLong(ckey.split("-")[0]);
                        if (isMyProfile) {
                            ContactSyncHelper.clearGroupSyncTag(batchOperation, rowContactId);
                        } else {
                            ContactSyncHelper.clearRawContactSyncTag(batchOperation, rowContactId);
                        }
                    } catch (Exception e) {
                        CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "getData(): error parse ckey:" + ckey, e);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Same routing as the non-merge branch of buildRawContactsBatch, applied to groups: deleted
     * groups with an id go to the delete path, groups without an id to create, and the rest to
     * update. Deleted groups without an id are skipped.
     */
    private static String buildGroupsBatch(Account account, List groups) throws JSONException {
        JSONArray batch = new JSONArray();
        Iterator iterator = groups.iterator();
        while (iterator.hasNext()) {
            app.sync.UploadResult group = (app.sync.UploadResult) iterator.next();
            String ckey = group.getCkeyFirst() + "-" + group.getCkeySecond();
            JSONObject contentObj = new HttpContentData("group", group.toJson(), ckey).toJSONObject2();
            String path;
            String[] pathParams;
            if (group.isDeleted()) {
                if (group.getId() == null) {
                    continue;
                }
                path = "/mic/contact/v3/user/full/%s/delete";
                pathParams = new String[]{group.getId()};
            } else if (group.getId() == null) {
                path = "/mic/contact/v3/user/full";
                pathParams = new String[0];
            } else {
                path = "/mic/contact/v3/user/full/%s";
                pathParams = new String[]{group.getId()};
            }
            batch.put(buildRequestItem(formatPath(path, pathParams), contentObj));
        }
        return batch.toString();
    }

    public static JSONObject buildRequestItem(String path, JSONObject params) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("path", path);
        obj.put("params", params);
        return obj;
    }

    public static JSONObject parseResponse(String responseStr) throws JSONException {
        JSONObject responseObj = new JSONObject(responseStr);
        int code = responseObj.getInt("code");
        // resyncRequired is static and is rewritten by every call, so it reflects only the latest
        // response and must be read right after the call. Code 52000 returns null instead of data.
        // Any other non-zero code throws the unchecked org.apache.http ParseException, which
        // performSync catches.
        resyncRequired = false;
        if (code == 52000) {
            resyncRequired = true;
            return null;
        }
        if (code == 0) {
            return responseObj.getJSONObject("data");
        }
        CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "getResponseData(): server response error, code=%s, desc=%s", code, responseObj.getString("description"));
        throw new ParseException();
    }

    /**
     * Reads the non-profile sync state under the lock and returns the token it contains, or null
     * when there is none.
     */
    public static String getSyncExtraInfo(Context context, Account account) throws IOException {
        String parseSyncExtraInfo2;
        synchronized (syncLock) {
            parseSyncExtraInfo2 = parseSyncExtraInfo2(readSyncState(context, account, false));
        }
        return parseSyncExtraInfo2;
    }

    /**
     * The boolean chooses between the profile and normal sync-state rows, and with them the format
     * they are stored in.
     */
    static long getSyncWatermark(Context context, Account account, boolean isMyProfile) throws IOException {
        Long parseSyncWatermark;
        synchronized (syncLock) {
            parseSyncWatermark = parseSyncWatermark(readSyncState(context, account, isMyProfile), isMyProfile);
        }
        return parseSyncWatermark.longValue();
    }

    /**
     * Reads the raw sync-state bytes for the account from the contacts provider. Any failure,
     * including a RemoteException, is rethrown as IOException, and the client is released on every
     * path.
     */
    private static byte[] readSyncStateBytes(Context context, Account account, boolean isMyProfile) throws IOException {
        Uri syncStateUri = getSyncStateUri(isMyProfile);
        if (syncStateUri == null) {
            return new byte[0];
        }
        ContentProviderClient contentProviderClient = null;
        try {
            contentProviderClient = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
            return SyncStateContract.Helpers.get(contentProviderClient, syncStateUri, account);
        } catch (Exception e) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "getSyncStateData(): Exception", e);
            throw new IOException("Can't get contact SyncData from ContactsProvider");
        } finally {
            miui.cloud.content.ContentProviderClient.releaseQuietly(contentProviderClient);
        }
    }

    /**
     * Maps a missing or empty row to "0", which the parsers treat as "no state yet". Otherwise the
     * bytes are decoded with the platform default charset, matching the getBytes() call in
     * saveSyncState.
     */
    static String readSyncState(Context context, Account account, boolean isMyProfile) throws IOException {
        String str;
        synchronized (syncLock) {
            byte[] originSyncState = readSyncStateBytes(context, account, isMyProfile);
            if (originSyncState == null || originSyncState.length == 0) {
                str = "0";
            } else {
                str = new String(originSyncState);
            }
        }
        return str;
    }

    private static Uri getSyncStateUri(boolean isMyProfile) {
        return isMyProfile ? ContactsContract.ProfileSyncState.CONTENT_URI : ContactsContract.SyncState.CONTENT_URI;
    }

    /**
     * Plain String.format; every caller passes either a %s template with one id or a fixed path
     * with no arguments.
     */
    public static String formatPath(String path, Object[] params) {
        return String.format(path, params);
    }

    /**
     * Defaults to true when the preference is unset, so the first Wi-Fi pass of
     * processUnSyncedDisplayPhotos runs.
     */
    public static boolean isDisplayPhotoSyncEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sync_display_photo", true);
    }

    /**
     * Returns null both for an empty state ("0") and for JSON without syncExtraInfo, and either
     * case makes performSync call upgradeToV32.
     */
    private static String parseSyncExtraInfo2(String syncStateData) {
        if (TextUtils.equals(syncStateData, "0")) {
            return null;
        }
        try {
            return new JSONObject(syncStateData).optString("syncExtraInfo", null);
        } catch (JSONException e) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "parseSyncExtraInfo(): JSONException", e);
            return null;
        }
    }

    /**
     * Profile state and "0" are stored as bare decimal strings and parsed directly. Otherwise the
     * syncTag field of the JSON is read, e.g. {"syncTag":"1200"} gives 1200. A value that is not
     * JSON falls back to being parsed as a bare number.
     */
    private static Long parseSyncWatermark(String watermarkStr, boolean isMyProfile) {
        Long valueOf;
        if (isMyProfile || TextUtils.equals(watermarkStr, "0")) {
            valueOf = Long.valueOf(watermarkStr);
        } else {
            try {
                valueOf = Long.valueOf(new JSONObject(watermarkStr).optString("syncTag"));
            } catch (JSONException e) {
                CloudSyncLog.logWarnWithThrowable("ContactsSyncAdapter", "parseSyncKey(): JSONException", e);
                valueOf = Long.valueOf(watermarkStr);
            }
        }
        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "parseSyncKey(): syncStateData=%s, watermark=%s", watermarkStr, valueOf);
        return valueOf;
    }

    /**
     * Uploads dirty groups in slices of 400. The tags returned by updateGroups2 are added to
     * syncedKeys. All slices share one BatchOperation, which uploadDirtyGroups2 flushes itself.
     */
    private void processDirtyGroups2(Account account, Credentials credentials) throws JSONException {
        CloudSyncLog.logBegin("ContactsSyncAdapter", "processDirtyGroups");
        ArrayList dirtyGroups = ContactSyncHelper.getDirtyGroups(this.context, account);
        int dirtyGroupCount = dirtyGroups.size();
        int groupBatchSize = 400;
        // One pass more than the number of full slices, e.g. 450 groups give 2 passes of 400 and
        // 50. 800 groups give 3 passes, and the last one is empty and skipped.
        int batchIter = (dirtyGroupCount / groupBatchSize) + 1;
        BatchOperation batchOperation = new BatchOperation(contentResolver, "com.android.contacts");
        ArrayList syncGroups;
        for (int i = 0; i < batchIter; i++) {
            if (this.canceled) {
                CloudSyncLog.logWarn("ContactsSyncAdapter", "processDirtyGroups(): canceled");
                return;
            }
            int batchStart = i * 400;
            int currentBatchSize = 400;
            // Only the last pass takes the remainder; when the count is an exact multiple of 400
            // the remainder is 0 and nothing is sent.
            if (i == batchIter - 1) {
                currentBatchSize = dirtyGroupCount % 400;
            }
            if (currentBatchSize > 0) {
                syncGroups = uploadDirtyGroups2(account, credentials,
                        dirtyGroups.subList(batchStart, batchStart + currentBatchSize), batchOperation, this.syncExtraInfo);
                // Stops between slices when cancelled, so slices already uploaded stay applied.
                this.syncedKeys.addAll(ContactSyncHelper.updateGroups2(this.context, syncGroups));
            }
        }
        CloudSyncLog.logEnd("ContactsSyncAdapter", "processDirtyGroups");
    }

    /**
     * Uploads the account's raw contacts in slices of 400. For each slice it first uploads photos,
     * then posts the contacts, then writes the server replies back locally and records their tags.
     * With isMerge true, every non-dirty row of the account is included, not only dirty ones. The
     * share of contacts the server returned is recorded as a statistic.
     */
    private void processDirtyRawContacts(Account account, Credentials credentials, boolean isMerge) throws JSONException,
            IllegalBlockSizeException, BadPaddingException, NetworkErrorException, ResponseException, BodyParseException {

        CloudSyncLog.logBegin("ContactsSyncAdapter", "processDirtyRawContact");
        CloudSyncLog.logDebug("ContactsSyncAdapter", "processDirtyRawContact's merge status : " + isMerge);

        String selection;
        String[] selectionArgs = new String[]{account.name, account.type};
        ArrayList dirtyRawContacts;
        // Both selections skip rows deleted locally that never reached the server, and rows that
        // belong to a data set.
        if (isMerge) {
            selection = "account_name=? AND  NOT (deleted=1 AND sourceid IS NULL) AND account_type=? AND data_set IS NULL ";
            dirtyRawContacts = ContactSyncHelper.getDirtyContacts2(this.context, account, selection, selectionArgs);
        } else {
            selection = "dirty=1 AND  NOT (deleted=1 AND sourceid IS NULL) AND account_name=? AND account_type=? AND data_set IS NULL ";
            dirtyRawContacts = ContactSyncHelper.getDirtyContacts2(this.context, account, selection, selectionArgs);
        }

        int dirtyContactCount = dirtyRawContacts.size();
        CloudSyncLog.logDebug("ContactsSyncAdapter", "processDirtyRawContact size=" + dirtyContactCount);

        int contactBatchSize = 400;
        int batchIter = (dirtyContactCount / contactBatchSize) + 1;

        BatchOperation batchOp = new BatchOperation(contentResolver, "com.android.contacts");
        int totalUploadedContacts = 0;
        int totalUpdatedContacts = 0;

        for (int i = 0; i < batchIter; i++) {
            if (this.canceled) {
                CloudSyncLog.logWarn("ContactsSyncAdapter", "processDirtyRawContact(): canceled");
                return;
            }
            int batchStart = i * 400;
            int currentBatchSize = 400;
            if (i == batchIter - 1) {
                currentBatchSize = dirtyContactCount % 400;
            }
            if (currentBatchSize > 0) {
                List batch = dirtyRawContacts.subList(batchStart, batchStart + currentBatchSize);

                // Photos go first so that the fileId and hash columns they write are part of the
                // contact JSON posted afterwards.
                boolean hasPhotoUpload = processDirtyPhotos2(account, batch, false);
                CloudSyncLog.logDebug("ContactsSyncAdapter", "processDirtyRawContact(): hasPhotoUpload=" + hasPhotoUpload);
                if (hasPhotoUpload) {
                    // Photo upload changed the rows, so the batch is read again by id
                    StringBuilder contactIdsBuilder = new StringBuilder();
                    RawProfile rawContact;
                    // Builds the id filter from each contact's first key part, e.g. contacts 5 and
                    // 9 give "_id IN (5,9)". This is passed to getDirtyContacts2 with no selection
                    // arguments.
                    for (Iterator idxIt = batch.iterator(); idxIt.hasNext(); contactIdsBuilder.append(rawContact.getCkeyHigh())) {
                        rawContact = (RawProfile) idxIt.next();
                        if (contactIdsBuilder.length() == 0) {
                            contactIdsBuilder.append("_id").append(" IN (");
                        } else {
                            contactIdsBuilder.append(",");
                        }
                    }
                    contactIdsBuilder.append(")");
                    batch = ContactSyncHelper.getDirtyContacts2(this.context, account, contactIdsBuilder.toString(), null);
                }
                // The re-query can return fewer rows, or none, than the slice held; an empty
                // result skips the upload for this slice.
                if (batch == null || batch.isEmpty()) {
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadRawContacts is empty ");
                } else {
                    ArrayList syncedRawContacts = uploadDirtyRawContacts2(account, credentials, batch, batchOp, this.syncExtraInfo, this, isMerge);
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "uploadRawContacts size=" + batch.size() + ",groupsResponse size=" + syncedRawContacts.size());
                    totalUploadedContacts += batch.size();
                    totalUpdatedContacts += syncedRawContacts.size();
                    // The merge flag is passed on so that updateDirtyRawContacts2 treats the
                    // replies as part of a merge.
                    this.syncedKeys.addAll(updateDirtyRawContacts2(this.context, account, syncedRawContacts, isMerge));
                }
            }
        }
        if (totalUploadedContacts > 0) {
            // Integer percentage, e.g. 398 returned out of 400 uploaded gives 99. Guarded so that
            // a sync with no uploads records nothing instead of dividing by zero.
            int successRate = (totalUpdatedContacts * 100) / totalUploadedContacts;
            MiStatTracker.getInstance().recordCountDelayed("category_contacts_sync", "contact_upload_success_rate", successRate);
        }
        CloudSyncLog.logDebug("ContactsSyncAdapter", "processDirtyRawContact uploadLocalContactsNum=" + totalUploadedContacts + ";cloudReturnContactsNum=" + totalUpdatedContacts);
        CloudSyncLog.logEnd("ContactsSyncAdapter", "processDirtyRawContact");
    }

    private void pullContacts(Account account, Credentials credentials) throws JSONException, IOException {
        processSyncContact2(account, credentials, false);
    }

    /**
     * Pulls server changes page by page. Each page starts from the stored watermark; its entries
     * are applied, and the new watermark and token are saved before the next page is requested.
     * The loop ends on the last page, when a save fails, or on cancellation. With isReSync true
     * the first page starts at 0 and cleanupAfterResync runs at the end. The pull is skipped when
     * contact sync is disabled in SyncSettings.
     */
    private void processSyncContact2(Account account, Credentials credentials, boolean isReSync) throws JSONException, IOException {
        boolean resync = isReSync;

        if (!SyncSettings.isSyncEnabled(this.context, "brivator.contact.sync")) {
            CloudSyncLog.logInfo("ContactsSyncAdapter", "processSyncContact(): should not pull from server!");
            return;
        }
        CloudSyncLog.logBegin("ContactsSyncAdapter", "processSyncContact");
        CloudSyncLog.logDebug("ContactsSyncAdapter", "processSyncContact(): doResync:" + resync);

        // Computed once before the loop, so it still holds the upload tags even after a resync
        // clears syncedKeys.
        long finalSyncedKey = this.syncedKeys.isEmpty() ? 0L : Long.parseLong((String) ((TreeSet) this.syncedKeys).last());
        int totalUpdateCount = 0;
        int totalLocalSuccessCount = 0;

        MiStatTracker.getInstance().initContext(this.context);

        while (!this.canceled) {
            long watermark = getWatermark(this.context, account);

            // Only the first pass of a resync starts from 0. Later pages use the watermark saved
            // by the previous page, because resync is reset here.
            if (resync) {
                CloudSyncLog.logWarn("ContactsSyncAdapter", "processSyncContact(): resync with watermark 0");
                this.syncedKeys.clear();
                resync = false;
                totalUpdateCount = 0;
                totalLocalSuccessCount = 0;
                watermark = 0L;
            }

            CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "processSyncContact(): sync with watermark %s", watermark);
            JSONObject responseData = fetchContactsPage(account, credentials, watermark, this.syncedKeys, this.syncExtraInfo);

            // parseResponse set this flag for code 52000 and responseData is null. The nested call
            // restarts from watermark 0 with cleared syncedKeys and runs its own
            // cleanupAfterResync. When it returns, this call returns as well without reading
            // responseData.
            if (resyncRequired) {
                processSyncContact2(account, credentials, true);
                return;
            } else {
                boolean lastPage = responseData.optBoolean("lastPage", false);
                this.syncExtraInfo = responseData.getString("syncExtraInfo");
                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "processSyncContact(): lastPage=%s, syncExtraInfo=%s", lastPage, this.syncExtraInfo);

                JSONArray contactEntries = responseData.getJSONArray("entries");
                // Element 0 counts server contacts that needsUpload flagged, and element 1 counts
                // local changes made. They feed the success rate below.
                int[] validCountResult = applyServerContacts(this.context, account, contactEntries, isReSync);
                totalUpdateCount += validCountResult[0];
                totalLocalSuccessCount += validCountResult[1];
                long newWatermark = responseData.getLong("syncTag");
                // On the last page the saved watermark is at least the greatest upload tag, e.g.
                // server syncTag 1000 and tag 1200 save 1200.
                if (lastPage) {
                    newWatermark = Math.max(newWatermark, finalSyncedKey);
                }
                // Continues to the next page only after a successful save of a non-last page. A
                // failed save, or the last page, drops out to the reporting below and ends the
                // pull.
                boolean saved = saveSyncState(this.context, account, newWatermark, this.syncExtraInfo, false);
                if (saved) {
                    if (lastPage) {
                        SyncSettings.saveSyncTag(this.context, newWatermark, "brivator.contact.sync");
                    }
                    if (!lastPage) {
                        continue;
                    }
                }
            }

            // Integer percentage of changed local rows against flagged server contacts, e.g. 45 of
            // 50 gives 90; skipped when nothing was flagged.
            if (totalUpdateCount > 0) {
                int successRate = (totalLocalSuccessCount * 100) / totalUpdateCount;
                MiStatTracker.getInstance().recordCountDelayed("category_contacts_sync", "contact_sync_success_rate", successRate);
            }
            CloudSyncLog.logDebug("ContactsSyncAdapter", "contactsSync\uff1avalidCloudContactNum = " + totalUpdateCount + ",localUpdateContactNum = " + totalLocalSuccessCount);

            SyncInfo syncStats = SyncInfo.query(this.context, this.authority);
            CloudSyncLog.logDebug("ContactsSyncAdapter", "doResync Before SyncInfo: " + syncStats.toString());

            // Uses the method's original flag, not the local copy that was cleared on the first
            // pass, so the cleanup runs only in a resync call.
            if (isReSync) {
                cleanupAfterResync(this.context, this.account);
                CloudSyncLog.logDebug("ContactsSyncAdapter", "operationAfterReSync SyncInfo: " + syncStats.toString());
            }
            CloudSyncLog.logEnd("ContactsSyncAdapter", "processSyncContact");
            return;
        }
        CloudSyncLog.logWarn("ContactsSyncAdapter", "processSyncContact(): cancelled!");
    }

    /**
     * Downloads contact photos whose file ids came from the server and writes the bytes into the
     * photo rows. Cancellation stops it between photos.
     */
    private void processSyncPhotos(Account account, boolean isMyProfile) {
        CloudSyncLog.logDebug("ContactsSyncAdapter", "processSyncPhoto begin");
        if (!MiuiUtils.isMiui()) {
            return;
        }

        ArrayList photoDataList = PhotoOperations.queryPhotos(this.context, account, isMyProfile);
        if (photoDataList != null && !photoDataList.isEmpty()) {
            CloudSyncLog.logBegin("ContactsSyncAdapter", "processSyncPhoto");

            Iterator it = photoDataList.iterator();
            while (it.hasNext()) {
                PhotoOperations.PhotoData photoData = (PhotoOperations.PhotoData) it.next();
                if (this.canceled) {
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "processSyncPhoto(): canceled");
                    return;
                }

                byte[] downloadBytes;
                // Full-size photos are deferred when PhotoSyncPolicy disallows them, and the
                // display-photo preference is set so that a later pass picks them up; other photo
                // types download regardless.
                if ("photo".equals(photoData.photoType) && !isBigPhotoSyncAllowed()) {
                    CloudSyncLog.logInfo("ContactsSyncAdapter", "processSyncPhoto(): do NOT download big photo now, will be downloaded later");
                    setDisplayPhotoSyncEnabled(this.context, true);
                } else {
                    try {
                        if (this.photoTransfer == null) {
                            this.photoTransfer = new RichMediaManager(this.context, this.account, false);
                        }
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "processSyncPhoto(): downloading file type %s", photoData.photoType);
                        downloadBytes = this.photoTransfer.download(photoData.fileId, "ico");
                    } catch (RichMediaAuthException exception) {
                        CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "processSyncPhoto(): CloudParameterErrror", exception);
                        ContentValues updateValues = new ContentValues();
                        updateValues.putNull("data_sync3");
                        updateValues.putNull("data_sync1");
                        PhotoOperations.updateData(this.context, photoData.dataId, updateValues, isMyProfile);
                        downloadBytes = null;
                    } catch (Exception exception) {
                        CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "processSyncPhoto(): Exception", exception);
                        downloadBytes = null;
                    }

                    if (downloadBytes != null) {
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "processSyncPhoto(): update downloaded file type %s", photoData.photoType);
                        PhotoOperations.updatePhotoData2(this.context, photoData, downloadBytes, isMyProfile);
                    }
                }
            }
            CloudSyncLog.logEnd("ContactsSyncAdapter", "processSyncPhoto");
        } else {
            CloudSyncLog.logInfo("ContactsSyncAdapter", "processSyncPhoto(): no photos to sync");
        }
    }

    /**
     * Catch-up upload of display photos that earlier syncs deferred. It runs only on Wi-Fi while
     * the preference is true, covers every raw contact with a photo plus the local profile, and
     * clears the preference after the pass.
     */
    private void processUnSyncedDisplayPhotos(Account account) {
        if (!MiuiUtils.isMiui()) {
            return;
        }
        CloudSyncLog.logBegin("ContactsSyncAdapter", "processUnSyncedDisplayPhoto");
        if (NetworkMonitor.getInstance(this.context).isWifiConnected()
                && isDisplayPhotoSyncEnabled(this.context)) {
            ArrayList rawContactIds = ContactSyncHelper.getRawContactIdsWithPhoto(this.context, account);
            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "processUnSyncedDisplayPhoto(): unsynced photo count under WIFI %s", rawContactIds.size());

            Iterator it = rawContactIds.iterator();
            while (it.hasNext()) {
                long rawContactId = ((Long) it.next()).longValue();
                RawProfile rawContactToUpload = ContactSyncHelper.getRawContactById(this.context, rawContactId);
                uploadDisplayPhoto2(rawContactToUpload, false);
            }
            uploadDisplayPhoto2(ProfileManager.getLocalProfile2(this.context, account, false), true);

            setDisplayPhotoSyncEnabled(this.context, false);
        }
        CloudSyncLog.logEnd("ContactsSyncAdapter", "processUnSyncedDisplayPhoto");
    }

    public static void setDisplayPhotoSyncEnabled(Context context, boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sync_display_photo", isEnabled).commit();
    }

    static void saveSyncTag(Context context, Account account, Long syncTag, boolean isMyProfile) throws IOException {
        saveSyncState(context, account, syncTag, null, isMyProfile);
    }

    /**
     * Writes the new state, then reads it back and returns true only when the stored string equals
     * what was written. A provider that silently drops the write therefore shows up as false, and
     * processSyncContact2 stops paging. Profile state is a bare number and other state is the JSON
     * from buildSyncStateData2.
     */
    private static boolean saveSyncState(Context context, Account account, Long syncTag, String syncExtraInfo, boolean isMyProfile) throws IOException {
        synchronized (syncLock) {
            Uri syncStateUri = getSyncStateUri(isMyProfile);
            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "setSyncState(): syncStateUri=%s", syncStateUri);
            if (syncStateUri == null) {
                return false;
            }
            String newSyncState;
            if (isMyProfile) {
                newSyncState = syncTag.toString();
            } else {
                newSyncState = buildSyncStateData2(syncTag, syncExtraInfo).toString();
            }
            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "setSyncState(): newSyncState=%s", newSyncState);

            ContentProviderClient contentProviderClient = null;
            try {
                // An empty encoding is refused before the provider is touched, and false is
                // returned.
                byte[] newSyncBytes = newSyncState.getBytes();
                if (newSyncBytes == null || newSyncBytes.length <= 0) {
                    return false;
                }
                contentProviderClient = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
                SyncStateContract.Helpers.set(contentProviderClient, syncStateUri, account, newSyncBytes);
                String currentSyncState = readSyncState(context, account, isMyProfile);
                if (TextUtils.equals(newSyncState, currentSyncState)) {
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "setSyncState(): new sync state %s save successful, current sync state %s", newSyncState, currentSyncState);
                    return true;
                }
                CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "setSyncState(): new sync state %s save failed, current sync state %s", newSyncState, currentSyncState);
                return false;
            } catch (RemoteException e) {
                CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "setSyncState(): Exception", e);
                throw new IOException("Can't set SyncStateData in ContactsProvider");
            } finally {
                miui.cloud.content.ContentProviderClient.releaseQuietly(contentProviderClient);
            }
        }
    }

    private boolean isBigPhotoSyncAllowed() {
        return PhotoSyncPolicy.isBigPhotoSyncAllowed(this.context);
    }

    /**
     * Requests one page of up to 400 entries changed since minSyncTag. Returns the page's data
     * object, or null either for a null account or for code 52000, which parseResponse marks by
     * setting resyncRequired. Other non-zero codes throw ParseException.
     */
    public static JSONObject fetchContactsPage(Account account, Credentials credentials, long minSyncTag, Set syncedContactKeys, String syncExtraInfo) throws JSONException {
        if (account == null) {
            return null;
        }
        String url = String.format(fullUserUrl);
        Map params = new HashMap();
        params.put("syncTag", Long.toString(minSyncTag));
        params.put("limit", Long.toString(400L));
        if (!TextUtils.isEmpty(syncExtraInfo)) {
            params.put("syncExtraInfo", syncExtraInfo);
        }
        SyncHttpClient.addSyncParams(url, params, credentials.appId, syncedContactKeys, minSyncTag);
        String responseStr = SyncHttpClient.get(url, params);
        return parseResponse(responseStr);
    }

    /**
     * Obtains a fresh syncExtraInfo from the upgrade endpoint with a GET that has no parameters.
     * performSync calls it when sync state holds no token; the token is kept only in the field
     * until a pulled page is saved.
     */
    private void upgradeToV32(Account account) throws JSONException {
        CloudSyncLog.logBegin("ContactsSyncAdapter", "upgradeToV3");
        if (account == null) {
            CloudSyncLog.logWarn("ContactsSyncAdapter", "upgradeToV3(): no mi account");
        } else {
            this.syncExtraInfo = parseResponse(SyncHttpClient.get(formatPath(upgradeUrl, new Object[0]), null)).getString("syncExtraInfo");
            CloudSyncLog.logEnd("ContactsSyncAdapter", "upgradeToV3");
        }
    }

    /**
     * Uploads a photo only when it has no stored file id or when the SHA-1 of its bytes differs
     * from the stored hash. After a successful upload it writes the file id and hash back to the
     * data row. Returns true only when a new upload succeeded, so an unchanged photo gives false.
     * A failed or deferred upload also gives false.
     */
    private boolean uploadContactPhoto2(Photo photo, boolean isMyProfile, boolean isUpdateDataIfUploadFailed) {
        if (photo == null) {
            return false;
        }

        // ChunkCache photos load their full-size bytes through the context; other photos use the
        // bytes they already hold. The two kinds store their id and hash in different data_sync
        // columns.
        boolean isRawContactPhoto = photo instanceof ChunkCache;
        byte[] photoBytes = isRawContactPhoto ? ((ChunkCache) photo).loadDisplayPhoto(this.context) : photo.getData();
        String photoHash = ByteFormatter.sha1Hex(photoBytes);
        if (photoHash == null) {
            return false;
        }
        UploadResult uploadResult = null;
        if (TextUtils.isEmpty(photo.getValue())
                || !TextUtils.equals(photoHash, photo.getHash())) {
            // Deferral sets the display-photo preference to true so that
            // processUnSyncedDisplayPhotos uploads the photo later on Wi-Fi.
            if (isRawContactPhoto && !isBigPhotoSyncAllowed()) {
                setDisplayPhotoSyncEnabled(this.context, true);
                CloudSyncLog.logInfo("ContactsSyncAdapter", "uploadContactPhoto(): do NOT upload big photo now, will be uploaded later");
                return false;
            }
            DataUploadRequest uploadRequest = new DataUploadRequest(photoBytes, "ico", ".jpg");
            try {
                if (this.photoTransfer == null) {
                    this.photoTransfer = new RichMediaManager(this.context, this.account, false);
                }
                uploadResult = this.photoTransfer.upload(uploadRequest);
            } catch (RichMediaAuthException exception) {
                CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "uploadContactPhoto(): CloudParameterError", exception);
                this.syncResult.stats.numIoExceptions++;
            } catch (IllegalArgumentException exception) {
                CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "uploadContactPhoto(): IllegalArgumentException", exception);
            }
        }
        // A null result covers both a failed upload and an unchanged photo, since the upload block
        // did not run in that case.
        if (uploadResult == null || uploadResult.fileId == null) {
            return false;
        }
        ContentValues photoData = new ContentValues();
        if (isRawContactPhoto) {
            photoData.put("data_sync3", uploadResult.fileId);
            photoData.put("data_sync4", photoHash);
        } else {
            photoData.put("data_sync1", uploadResult.fileId);
            photoData.put("data_sync2", photoHash);
        }
        PhotoOperations.updateDataWithUri(this.context, photo.getId(), photoData, isMyProfile, isUpdateDataIfUploadFailed);
        return true;
    }

    /**
     * Posts one batch of groups and returns the groups echoed back with their ckeys restored.
     * Sync-tag clears queued by extractResponseData are executed whenever more than 100 are
     * pending, and once more at the end. Null arguments or an empty list return an empty list
     * without a request.
     */
    public static ArrayList uploadDirtyGroups2(Account account, Credentials credentials, List dirtyGroups, BatchOperation batchOperation, String syncExtraInfo) throws JSONException {
        if (dirtyGroups == null || account == null || credentials == null) {
            CloudSyncLog.logWarn("ContactsSyncAdapter", "uploadDirtyGroups(): dirtyGroups or account or extToken can not be null");
            return new ArrayList(0);
        }
        ArrayList groupList = new ArrayList();
        if (dirtyGroups.isEmpty()) {
            return groupList;
        }
        String url = formatPath(batchUserUrl, new Object[0]);
        String batchStr = buildGroupsBatch(account, dirtyGroups);
        Map params = new HashMap();
        if (!TextUtils.isEmpty(syncExtraInfo)) {
            params.put("syncExtraInfo", syncExtraInfo);
        }
        params.put("batchContent", batchStr);
        JSONArray responseList = parseResponse(SyncHttpClient.post(url, params)).getJSONArray("list");
        int i = 0;
        for (int len = responseList.length(); i < len; i++) {
            JSONObject data = extractResponseData(batchOperation, responseList.getJSONObject(i), true);
            // Flushing once the batch passes 100 operations keeps each provider transaction
            // bounded for long response lists.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
            if (data != null) {
                HttpContentData httpData1 = HttpContentData.parseJson(data, true);
                if (!TextUtils.equals(httpData1.getType(), "group")) {
                    CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "uploadDirtyGroups(): mismatch data type %s", httpData1.getType());
                } else {
                    app.sync.UploadResult group = app.sync.UploadResult.fromJson(httpData1.getContent());
                    group.setCkey(httpData1.getCkey());
                    groupList.add(group);
                }
            }
        }
        if (batchOperation.size() > 0) {
            batchOperation.execute();
        }
        return groupList;
    }

    /**
     * Uploads only the ChunkCache (full-size) photos of one raw contact; other photo kinds are
     * left to processDirtyPhotos2. Deleted or missing contacts are skipped.
     */
    private void uploadDisplayPhoto2(RawProfile rawContact, boolean isMyProfile) {
        ArrayList photos;

        if (rawContact == null || rawContact.isDeleted() || (photos = rawContact.getPhotos()) == null) {
            return;
        }
        Iterator it = photos.iterator();
        while (it.hasNext()) {
            Photo photo = (Photo) it.next();
            if (photo instanceof ChunkCache) {
                boolean hasPhoto = uploadContactPhoto2(photo, isMyProfile, false);
                if (hasPhoto) {
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "uploadDisplayPhoto(): rawContactId=%s, isProfile=%s, hasPhoto=%s", rawContact.getCkeyHigh(), isMyProfile, hasPhoto);
                }
            }
        }

    }

    public boolean isSyncCanceled() {
        return this.canceled;
    }

    /**
     * Runs after a resync pull. Raw contacts and groups of the account that are not dirty and
     * still have a null sync2 are deleted, then sync2 is reset to null on all remaining ones. The
     * deletes are queued ahead of the resets. In the other order, the resets would leave no row
     * with a non-null sync2, and the deletes would match every non-dirty row.
     */
    public synchronized void cleanupAfterResync(Context ctx, Account account) {
        String[] selectionArgs = new String[]{account.name, account.type};
        BatchOperation batchOp = new BatchOperation(ctx.getContentResolver(), "com.android.contacts");
        int opCount = 0;

        // Writes through the sync-adapter URI built by ContactDataConverter, and all four
        // operations go into one batch executed at the end.
        batchOp.add(ContentProviderOperation.newDelete(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).withSelection("account_name =?  AND account_type =? AND data_set IS NULL AND dirty !=1 AND sync2 IS NULL", selectionArgs).build());
        CloudSyncLog.logDebug("ContactsSyncAdapter", "operationAfterReSync(): delete contacts operations.size=" + batchOp.size());
        opCount = batchOp.size();
        ContentValues updateValues = new ContentValues();
        updateValues.putNull("sync2");
        batchOp.add(ContentProviderOperation.newUpdate(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).withSelection("account_name =?  AND account_type =? AND data_set IS NULL AND sync2 IS NOT NULL", selectionArgs).withValues(updateValues).build());
        CloudSyncLog.logDebug("ContactsSyncAdapter", "operationAfterReSync(): update contacts operations.size=" + (batchOp.size() - opCount));
        opCount = batchOp.size();
        batchOp.add(ContentProviderOperation.newDelete(ContactDataConverter.buildSyncAdapterUri(ContactsContract.Groups.CONTENT_URI)).withSelection("account_name =?  AND account_type =? AND data_set IS NULL AND dirty !=1 AND sync2 IS NULL", selectionArgs).build());
        CloudSyncLog.logDebug("ContactsSyncAdapter", "operationAfterReSync(): delete group operations.size=" + (batchOp.size() - opCount));
        opCount = batchOp.size();
        ContentValues groupUpdateValues = new ContentValues();
        groupUpdateValues.putNull("sync2");
        batchOp.add(ContentProviderOperation.newUpdate(ContactDataConverter.buildSyncAdapterUri(ContactsContract.Groups.CONTENT_URI)).withSelection("account_name =?  AND account_type =? AND data_set IS NULL AND sync2 IS NOT NULL", selectionArgs).withValues(groupUpdateValues).build());
        CloudSyncLog.logDebug("ContactsSyncAdapter", "operationAfterReSync(): update group perations.size=" + (batchOp.size() - opCount));
        batchOp.execute();
    }

    /**
     * Tries to upload every photo of every non-deleted contact in the list and returns true when
     * at least one upload succeeded. A true result makes processDirtyRawContacts re-read the
     * slice.
     */
    boolean processDirtyPhotos2(Account account, List dirtyRawContacts, boolean isMyProfile) {
        CloudSyncLog.logBegin("ContactsSyncAdapter", "processDirtyPhotos");
        boolean hasPhoto = false;
        Iterator idxIt = dirtyRawContacts.iterator();
        while (idxIt.hasNext()) {
            RawProfile rawContact = (RawProfile) idxIt.next();
            if (!rawContact.isDeleted()) {
                ArrayList photos = rawContact.getPhotos();
                if (photos != null) {
                    Iterator photoIt = photos.iterator();
                    while (photoIt.hasNext()) {
                        Photo syncPhoto = (Photo) photoIt.next();
                        // Once hasPhoto is true the else branch still uploads the remaining
                        // photos; only the result is no longer overwritten, so a later false
                        // cannot clear it.
                        if (!hasPhoto) {
                            hasPhoto = uploadContactPhoto2(syncPhoto, isMyProfile, true);
                        } else {
                            uploadContactPhoto2(syncPhoto, isMyProfile, true);
                        }
                    }
                }
            }
        }
        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "processDirtyPhotos(): hasPhoto=%s", hasPhoto);
        CloudSyncLog.logEnd("ContactsSyncAdapter", "processDirtyPhotos");
        return hasPhoto;
    }


    /**
     * Applies one page of server entries to local storage, choosing by entry type. Contacts are
     * queued in a BatchOperation flushed every 100 operations and at the end; groups and call
     * labels are written directly. Returns {flagged count, changed count}, where the first counts
     * contacts that needsUpload reports and the second counts local inserts, updates and deletes.
     * With isReSync true, deleted server entries that have no local match are still inserted.
     */
    public synchronized int[] applyServerContacts(Context context, Account account, JSONArray entries, boolean isReSync) throws JSONException {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), "com.android.contacts");
        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): contactSize=%s", entries.length());
        int updateCount = 0;
        int validSyncCount = 0;
        int deleteCount = 0;
        int updateRowCount = 0;
        int insertRowCount = 0;
        for (int i = 0; i < entries.length(); i++) {
            HttpContentData entryData = HttpContentData.fromJson(entries.getJSONObject(i));
            String str2 = entryData.getType();
            if (TextUtils.equals(str2, "contact")) {
                JSONObject contactObj = entryData.getContent();
                RawProfile rawContact = RawProfile.fromJson(contactObj);
                if (rawContact != null) {
                    try {
                        String displayName = RawProfile.readString(contactObj, "displayName");
                        StringBuffer phoneNumbers = new StringBuffer();
                        ArrayList contactPoints = RawProfile.parseContactPoints(contactObj, "phoneNumbers");
                        if (contactPoints != null && !contactPoints.isEmpty()) {
                            Iterator pointsIt = contactPoints.iterator();
                            while (pointsIt.hasNext()) {
                                phoneNumbers.append(((ContactPoint) pointsIt.next()).getValue()).append(";");
                            }
                        }
                        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(phoneNumbers.toString())) {
                            CloudSyncLog.logDebug("ContactsSyncAdapter", "syncContact displayName or phones leak \u2014\u2014 " +
                                    "displayName" + ContactDataConverter.encodeToBase64String(displayName) + ";" +
                                    "phones:" + ContactDataConverter.encodeToBase64String(phoneNumbers.toString()) + ";" +
                                    "id:" + rawContact.getId());
                        }
                    } catch (Exception exception) {
                        CloudSyncLog.logDebug("ContactsSyncAdapter", "syncContact data error:" + exception.getMessage() + ";id:" + rawContact.getId());
                    }
                }
                // An entry that fails to parse is skipped after the logging above; it is counted
                // nowhere.
                if (rawContact == null) {
                    continue;
                }
                RawProfile localRawContact = ContactSyncHelper.getRawContactBySourceId(context, rawContact.getId());
                // Counted before any local change, so a contact skipped below as dirty can still
                // count here.
                if (ContactSyncHelper.needsUpload(rawContact, localRawContact)) {
                    validSyncCount++;
                }
                // A contact with no local row matching its server id is inserted unless it is
                // deleted on the server. During a resync it is inserted even then.
                if (localRawContact == null) {
                    if (!rawContact.isDeleted() || isReSync) {
                        ContactOperations.insert2(batchOperation, rawContact, account, false, isReSync);
                        updateCount++;
                        insertRowCount++;
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): insert contact with sourceId=%s", rawContact.getId());
                    }
                } else if (rawContact.isDeleted()) {
                    ContactOperations.deleteContact(batchOperation, localRawContact.getCkeyHigh(), false);
                    updateCount++;
                    deleteCount++;
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): delete contact with sourceId=%s", localRawContact.getId());
                } else if (localRawContact.getCkeyHigh() <= 0) {
                    CloudSyncLog.logWarn("ContactsSyncAdapter", "syncContact(): local rawContactId should larger than 0!");
                } else if (localRawContact.isDirty()) {
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): ignore sync contact when local is dirty, rawContactId=%s", localRawContact.getCkeyHigh());
                    continue;
                } else {
                    boolean updateFlag = false;
                    ContactOperations.insertOpsWithFlag(batchOperation, localRawContact, rawContact, false, false, account, updateFlag, isReSync);
                    updateCount++;
                    updateRowCount++;
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): update contact with rawContactId=%s", localRawContact.getCkeyHigh());
                }
            } else if (!TextUtils.equals(str2, "group")) {
                // Call labels are matched first by server id, then by number with type 3, and are
                // replaced rather than merged. Newer timestamps win.
                if (TextUtils.equals(str2, "label")) {
                    CallLabel cloudCallLabel = CallLabel.fromLabelJson(entryData.getContent());
                    CallLabel localCallLabel = CallLabelOperations.queryBySourceId(context, cloudCallLabel.getId());
                    if (localCallLabel == null) {
                        // With no label matching the server id, a local label with the same number
                        // is replaced when it is older, or when its cid is below 10000. Otherwise
                        // the server label is dropped.
                        CallLabel sameNumberLocalCallLabel = CallLabelOperations.queryByNumberAndType(context, cloudCallLabel.getNumber(), 3);
                        if (!cloudCallLabel.isDeleted() || isReSync) {
                            if (sameNumberLocalCallLabel == null) {
                                CallLabelOperations.insertLabel(context, cloudCallLabel);
                                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): add callLabel with sourceId=%s", cloudCallLabel.getId());
                            } else if (sameNumberLocalCallLabel.getTimeStamp() < cloudCallLabel.getTimeStamp()) {
                                CallLabelOperations.deleteLabel(context, sameNumberLocalCallLabel.getLocalId());
                                CallLabelOperations.insertLabel(context, cloudCallLabel);
                                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", new StringBuilder("syncCallLabel(): delete otherlocalCallLabel for timestamp:").append(sameNumberLocalCallLabel.getLocalId()).append(" add callLabel with sourceId=%s").toString(), cloudCallLabel.getId());
                            } else if (sameNumberLocalCallLabel.getCid() < 10000) {
                                CallLabelOperations.deleteLabel(context, sameNumberLocalCallLabel.getLocalId());
                                CallLabelOperations.insertLabel(context, cloudCallLabel);
                                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): delete otherlocalCallLabel for cid<10000:" + sameNumberLocalCallLabel.getLocalId() + " add callLabel with sourceId=%s", cloudCallLabel.getId());
                            }
                        }
                    } else {
                        // Another local label with the same number but a different local id; it is
                        // replaced too when the server label is newer than both.
                        CallLabel sameNumberDiffIdLocalCallLabel = CallLabelOperations.queryByNumberExcludingId(context, cloudCallLabel.getNumber(), 3, localCallLabel.getLocalId());
                        if (cloudCallLabel.isDeleted()) {
                            CallLabelOperations.deleteLabel(context, localCallLabel.getLocalId());
                            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): delete callLabel with callLabelId=%s", localCallLabel.getLocalId());
                        } else if (localCallLabel.getLocalId() <= 0) {
                            CloudSyncLog.logWarn("ContactsSyncAdapter", "syncCallLabel(): local callLabelId should larger than 0!");
                        } else if (localCallLabel.isDirty()) {
                            CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): ignore sync callLabel when local is dirty, localCallLabel=%s", localCallLabel.getLocalId());
                            continue;
                        } else if (localCallLabel.getTimeStamp() < cloudCallLabel.getTimeStamp()) {
                            if (sameNumberDiffIdLocalCallLabel == null) {
                                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): delete localCallLabel localCallLabel=%s,insert server local callLabel sourceid = %s", localCallLabel.getLocalId(), cloudCallLabel.getId());
                                CallLabelOperations.deleteLabel(context, localCallLabel.getLocalId());
                                CallLabelOperations.insertLabel(context, cloudCallLabel);
                            } else if (sameNumberDiffIdLocalCallLabel.getTimeStamp() < cloudCallLabel.getTimeStamp()) {
                                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncCallLabel(): delete localCallLabel and otherLocalCallLabel, localCallLabel=%s and  otherCallLabel = %s,insert server local callLabel sourceid = %s", localCallLabel.getLocalId(), sameNumberDiffIdLocalCallLabel.getLocalId(), cloudCallLabel.getId());
                                CallLabelOperations.deleteLabel(context, localCallLabel.getLocalId());
                                CallLabelOperations.deleteLabel(context, sameNumberDiffIdLocalCallLabel.getLocalId());
                                CallLabelOperations.insertLabel(context, cloudCallLabel);
                            }
                        }
                    }
                } else {
                    CloudSyncLog.logError("ContactsSyncAdapter", "syncContact(): unknown type!");
                }
            } else {
                // Groups follow the contact rules, with isLocal() taking the place of the dirty
                // check; their changes go straight to the content resolver rather than into the
                // batch.
                app.sync.UploadResult syncGroup = app.sync.UploadResult.fromJson(entryData.getContent());
                app.sync.UploadResult localGroup = ContactSyncHelper.getGroupBySourceId(context, syncGroup.getId());
                if (localGroup == null) {
                    if (!syncGroup.isDeleted() || isReSync) {
                        GroupOperations.insertGroup2(context.getContentResolver(), syncGroup, account, isReSync);
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): add group with sourceId=%s", syncGroup.getId());
                    }
                } else if (syncGroup.isDeleted()) {
                    GroupOperations.deleteGroup2(context.getContentResolver(), localGroup.getCkeyFirst());
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): delete group with groupId=%s", localGroup.getCkeyFirst());
                } else {
                    if (localGroup.getCkeyFirst() <= 0) {
                        CloudSyncLog.logWarn("ContactsSyncAdapter", "syncContact(): local groupId should larger than 0!");
                    } else if (localGroup.isLocal()) {
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): ignore sync group when local is dirty, groupId=%s", localGroup.getCkeyFirst());
                        continue;
                    } else {
                        ContentResolver contentResolver = context.getContentResolver();
                        long ckeyHigh = localGroup.getCkeyFirst();
                        boolean updateFlag = false;
                        GroupOperations.updateGroupFlags(contentResolver, ckeyHigh, syncGroup, false, updateFlag, isReSync);
                        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "syncContact(): update group with groupId=%s", localGroup.getCkeyFirst());
                    }
                }
            }
            // Checked after each handled entry so that a large page never builds one huge provider
            // transaction.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }
        if (batchOperation.size() > 0) {
            batchOperation.execute();
        }
        CloudSyncLog.logDebug("ContactsSyncAdapter", "syncContact(): insertNum=" + insertRowCount + ";deleteNum=" + deleteCount + ";updateNum=" + updateRowCount);
        return new int[]{validSyncCount, updateCount};
    }

    /**
     * Writes the server's replies to an upload back to the local raw contacts and returns their
     * tags. A reply is applied only when its second ckey part still equals the local row's, so a
     * row edited after the slice was read is not overwritten. The flag is the merge flag from
     * processDirtyRawContacts. In that mode, a row that is deleted locally is deleted rather than
     * updated. A null or empty input returns an empty set.
     */
    public synchronized Set updateDirtyRawContacts2(Context context, Account account, ArrayList modifiedRawContacts, boolean isReSync) {
        ArrayList responseContacts = modifiedRawContacts;
        if (responseContacts != null) {
            if (responseContacts.isEmpty()) {
                return new HashSet(0);
            }

            BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), "com.android.contacts");
            Set syncedContacts = new HashSet();
            int updateNum = 0;
            int deleteNum = 0;
            Iterator responseContactIterator = responseContacts.iterator();
            while (responseContactIterator.hasNext()) {
                RawProfile currentContact = (RawProfile) responseContactIterator.next();
                if (currentContact.isDeleted()) {
                    deleteNum++;
                    ContactOperations.deleteContact(batchOperation, currentContact.getCkeyHigh(), false);
                    syncedContacts.add(currentContact.getTag());
                } else {
                    RawProfile localContact = ContactSyncHelper.getRawContactById(context, currentContact.getCkeyHigh());
                    if (localContact != null) {
                        long localVersion = localContact.getCkeyLow();
                        // A row that has no server id yet, or any row in merge mode, is passed to
                        // insertOps as unsynced.
                        boolean isUnsynced = localContact.getId() == null || isReSync;
                        if (localVersion == currentContact.getCkeyLow()) {
                            if (!isReSync || !localContact.isDeleted()) {
                                updateNum++;
                                ContactOperations.insertOps(batchOperation, localContact, currentContact, isUnsynced, true, account, false);
                                syncedContacts.add(currentContact.getTag());
                            } else {
                                deleteNum++;
                                ContactOperations.deleteContact(batchOperation, currentContact.getCkeyHigh(), false);
                                syncedContacts.add(currentContact.getTag());
                                continue;
                            }
                        }
                    } else {
                        CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "updateDirtyRawContacts(): no local entity with rawContactId=%s", currentContact.getCkeyHigh());
                    }
                }
                if (batchOperation.size() > 100) {
                    batchOperation.execute();
                }
            }
            CloudSyncLog.logDebug("ContactsSyncAdapter", "updateDirtyRawContacts: deleteNum=" + deleteNum + ",updateNum=" + updateNum);
            batchOperation.execute();
            return syncedContacts;
        }
        return new HashSet(0);
    }

    /**
     * Posts one slice of raw contacts as a batch, in merge or per-contact form depending on the
     * flag, and returns the contacts echoed back with their ckeys restored. Error items queue
     * sync-tag clears that are executed every 100 operations and at the end. Items of another type
     * are logged and dropped. Returns an empty list, with no request, for a null or empty list or
     * a null account.
     */
    public ArrayList uploadDirtyRawContacts2(Account account, Credentials credentials, List dirtyRawContacts, BatchOperation batchOperation, String syncExtraInfo, AbstractSyncAdapter syncAdapter, boolean isReSync) throws JSONException {
        if (dirtyRawContacts != null && !dirtyRawContacts.isEmpty() && account != null) {
            String url = formatPath(batchUserUrl, new Object[0]);
            Map params = new HashMap();

            String batchStr = buildRawContactsBatch(account, dirtyRawContacts, isReSync);

            if (!TextUtils.isEmpty(syncExtraInfo)) {
                params.put("syncExtraInfo", syncExtraInfo);
                CloudSyncLog.logWarn("ContactsSyncAdapter", "syncExtraInfo" + syncExtraInfo);
            }
            params.put("batchContent", batchStr);

            String responseStr = SyncHttpClient.post(url, params);

            ArrayList responseContacts = new ArrayList();
            JSONArray responseDataArray = parseResponse(responseStr).getJSONArray("list");
            int responseContactSize = responseDataArray.length();
            int contactIdx = 0;

            while (contactIdx < responseContactSize) {
                JSONObject jsonObject = extractResponseData(batchOperation, responseDataArray.getJSONObject(contactIdx), false);
                if (batchOperation.size() > 100) {
                    batchOperation.execute();
                }

                if (jsonObject != null) {
                    HttpContentData httpContentData = HttpContentData.parseJson(jsonObject, true);
                    if (!TextUtils.equals(httpContentData.getType(), "contact")) {
                        CloudSyncLog.logWarnFormat("ContactsSyncAdapter", "uploadDirtyRawContacts(): mismatch data type %s", httpContentData.getType());
                    } else {
                        RawProfile rawContactItem = RawProfile.fromJson(httpContentData.getContent());
                        rawContactItem.setCkey(httpContentData.getCkey());
                        responseContacts.add(rawContactItem);
                    }
                }
                contactIdx++;
            }
            if (batchOperation.size() > 0) {
                batchOperation.execute();
            }
            return responseContacts;
        }
        CloudSyncLog.logWarn("ContactsSyncAdapter", "uploadDirtyRawContacts(): no dirty raw contacts or no mi account");
        return new ArrayList(0);
    }


    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // Loops notice the flag only between slices, pages or photos, so a call already in flight
        // finishes first; the label helper is cancelled separately.
        this.canceled = true;
        if (this.syncHelper != null) {
            this.syncHelper.cancel();
        }
    }

    @Override
    public void performSync(Bundle extras) {
        this.syncHelper = new CallLabelManager(this.context);
        SyncWaterCleaner.clearWaterIfNeeded(this.context);
        MiProfileSyncer syncer = MiProfileSyncer.create(this.context);
        String syncTag = extras.getString("pushName");
        boolean isProfileUpgraded = syncer.isMiProfileUpgraded();
        CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "onPerformBrivaTorSync(): upgraded=%s, pushName=%s", Boolean.valueOf(isProfileUpgraded), syncTag);
        // A push with this name syncs only the profile card, and only when MiProfileSyncer reports
        // the upgrade; contacts are not touched.
        if (TextUtils.equals("brivator.kit.cloudcard.mycard.sync", syncTag)) {
            if (isProfileUpgraded) {
                syncer.syncPush();
            }
            return;
        } else {
            this.photoTransfer = new RichMediaManager(this.context, this.account, false);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        try {
            this.canceled = false;
            if (!this.canceled) {
                this.syncExtraInfo = getSyncExtraInfo(this.context, this.account);
                CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "onPerformBrivaTorSync(): mSyncExtraInfo=%s", this.syncExtraInfo);
                // Sync state without a token, including the "0" empty state, makes the run fetch
                // one from the upgrade endpoint before anything else talks to the server.
                if (TextUtils.isEmpty(this.syncExtraInfo)) {
                    upgradeToV32(this.account);
                    CloudSyncLog.logDebugFormat("ContactsSyncAdapter", "onPerformBrivaTorSync(): mSyncExtraInfo=%s", this.syncExtraInfo);
                }
            }
            if (!this.canceled) {
                if (isProfileUpgraded) {
                    syncer.sync();
                } else {
                    ProfileSyncManager.performSyncMyProfile(this.context, this.contentResolver, this.account, this.credentials, this);
                }
            }
            // Cleared before any upload so that only this run's upload tags can raise the final
            // watermark.
            this.syncedKeys.clear();
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_BEGIN", null);
            ContactSyncHelper.clearSyncTag(this.context, this.account);

            long lastSyncMarker = getWatermark(this.context, this.account);
            boolean shouldFullSync = prefs.getBoolean("pref_key_should_full_sync", false);
            if (lastSyncMarker == 0 || shouldFullSync) {
                CloudSyncLog.logDebug("ContactsSyncAdapter", "lastSyncMarker:" + lastSyncMarker + ";shouldFullSync:" + shouldFullSync);
                // The full-sync preference is set before the pull and cleared only after the pull
                // and photo download finish uncancelled. An interrupted or failed full sync
                // therefore runs again next time, even once a watermark exists.
                prefs.edit().putBoolean("pref_key_should_full_sync", true).commit();
                if (!this.canceled) {
                    pullContacts(this.account, this.credentials);
                }
                if (!this.canceled) {
                    processSyncPhotos(this.account, false);
                }
                if (!this.canceled) {
                    prefs.edit().putBoolean("pref_key_should_full_sync", false).commit();
                    CloudSyncLog.logDebug("ContactsSyncAdapter", "onPerformBrivaTorSync(): set PREF_KEY_SHOULD_FULL_SYNC to false");
                }
            }
            SyncInfo syncInfo = SyncInfo.query(this.context, this.authority);
            CloudSyncLog.logDebug("ContactsSyncAdapter", "RemoveDuplicateContacts Before SyncInfo: " + syncInfo.toString());
            if (MiuiUtils.isMiui()) {
                RemoveDuplicateContacts.remove(new Account[]{this.account}, this.context.getContentResolver(), true);
                RemoveDuplicateContacts.removeGroups(this.account, this.context.getContentResolver());
                CloudSyncLog.logDebug("ContactsSyncAdapter", "RemoveDuplicateContacts after SyncInfo: " + SyncInfo.query(this.context, this.authority).toString());
            }
            if (!this.canceled) {
                processDirtyGroups2(this.account, this.credentials);
            }
            int localSyncVersion = prefs.getInt("pref_local_sync_version", -1);
            int currentVersion = SyncVersionStore.getVersion(this.context, this.authority, -1);
            // Merge mode runs whenever the stored local version differs from SyncVersionStore,
            // e.g. first run -1 against current 3. It makes the contact upload use the merge path
            // and the following pull run as a resync.
            boolean isMerge = localSyncVersion == currentVersion ? false : true;
            CloudSyncLog.logDebug("ContactsSyncAdapter", "localSyncVersion: " + localSyncVersion + ";currentVersion: " + currentVersion + "\uff1bisMerge\uff1a" + isMerge);
            if (!this.canceled) {
                processUnSyncedDisplayPhotos(this.account);
                // Display photos deferred earlier are uploaded before the contact slices, so
                // contacts re-read after photo uploads carry current photo columns.
                processDirtyRawContacts(this.account, this.credentials, isMerge);
                this.syncHelper.processDirtyLabels(this.account, this.credentials);
            }
            if (!this.canceled) {
                // The merge flag doubles as the resync flag, so after a merge upload the pull
                // restarts from 0 and ends with cleanupAfterResync.
                processSyncContact2(this.account, this.credentials, isMerge);
            }
            if (!this.canceled) {
                // The version is stored only after an uncancelled run, so a cancelled or failed
                // merge is repeated by the next sync.
                prefs.edit().putInt("pref_local_sync_version", currentVersion).commit();
                CloudSyncLog.logDebug("ContactsSyncAdapter", "onPerformBrivaTorSync(): set PREF_LOCAL_SYNC_VERSION to " + currentVersion);
            }
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_END", null);
            if (!this.canceled) {
                processSyncPhotos(this.account, false);
            }
        } catch (IOException e) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): IOException", e);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "IOException");
        } catch (ParseException e2) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): ParseException", e2);
            syncResult.stats.numParseExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "ParseException");
        } catch (JSONException e3) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): JSONException", e3);
            syncResult.stats.numParseExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "JSONException");
        } catch (IllegalArgumentException e4) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): IllegalArgumentException", e4);
            syncResult.stats.numParseExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "IllegalArgumentException");
        } catch (IllegalBlockSizeException e5) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): IllegalBlockSizeException", e5);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "IllegalBlockSizeException");
        } catch (BadPaddingException e6) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): BadPaddingException", e6);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "BadPaddingException");
        } catch (NetworkErrorException e7) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): NetworkErrorException", e7);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "NetworkErrorException");
        } catch (ResponseException e8) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): RichmediaServerFailureException", e8);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "RichmediaServerFailureException");
        } catch (BodyParseException e9) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): FileTooLargeException", e9);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "FileTooLargeException");
        } catch (CloudServiceFailureException e10) {
            CloudSyncLog.logErrorWithThrowable("ContactsSyncAdapter", "onPerformBrivaTorSync(): CloudServiceFailureException", e10);
            syncResult.stats.numIoExceptions++;
            ContactSyncHelper.notifyContactSyncState2(this.context, "SYNC_CONTACTS_STATE_ERROR", "CloudServiceFailureException");
        }
    }
}
