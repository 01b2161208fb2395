/*
 * Writes profile data into two stores: the contacts provider and the profile and number cache
 * tables behind SyncSupport.PROFILE_URI and SyncSupport.NUMBER_URI. Incoming request and recommend
 * messages become cache rows. Relation updates pick one of three outcomes: a mutual relation is
 * saved as a contact, a one-sided relation is cached or downloaded as a snapshot or snippet, and
 * anything else has its raw contact deleted. saveMiProfile is the central write path. It replaces
 * or creates one raw contact under the miprofile account type in a single BatchOperation, then
 * updates recommend status, starts a download, clears the dirty flag, joins with local contacts
 * and stamps accept times. Cache rows are keyed by the profile's "sid", so deletes and updates
 * across both tables match on that column.
 */
package com.miui.micloudsync.miprofile;

import app.media.ContentQueryBuilder;
import app.sync.ContactDataConverter;
import support.SyncSupport;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.miui.micloudsync.miprofile.schema.MiProfileAddressSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileItemSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileMessageSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileNumberSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileOrganizationSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileRelationSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileSchema;

import java.util.ArrayList;
import java.util.List;

import miui.accounts.ExtraAccountManager;
import miui.provider.BatchOperation;

public class MiProfileDatabase {

    private static final String TAG = "MiProfileDatabase";
    private static final String CONTACTS_PACKAGE_NAME = "com.android.contacts";

    /**
     * Sends the broadcast only when the unread, unexpired request count is non-zero. The name
     * extra is added only when exactly one request is pending. For example, a count of 2 sends the
     * count without any name.
     */
    private static void broadcastHasNewRequestNotice(Context context, String name) {
        int newRequestCount = queryNewRequestCount(context);
        if (newRequestCount != 0) {
            Intent intent = new Intent("com.android.contacts.miprofile.action.NEWREQUEST");
            intent.setPackage(CONTACTS_PACKAGE_NAME);
            intent.putExtra("EXTRA_NEW_REQUEST_COUNT", newRequestCount);
            if (newRequestCount == 1 && !TextUtils.isEmpty(name)) {
                intent.putExtra("EXTRA_NEW_REQUEST_NAME", name);
            }
            context.sendBroadcast(intent);
            return;
        }
        MpLog.w(TAG, "cacheMiProfileMessage(): new request count is 0");
    }

