/*
 * Runs the profile part of a contacts sync: it first pushes the local dirty profile up as an
 * upload or a delete, then pulls the server profile down. Each request sends the stored sync
 * marker as oldSyncTag, and a returned tag is stored through saveSyncMarker. Local access goes
 * through ProfileManager, HTTP through HttpClient, and responses through
 * ContactsSyncAdapter.parseResponse.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import app.account.Credentials;
import app.config.ServerUrls;
import app.media.CloudSyncLog;

import http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.provider.BatchOperation;
import sync.RawProfile;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileSyncManager {
    private static final String baseUrl = ServerUrls.contactHost;
    private static final String deleteProfileUrl = baseUrl + "/mic/micard/v3/user/full/default/delete";
    private static final String fullProfileUrl = baseUrl + "/mic/micard/v3/user/full/default";
    private static final String profileUrl = baseUrl + "/mic/micard/v3/user/full/default";

    /**
     * A profile with no server id returns 0 without a request. Otherwise the id and current marker
     * are posted, and the response's tag is returned.
     */
    private static long deleteServerProfile2(Context context, Account account, Credentials credentials, RawProfile rawContact, BatchOperation batchOpts) throws JSONException, IOException {
        if (rawContact == null || account == null) {
            CloudSyncLog.logWarn("ProfileSyncManager", "deleteServerProfile(): no dirty profile or no account");
            return 0;
        } else if (rawContact.getId() == null) {
            return 0;
        } else {
            String url = ContactsSyncAdapter.formatPath(deleteProfileUrl, new Object[0]);
            Map<String, String> data = new HashMap<>();
            data.put("id", rawContact.getId());
            data.put("oldSyncTag", String.valueOf(getSyncMarker(context, account)));
            return ContactsSyncAdapter.parseResponse(HttpClient.post(url, data)).getLong("tag");
        }
    }

    /**
     * Wraps the profile JSON as a "contact" payload with ckey high-low (e.g. 12 and 3 give
     * "12-3"), then keeps only the serialized entry object, so the string holds type and content.
     */
    private static String buildProfileData(Account account, Credentials credentials, RawProfile rawContact) throws JSONException {
        return new HttpContentData("contact", rawContact.toJson(), rawContact.getCkeyHigh() + "-" + rawContact.getCkeyLow()).toJSONObject2().getJSONObject("entry").toString();
    }

    /**
     * Reads with the same true flag that saveSyncMarker writes with, so the two must change
     * together.
     */
    public static long getSyncMarker(Context context, Account account) throws IOException {
        return ContactsSyncAdapter.getSyncWatermark(context, account, true);
    }

    /**
     * Upload runs before download, so local edits are sent before server data is applied.
     * Cancellation is checked before each step.
     */
    static void performSyncMyProfile(Context context, ContentResolver resolver, Account account, Credentials credentials, ContactsSyncAdapter syncAdapter) throws JSONException, IOException {
        CloudSyncLog.logBegin("ProfileSyncManager", "performSyncMyProfile");
        if (!syncAdapter.isSyncCanceled()) {
            processDirtyRawProfile2(context, resolver, account, credentials, syncAdapter);
        }
        if (!syncAdapter.isSyncCanceled()) {
            processSyncProfile2(context, account, credentials);
        }
        CloudSyncLog.logEnd("ProfileSyncManager", "performSyncMyProfile");
    }

    /**
     * For a live profile, dirty photos are uploaded first, and when that returns true the profile
     * is re-read by its raw contact id so later steps use the updated rows. A deleted profile is
     * removed on the server and then locally. A null upload result returns with no marker update,
     * and a tag of 0 is not saved, so the old marker stays.
     */
    private static void processDirtyRawProfile2(Context context, ContentResolver resolver, Account account, Credentials credentials, ContactsSyncAdapter syncAdapter) throws JSONException, IOException {
        RawProfile rawContact = ProfileManager.getLocalProfile2(context, account, true);
        if (rawContact == null) {
            CloudSyncLog.logInfo("ProfileSyncManager", "processDirtyRawProfile(): no dirty profile to upload");
            return;
        }
        CloudSyncLog.logBegin("ProfileSyncManager", "processDirtyRawProfile");
        BatchOperation batchOperation = new BatchOperation(resolver, ContactsContract.AUTHORITY);
        if (!rawContact.isDeleted()) {
            List<RawProfile> contacts = new ArrayList<>();
            contacts.add(rawContact);
            if (syncAdapter.processDirtyPhotos2(account, contacts, true)) {
                rawContact = ProfileManager.getProfileById(context, rawContact.getCkeyHigh());
            }
        }
        long tag;
        if (rawContact.isDeleted()) {
            tag = deleteServerProfile2(context, account, credentials, rawContact, batchOperation);
            ProfileManager.deleteLocalProfile(context, account, rawContact);
        } else {
            RawProfile serverRawContact = uploadDirtyRawProfile2(context, account, credentials, rawContact, batchOperation);
            if (serverRawContact == null) {
                return;
            }
            tag = ProfileManager.updateDirtyRawProfile2(context, account, serverRawContact);
        }
        if (tag != 0) {
            saveSyncMarker(context, account, tag);
        }
        CloudSyncLog.logEnd("ProfileSyncManager", "processDirtyRawProfile");
    }

    /**
     * Only when the response carries a content object is it applied and the response tag saved. A
     * response without content leaves the marker unchanged.
     */
    private static void processSyncProfile2(Context context, Account account, Credentials credentials) throws JSONException, IOException {
        long lastSyncMarker = getSyncMarker(context, account);
        CloudSyncLog.logDebugFormat("ProfileSyncManager", "processSyncProfile(): lastSyncMarker=%s", Long.valueOf(lastSyncMarker));
        JSONObject response = fetchServerProfile(account, credentials, lastSyncMarker);
        JSONObject httpRawContact = response.optJSONObject("content");
        if (httpRawContact != null) {
            ProfileManager.syncProfile2(context, account, httpRawContact);
            saveSyncMarker(context, account, response.getLong("tag"));
        }
    }

    private static void saveSyncMarker(Context context, Account account, Long syncTag) throws IOException {
        ContactsSyncAdapter.saveSyncTag(context, account, syncTag, true);
    }

    /**
     * Sends the marker as oldSyncTag on a GET. A null account returns null without a request.
     */
    private static JSONObject fetchServerProfile(Account account, Credentials credentials, long lastSyncTag) throws JSONException {
        if (account == null) {
            return null;
        }
        String query = String.format(fullProfileUrl);
        Map<String, String> data = new HashMap<>();
        data.put("oldSyncTag", Long.toString(lastSyncTag));
        return ContactsSyncAdapter.parseResponse(HttpClient.get(query, data));
    }

    /**
     * Posts the built profile as data along with the current marker. The response is read as the
     * flat HttpContentData form, with type and content at the top level, and its content becomes
     * the returned RawProfile.
     */
    private static RawProfile uploadDirtyRawProfile2(Context context, Account account, Credentials credentials, RawProfile rawContact, BatchOperation batchOpts) throws JSONException, IOException {
        if (rawContact == null || account == null) {
            CloudSyncLog.logWarn("ProfileSyncManager", "uploadDirtyRawProfile(): no dirty profile or no account");
            return null;
        }
        String url = ContactsSyncAdapter.formatPath(profileUrl, new Object[0]);
        Map<String, String> data = new HashMap<>();
        data.put("data", buildProfileData(account, credentials, rawContact));
        data.put("oldSyncTag", String.valueOf(getSyncMarker(context, account)));
        return RawProfile.fromJson(HttpContentData.fromJson(ContactsSyncAdapter.parseResponse(HttpClient.post(url, data))).getContent());
    }
}