    /**
     * Fires only when saving produced a contact URI and the relation records that the other side
     * accepted. Both the operator and reason strings must match exactly.
     */
    private static void broadcastRequestAgreedNotice(Context context, MiProfileRelationSchema relation, Uri contactUri) {
        if (contactUri != null
                && "theOther".equals(relation.operator)
                && "accept".equals(relation.reason)) {
            Intent intent = new Intent("com.android.contacts.miprofile.action.REQUEST_AGREED");
            intent.setPackage(CONTACTS_PACKAGE_NAME);
            intent.putExtra("EXTRA_REQUEST_AGREED_CONTACT_URI", contactUri.toString());
            intent.putExtra("EXTRA_REQUEST_AGREED_CONTACT_NAME", relation.profile.name.formatted);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Each filter returns without writing. The message must be of type "Recommend", its number
     * must not be one of the user's bound numbers, and a local raw contact must exist whose
     * sourceid equals the recommended contactId and whose display name is non-empty.
     */
    public static void cacheMiProfileRecommendMessage(Context context, MiProfileMessageSchema message) {
        if (!TextUtils.equals(message.msgType, "Recommend")) {
            MpLog.d(TAG, "cacheMiProfileRecommendMessage(): not recommend message, skip");
            return;
        }
        MiBindedNumbers bindedNumbers = new MiBindedNumbers(MiProfileHelper.getUserPhoneList(context));
        if (bindedNumbers.isBindedNumber(message.recommendProfile.phoneNumber)) {
            MpLog.w(TAG, "cacheMiProfileRecommendMessage(): ignore binded number");
            return;
        }
        MpLog.d(TAG, "cacheMiProfileRecommendMessage(): contact sourceId:" + message.recommendProfile.contactId);
        ContentQueryBuilder.Result queryResult = ContentQueryBuilder.of(context).from(ContactsContract.RawContacts.CONTENT_URI).select("display_name").where("sourceid =?").args(message.recommendProfile.contactId).query();
        // Only the first matching raw contact's display name is used. It, not the remote name,
        // becomes the cached "name".
        String localName = queryResult.isEmpty() ? null : queryResult.first().getString();
        if (TextUtils.isEmpty(localName)) {
            MpLog.d(TAG, "cacheMiProfileRecommendMessage(): local contact has no display name");
            return;
        }
        MpLog.v("cacheMiProfileRecommendMessage(): " + message.toLogString());
        ContentValues profileValues = new ContentValues();
        profileValues.put("sid", message.recommendProfile.sourceId);
        profileValues.put("name", localName);
        profileValues.put("type", message.msgType);
        profileValues.put("expireTime", Long.valueOf(message.expireTime));
        profileValues.put("json", message.recommendProfile.toJson());
        profileValues.put("read", Boolean.valueOf(message.read));
        // The message's updateTime is stored as acceptTime. Unlike request rows, no createTime is
        // written here.
        profileValues.put("acceptTime", Long.valueOf(message.updateTime));
        insertMiProfileRow(context, profileValues);
        ContentValues numberValues = new ContentValues();
        numberValues.put("sid", message.recommendProfile.sourceId);
        numberValues.put("number", message.recommendProfile.phoneNumber);
        // A recommend message produces exactly one number row, for recommendProfile.phoneNumber,
        // with no check that the number is verified.
        insertMiProfileNumberRow(context, numberValues);
    }

    /**
     * Caches a relation profile under the given type with expireTime -1. It writes one profile
     * row, then one number row per verified number. With no verified numbers, only the profile row
     * is written.
     */
    private static void cacheMiProfileRelation(Context context, MiProfileSchema profile, String msgType) {
        ContentValues profileValues = new ContentValues();
        profileValues.put("sid", profile.sourceId);
        profileValues.put("type", msgType);
        profileValues.put("name", profile.name.formatted);
        profileValues.put("expireTime", Integer.valueOf(-1));
        profileValues.put("json", profile.toJson());
        insertMiProfileRow(context, profileValues);
        List<String> numbers = profile.getVerifiedNumbers();
        for (String number : numbers) {
            ContentValues numberValues = new ContentValues();
            numberValues.put("sid", profile.sourceId);
            numberValues.put("number", number);
            insertMiProfileNumberRow(context, numberValues);
        }
        MpLog.d(TAG, "cacheMiProfileRelation(): id = " + profile.sourceId + ", type = " + msgType + ", numberCount = " + numbers.size());
    }

    /**
     * Writes one profile row plus one number row for each verified number, then broadcasts the
     * new-request notice. A profile with no verified numbers is dropped before any write.
     */
    public static void cacheMiProfileRequestMessage(Context context, MiProfileMessageSchema message) {
        if (!TextUtils.equals(message.msgType, "Request")) {
            MpLog.d(TAG, "cacheMiProfileMessage(): not request message, skip");
            return;
        }
        List<String> numbers = message.profile.getVerifiedNumbers();
        if (numbers.isEmpty()) {
            MpLog.e(TAG, "cacheMiProfileMessage(): no verified numbers");
            return;
        }
        MpLog.d(TAG, "cacheMiProfileMessage(): " + message.toLogString());
        // When the profile is already accepted this check never aborts. Otherwise, the first
        // verified number that MiProfileHelper.isInvalidRequestMessage reports as invalid ends the
        // method before anything is written.
        for (String number : numbers) {
            if (!(message.profile.accepted || !MiProfileHelper.isInvalidRequestMessage(context, number))) {
                MpLog.d(TAG, "cacheMiProfileMessage(): invalid request message, don't update");
                return;
            }
        }
        // The profile row is inserted once per number with the same sid. For example, two verified
        // numbers lead to two profile inserts and two number inserts.
        for (String number2 : numbers) {
            ContentValues profileValues = new ContentValues();
            profileValues.put("sid", message.profile.sourceId);
            profileValues.put("name", message.profile.name.formatted);
            profileValues.put("type", message.msgType);
            profileValues.put("expireTime", Long.valueOf(message.expireTime));
            profileValues.put("json", message.profile.toJson());
            profileValues.put("read", Boolean.valueOf(message.read));
            // Exactly one of the two timestamps carries updateTime and the other is -1. Accepted
            // profiles get acceptTime, pending ones get createTime.
            if (message.profile.accepted) {
                profileValues.put("createTime", -1);
                profileValues.put("acceptTime", Long.valueOf(message.updateTime));
            } else {
                profileValues.put("createTime", Long.valueOf(message.updateTime));
                profileValues.put("acceptTime", -1);
            }
            insertMiProfileRow(context, profileValues);
            ContentValues numberValues = new ContentValues();
            numberValues.put("sid", message.profile.sourceId);
            numberValues.put("number", number2);
            insertMiProfileNumberRow(context, numberValues);
        }
        if (numbers.size() > 0) {
            broadcastHasNewRequestNotice(context, message.profile.name.formatted);
        }
    }

    /**
     * Removes every cache row for the sid from both tables. The counts are only logged, and zero
     * is not an error.
     */
    public static void deleteMiProfileMessage(Context context, String id) {
        int profileCount = ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).where("sid=?").args(id).delete();
        int numberCount = ContentQueryBuilder.of(context).from(SyncSupport.NUMBER_URI).where("sid=?").args(id).delete();
        MpLog.d(TAG, "deleteMiProfileMessage(): sourceId = " + id + ", count = " + profileCount + " " + numberCount);
    }

    /**
     * Deletes through the URI built by ContactDataConverter.buildSyncAdapterUri, limited to raw
     * contacts of the miprofile account type with this sourceid. Raw contacts under other accounts
     * are untouched.
     */
    private static void deleteMiProfileRelation(Context context, String id) {
        int count = ContentQueryBuilder.of(context).from(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).where("account_type=?").where("sourceid=?").args("com.xiaomi.miprofile", id).delete();
        MpLog.d(TAG, "deleteMiProfileRelation(): id = " + id + ", contactCount = " + count);
    }

    /**
     * Any rawContactId of zero or below means the raw contact is being inserted in the same batch.
     * The data row then takes its raw_contact_id by back reference to result 0, so the raw contact
     * insert must be the first operation in the batch. A positive id instead targets
     * MiProfileHelper.getDataUri for that existing raw contact.
     */
    public static ContentProviderOperation.Builder getBuilder(long rawContactId, ContentValues values) {
        if (rawContactId <= 0) {
            return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValues(values);
        }
        return ContentProviderOperation.newInsert(MiProfileHelper.getDataUri(rawContactId, false)).withValues(values);
    }

    /**
     * Returns the _id of the first non-deleted raw contact with this sourceid under the miprofile
     * account type, or -1 when there is none.
     */
    private static long getMiProfileRawContactId(Context context, String sourceId) {
        ContentQueryBuilder.Result queryResult = ContentQueryBuilder.of(context).from(ContactsContract.RawContacts.CONTENT_URI).select("_id").as(Long.class).where("sourceid=?").where("account_type=?").where("deleted=0").args(sourceId, "com.xiaomi.miprofile").query();
        long rawContactId = queryResult.isEmpty() ? -1 : queryResult.first().getLong();
        MpLog.d(TAG, "getMiProfileRawContactId(): id=" + sourceId + ", rawContactId=" + rawContactId);
        return rawContactId;
    }

    /**
     * Queues the raw contact insert. In saveMiProfile this must be added before any data row so
     * that getBuilder's back reference to index 0 resolves to it. The updateLocalContact flag is
     * stored in sync1, and aggregation_mode 0 is the contacts provider's default aggregation.
     */
    private static void insertAccount(BatchOperation operation, Account account, String sourceId, boolean updateLocalContact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        builder.withValue("account_name", account.name);
        builder.withValue("account_type", "com.xiaomi.miprofile");
        builder.withValue("sourceid", sourceId);
        builder.withValue("sync1", Boolean.valueOf(updateLocalContact));
        builder.withValue("aggregation_mode", 0);
        operation.add(builder.build());
    }

    /**
     * Each helper from here to insertUrls adds one data insert per list entry and skips a null or
     * empty list. The rawContactId is passed straight to getBuilder.
     */
    private static void insertAddresses(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.addresses != null && !profile.addresses.isEmpty()) {
            for (MiProfileAddressSchema address : profile.addresses) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getAddressValues(address)).build());
            }
        }
    }

    private static void insertEmails(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.emails != null && !profile.emails.isEmpty()) {
            for (MiProfileItemSchema email : profile.emails) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getEmailValues(email)).build());
            }
        }
    }

    private static void insertEvents(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.events != null && !profile.events.isEmpty()) {
            for (MiProfileItemSchema event : profile.events) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getEventValues(event)).build());
            }
        }
        // A non-empty lunar value adds one extra event-type row on top of the listed events.
        if (!TextUtils.isEmpty(profile.lunar)) {
            operation.add(getBuilder(rawContactId, MiProfileValues.getLunarValues(profile)).build());
        }
    }

    private static void insertIms(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.ims != null && !profile.ims.isEmpty()) {
            for (MiProfileItemSchema mi : profile.ims) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getImValues(mi)).build());
            }
        }
    }

    private static Uri insertMiProfileNumberRow(Context context, ContentValues values) {
        return ContentQueryBuilder.of(context).from(SyncSupport.NUMBER_URI).values(values).insert();
    }

    private static Uri insertMiProfileRow(Context context, ContentValues values) {
        return ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).values(values).insert();
    }

    private static void insertName(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        // A name row is always queued, even for an empty name. The nickname row is added only when
        // nickName is non-empty.
        operation.add(getBuilder(rawContactId, MiProfileValues.getNameValues(profile)).build());
        if (!TextUtils.isEmpty(profile.nickName)) {
            operation.add(getBuilder(rawContactId, MiProfileValues.getNicknameValues(profile)).build());
        }
    }

    /**
     * With saveAll true every phone number is written. With false, only numbers marked verified
     * are written. saveMiProfile passes updateLocalContact here, so a snapshot save keeps all
     * numbers and a mutual-relation save keeps only the verified ones.
     */
    private static void insertNumbers(BatchOperation operation, long rawContactId, MiProfileSchema profile, boolean saveAll) {
        if (profile.phoneNumbers != null && !profile.phoneNumbers.isEmpty()) {
            for (MiProfileNumberSchema number : profile.phoneNumbers) {
                if (saveAll || (!saveAll && number.verified)) {
                    operation.add(getBuilder(rawContactId, MiProfileValues.getNumberValues(number)).build());
                }
            }
        }
    }

    private static void insertOrganizations(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.organizations != null && !profile.organizations.isEmpty()) {
            for (MiProfileOrganizationSchema organization : profile.organizations) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getOrganizationValues(organization)).build());
            }
        }
    }

    private static void insertSips(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.sipPhones != null && !profile.sipPhones.isEmpty()) {
            for (MiProfileItemSchema mi : profile.sipPhones) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getSipValues(mi)).build());
            }
        }
    }

    private static void insertUrls(BatchOperation operation, long rawContactId, MiProfileSchema profile) {
        if (profile.urls != null && !profile.urls.isEmpty()) {
            for (MiProfileItemSchema url : profile.urls) {
                operation.add(getBuilder(rawContactId, MiProfileValues.getUrlValues(url)).build());
            }
        }
    }

    /**
     * For each number, finds the sid of a cached "Request" number row and sets acceptTime to the
     * current time on that sid's profile rows. Numbers without a match, or whose sid is empty, are
     * skipped.
     */
    public static void onAcceptMiProfile(Context context, List<String> numbers) {
        for (String number : numbers) {
            ContentQueryBuilder.Result result = ContentQueryBuilder.of(context).from(SyncSupport.NUMBER_URI).select("sid").where("type=?").where("number=?").args("Request", number).query();
            String id = result.isEmpty() ? "" : result.first().getString();
            if (!TextUtils.isEmpty(id)) {
                ContentValues values = new ContentValues();
                values.put("acceptTime", Long.valueOf(System.currentTimeMillis()));
                MpLog.d(TAG, "onAcceptMiProfile(): id = " + id + ", count = " + ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).where("sid=?").args(id).values(values).update());
            }
        }
    }

    /**
     * Without a signed-in account the count is 0. Otherwise it counts unread "Request" profile
     * rows whose expireTime is later than the current wall-clock time in milliseconds.
     */
    private static int queryNewRequestCount(Context context) {
        if (ExtraAccountManager.getXiaomiAccount(context) != null) {
            return ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).select("sid").where("type=?").where("expireTime > " + System.currentTimeMillis()).where("read=0").args("Request").count();
        }
        return 0;
    }

    /**
     * Saves without joining to a specific local contact, since an updateContactId of -1 selects
     * number-based joining in the private overload.
     */
    public static Uri saveMiProfile(Context context, String miprofileJson, boolean updateLocalContact) {
        return saveMiProfile(context, miprofileJson, -1, updateLocalContact);
    }

    /**
     * Re-inserts a number row with hasUpdate set to 1 for each verified number of the relation's
     * profile. The rows are keyed by relation.sourceId rather than the profile's own sourceId.
     */
    private static void setMiProfileRelationUpdated(Context context, MiProfileRelationSchema relation) {
        for (String number : relation.profile.getVerifiedNumbers()) {
            ContentValues numberValues = new ContentValues();
            numberValues.put("sid", relation.sourceId);
            numberValues.put("number", number);
            numberValues.put("hasUpdate", Integer.valueOf(1));
            insertMiProfileNumberRow(context, numberValues);
        }
        MpLog.d(TAG, "setMiProfileRelationUpdated(): id = " + relation.sourceId);
    }

    /**
     * Clears only the "SendCard" and "Snapshot" profile rows for the sid, so Request and Recommend
     * rows for the same sid survive. Every number row for the sid is removed, whatever its type.
     */
    private static void uncacheMiProfileRelation(Context context, MiProfileRelationSchema relation) {
        int profileCount = ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).where("sid=?").where("type=? OR type=?").args(relation.sourceId, "SendCard", "Snapshot").delete();
        int numberCount = ContentQueryBuilder.of(context).from(SyncSupport.NUMBER_URI).where("sid=?").args(relation.sourceId).delete();
        MpLog.d(TAG, "uncacheMiProfileRelation(): id = " + relation.sourceId + ", delete profileCount = " + profileCount + ", delete numberCount = " + numberCount);
    }

    /**
     * Only sync1 is changed, on the raw contact that matches the account name, the miprofile
     * account type and the sourceId.
     */
    private static void updateAccount(BatchOperation operation, Account account, String sourceId, boolean updateLocalContact) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI);
        builder.withSelection("account_name=? AND account_type=? AND sourceid=?", new String[]{account.name, "com.xiaomi.miprofile", sourceId});
        builder.withValue("sync1", Boolean.valueOf(updateLocalContact));
        operation.add(builder.build());
    }

    /**
     * Collects the sids of number rows whose number is in the list and whose status is
     * "verifying". It then sets status "verified" on every profile row with one of those sids.
     */
    private static void updateMiProfileRecommendStatus(Context context, List<String> numbers) {
        ContentQueryBuilder.Result queryResult = ContentQueryBuilder.of(context).from(SyncSupport.NUMBER_URI).select("sid").where("number" + ContentQueryBuilder.inClause(numbers.iterator(), String.class)).where("status=?").args("verifying").queryAll();
        if (queryResult.isEmpty()) {
            MpLog.d(TAG, "updateMiProfileRecommendStatus(): no recommend contacts with numbers");
            return;
        }
        List<String> ids = new ArrayList<>();
        // Each row's single selected column is the sid. A sid seen on several numbers is added
        // once per row.
        for (ContentQueryBuilder.Row row : queryResult) {
            ids.add(row.getString());
        }
        if (ids.size() > 0) {
            ContentValues values = new ContentValues();
            values.put("status", "verified");
            int count = ContentQueryBuilder.of(context).from(SyncSupport.PROFILE_URI).where("sid" + ContentQueryBuilder.inClause(ids.iterator(), String.class)).values(values).update();
            MpLog.d(TAG, "updateMiProfileRecommendStatus(): sids:" + ids.size() + ", count:" + count);
        }
    }

    /**
     * Clears this sid's cached relation rows, then handles one of three cases. A mutual relation
     * is saved as a contact and cached as "SendCard". A one-sided relation caches or saves its
     * snapshot and snippet. A relation with neither has its raw contact deleted.
     */
    public static void updateMiProfileRelation(Context context, MiProfileRelationSchema relation, boolean updateLocalContact) {
        MpLog.d(TAG, "updateMiProfileRelation(): relation = " + relation.toLogString());
        // Checked before saveMiProfile can create the raw contact. This is what lets a later step
        // tell an update of an existing contact from a first save.
        boolean miProfileRelationExists = getMiProfileRawContactId(context, relation.sourceId) != -1;
        uncacheMiProfileRelation(context, relation);
        // The mutual case needs a profile. Without one, the method logs and returns after the
        // cache has already been cleared.
        if (relation.knowMe && relation.iKnow) {
            if (relation.profile == null) {
                MpLog.e(TAG, "updateMiProfileRelation(): bi-relation missing profile!");
                return;
            }
            // Passing false writes only verified numbers and stores sync1 as false.
            Uri contactUri = saveMiProfile(context, relation.profile.toJson(), false);
            // The caller's flag only decides whether the agreed notice is broadcast. It does not
            // affect how the profile is saved.
            if (updateLocalContact) {
                broadcastRequestAgreedNotice(context, relation, contactUri);
            }
            cacheMiProfileRelation(context, relation.profile, "SendCard");
            // The hasUpdate flag is written only when the raw contact existed before this call. A
            // first-time save leaves it unset.
            if (miProfileRelationExists) {
                setMiProfileRelationUpdated(context, relation);
                return;
            }
            return;
        }
        if (relation.hasSnapshot()) {
            // Snapshots are saved with updateLocalContact true, so every phone number is written,
            // not just the verified ones.
            saveMiProfile(context, relation.snapshotProfile.toJson(), true);
            cacheMiProfileRelation(context, relation.snapshotProfile, "Snapshot");
        }
        if (relation.hasSnippet()) {
            cacheMiProfileRelation(context, relation.snippetProfile, "SendCard");
            // A snippet is cached and handed to the downloader with rawContactId -1. No contact is
            // written here.
            MiProfileDownloader.download(context, relation.snippetProfile, -1);
        }
        // Having neither a snapshot nor a snippet means there is nothing left to keep, so the
        // miprofile raw contact is removed.
        if (!relation.hasSnapshot() && !relation.hasSnippet()) {
            deleteMiProfileRelation(context, relation.sourceId);
        }
    }

    /**
     * Saves with updateLocalContact false. Any updateContactId other than -1 makes the saved
     * profile join that specific contact.
     */
    public static Uri saveMiProfile(Context context, String miprofileJson, long updateContactId) {
        return saveMiProfile(context, miprofileJson, updateContactId, false);
    }

    /**
     * Without a signed-in account nothing is written and null is returned. An empty
     * verified-number list only logs a warning, and the save still runs.
     */
    private static Uri saveMiProfile(Context context, String miprofileJson, long updateContactId, boolean updateLocalContact) {
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        if (account == null) {
            MpLog.w(TAG, "saveMiProfile(): no xiaomi account");
            return null;
        }
        MiProfileSchema miprofile = MiProfileSchema.fromJson(miprofileJson);
        MpLog.d(TAG, "saveMiProfile(): miprofileJson=" + miprofile.toLogString());
        List<String> numbers = miprofile.getVerifiedNumbers();
        if (numbers.isEmpty()) {
            MpLog.w(TAG, "saveMiProfile(): no verified numbers");
        }
        long rawContactId = getMiProfileRawContactId(context, miprofile.sourceId);
        boolean miProfileRawContactExists = rawContactId > 0;
        long miProfileRawContactId;
        Uri miProfileContactUri;
        // The update path deletes the raw contact's data except photo and video, resets sync1,
        // then re-adds every data row against the existing id. All of this runs as one batch.
        if (miProfileRawContactExists) {
            BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), CONTACTS_PACKAGE_NAME);
            MiProfileHelper.deleteRawContactNonPhotoVideoData(batchOperation, rawContactId);
            Account account2 = account;
            updateAccount(batchOperation, new Account(account2.name, account2.type), miprofile.sourceId, updateLocalContact);
            insertName(batchOperation, rawContactId, miprofile);
            insertNumbers(batchOperation, rawContactId, miprofile, updateLocalContact);
            insertOrganizations(batchOperation, rawContactId, miprofile);
            insertEmails(batchOperation, rawContactId, miprofile);
            insertIms(batchOperation, rawContactId, miprofile);
            insertEvents(batchOperation, rawContactId, miprofile);
            insertUrls(batchOperation, rawContactId, miprofile);
            insertAddresses(batchOperation, rawContactId, miprofile);
            insertSips(batchOperation, rawContactId, miprofile);
            batchOperation.execute();
            miProfileRawContactId = rawContactId;
        } else {
            // The insert path must start with insertAccount because every later row, given -1,
            // back-references result 0.
            BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), CONTACTS_PACKAGE_NAME);
            insertAccount(batchOperation, new Account(account.name, account.type), miprofile.sourceId, updateLocalContact);
            insertName(batchOperation, -1, miprofile);
            insertNumbers(batchOperation, -1, miprofile, updateLocalContact);
            insertOrganizations(batchOperation, -1, miprofile);
            insertEmails(batchOperation, -1, miprofile);
            insertIms(batchOperation, -1, miprofile);
            insertEvents(batchOperation, -1, miprofile);
            insertUrls(batchOperation, -1, miprofile);
            insertAddresses(batchOperation, -1, miprofile);
            insertSips(batchOperation, -1, miprofile);
            // The new raw contact id is read from the last path segment of the URI returned by
            // execute, so that segment must be numeric or parseLong throws.
            miProfileRawContactId = Long.parseLong(batchOperation.execute().getLastPathSegment());
        }
        if (miProfileRawContactId == -1) {
            MpLog.e(TAG, "saveMiProfile(): save failded!");
            return null;
        }
        // These follow-up steps all use the resolved raw contact id. They run only after the batch
        // succeeded.
        updateMiProfileRecommendStatus(context, numbers);
        MiProfileDownloader.download(context, miprofile, miProfileRawContactId);
        MiProfileHelper.clearRawContactDirtyFlag(context, miProfileRawContactId, false);
        // Resolves the aggregate contact for the raw contact, whose id is the last path segment of
        // the lookup URI. A null lookup URI ends the save with null.
        Uri lookupUri = ContactsContract.RawContacts.getContactLookupUri(context.getContentResolver(), Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI, String.valueOf(miProfileRawContactId)));
        if (lookupUri != null) {
            Uri uri;
            long miProfileContactId = Long.parseLong(lookupUri.getLastPathSegment());
            MpLog.i(TAG, "saveMiProfile(): " + (miProfileRawContactExists ? "UPDATE" : "SAVE") + " rawContactId = " + miProfileRawContactId + ", miprofileContactId = " + miProfileContactId + ", contactId = " + updateContactId);
            // With an explicit contact id, the profile contact is joined to that contact.
            // Otherwise it is joined to local contacts by its verified numbers. If the join
            // returns null, the plain lookup URI is returned instead.
            if (updateContactId != -1) {
                uri = MiProfileJoiner.joinContacts(context, updateContactId, miProfileContactId);
            } else {
                uri = MiProfileJoiner.joinMiProfileContacts(context, miProfileContactId, numbers);
            }
            if (uri != null) {
                miProfileContactUri = uri;
            } else {
                miProfileContactUri = lookupUri;
            }
            // Marks matching cached requests as accepted now that the profile is stored as a
            // contact.
            onAcceptMiProfile(context, numbers);
            return miProfileContactUri;
        }
        MpLog.w(TAG, "saveMiProfile(): contact not existing, fail!");
        return null;
    }
}
