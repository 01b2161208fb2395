/*
 * Reads and resets the sync state of one account's contacts and groups in the Android contacts
 * provider. Most queries go through the sync-adapter URIs built by ContactDataConverter. Raw
 * contacts become RawProfile objects by walking each entity's data rows and dispatching on
 * mimetype to converter helpers. Groups become UploadResult objects through groupFromValues.
 * clearSyncTag queues its updates into one BatchOperation and flushes it past 100 operations and
 * again after each cursor. needsUpload and updateGroups2 compare local and cloud state to decide
 * what to send or apply. Most account-wide entry points are static synchronized, so they serialize
 * on the class.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import app.media.CloudSyncLog;
import app.media.MiuiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import miui.cloud.provider.ExtraContacts;
import miui.provider.BatchOperation;
import sync.RawProfile;

public abstract class ContactSyncHelper {

    /**
     * Runs two passes, raw contacts and then groups. Each pass selects the account's rows that
     * have a NULL sourceid and no data set, marks them dirty and nulls their sync columns. A null
     * account is logged and returns before any query runs.
     */
    public static synchronized void clearSyncTag(Context context, Account miAccount) {
        if (miAccount == null) {
            CloudSyncLog.logWarn("ContactManager", "cleanSyncTag(): no mi account");
            return;
        }
        CloudSyncLog.logBegin("ContactManager", "clearSyncTag");
        // The same two arguments serve both queries, in the order of the account_name and
        // account_type placeholders.
        String[] selectionArgs = new String[]{miAccount.name, miAccount.type};
        Cursor rawContactsCursor = context.getContentResolver()
                .query(ContactDataConverter.buildSyncAdapterUri(RawContacts.CONTENT_URI),
                        new String[]{"_id"},
                        "sourceid IS NULL AND account_name=? AND account_type=? AND data_set IS NULL ",
                        selectionArgs, null);
        // One batch is shared by both passes and targets the contacts authority. Nothing reaches
        // the provider until execute is called.
        BatchOperation operationBatch = new BatchOperation(context.getContentResolver(),
                "com.android.contacts");
        if (rawContactsCursor != null) {
            try {
                while (rawContactsCursor.moveToNext()) {
                    clearRawContactSyncTag(operationBatch, rawContactsCursor.getLong(0));
                    // This is checked after each contact. Each contact adds two operations, so
                    // starting from an empty batch the first flush comes after the 51st contact,
                    // at 102 operations.
                    if (operationBatch.size() > 100) {
                        operationBatch.execute();
                    }
                }
                // Sends the remainder below the threshold. Without this, up to 100 queued contact
                // updates would wait for the group pass, or would never run if that query returns
                // null.
                if (operationBatch.size() > 0) {
                    operationBatch.execute();
                }
            } finally {
                // The cursor is closed in finally, so it is released even if execute throws
                // mid-loop.
                rawContactsCursor.close();
            }
        }
        // The group pass uses the same selection. Each group adds only one operation, so the flush
        // here first fires at 101.
        Cursor groupsCursor = context.getContentResolver().query(
                ContactDataConverter.buildSyncAdapterUri(Groups.CONTENT_URI), new String[]{"_id"},
                "sourceid IS NULL AND account_name=? AND account_type=? AND data_set IS NULL ",
                selectionArgs, null);
        if (groupsCursor != null) {
            try {
                while (groupsCursor.moveToNext()) {
                    clearGroupSyncTag(operationBatch, groupsCursor.getLong(0));
                    if (operationBatch.size() > 100) {
                        operationBatch.execute();
                    }
                }
                if (operationBatch.size() > 0) {
                    operationBatch.execute();
                }
            } finally {
                groupsCursor.close();
            }
        }
        CloudSyncLog.logEnd("ContactManager", "clearSyncTag");
    }

    /**
     * Queues a single update on the group row addressed by id through the sync-adapter URI. The
     * update nulls sourceid and sync1 to sync4 and sets dirty to 1. The change takes effect only
     * when the caller executes the batch.
     */
    public static void clearGroupSyncTag(BatchOperation operationBatch, long groupId) {
        ContentProviderOperation.Builder groupBuilder = ContentProviderOperation.newUpdate(ContentUris.appendId(
                ContactDataConverter.buildSyncAdapterUri(Groups.CONTENT_URI).buildUpon(), groupId).build());
        groupBuilder.withValue("sourceid", null);
        groupBuilder.withValue("dirty", 1);
        groupBuilder.withValue("sync1", null);
        groupBuilder.withValue("sync2", null);
        groupBuilder.withValue("sync3", null);
        groupBuilder.withValue("sync4", null);
        operationBatch.add(groupBuilder.build());
    }

    /**
     * Queues two operations in order: a reset of the raw contact row itself, then a bulk update of
     * that contact's photo data rows.
     */
    public static void clearRawContactSyncTag(BatchOperation operationBatch, long rawId) {
        CloudSyncLog.logDebugFormat("ContactManager",
                "deleteRawContactSyncTag(): rawContactId is %s", Long.valueOf(rawId));
        ContentProviderOperation.Builder rawContactBuilder = ContentProviderOperation.newUpdate(ContentUris.appendId(
                ContactDataConverter.buildSyncAdapterUri(RawContacts.CONTENT_URI).buildUpon(), rawId)
                .build());
        rawContactBuilder.withValue("sourceid", null);
        rawContactBuilder.withValue("dirty", 1);
        rawContactBuilder.withValue("sync1", null);
        rawContactBuilder.withValue("sync2", null);
        rawContactBuilder.withValue("sync3", null);
        rawContactBuilder.withValue("sync4", null);
        operationBatch.add(rawContactBuilder.build());
        // There is no row id here. The selection on raw_contact_id and the photo mimetype covers
        // every photo row of the contact, and it matches nothing if there is no photo. These
        // data_sync columns are the ones rawContactFromEntity2 reads as the photo tags and
        // thumbnail version, so afterwards the photo carries none of them.
        ContentProviderOperation.Builder photoBuilder = ContentProviderOperation.newUpdate(
                ContactDataConverter.buildSyncAdapterUri(Data.CONTENT_URI));
        photoBuilder.withSelection("raw_contact_id =? AND mimetype =? ", new String[]{
                String.valueOf(rawId), "vnd.android.cursor.item/photo"});
        photoBuilder.withValue("data_sync1", null);
        photoBuilder.withValue("data_sync2", null);
        photoBuilder.withValue("data_sync3", null);
        photoBuilder.withValue("data_sync4", null);
        operationBatch.add(photoBuilder.build());
    }

    /**
     * Converts every raw contact entity matched by the caller's selection into a RawProfile.
     * miAccount is only checked for null here; the selection alone decides which rows match. A
     * null account or a null cursor gives an empty list.
     */
    public static synchronized ArrayList<RawProfile> getDirtyContacts2(Context context, Account miAccount, String selection,
                                                             String[] selectionArgs) {
        if (miAccount == null) {
            CloudSyncLog.logWarn("ContactManager", "getDirtyContacts(): no mi account");
            return new ArrayList(0);
        }
        Uri rawContactUri = ContactDataConverter.buildSyncAdapterUri(RawContactsEntity.CONTENT_URI);
        Cursor c = context.getContentResolver().query(rawContactUri, null, selection, selectionArgs,
                null);
        if (c == null) {
            return new ArrayList(0);
        }
        CloudSyncLog.logBegin("ContactManager", "getDirtyContacts");
        // The iterator merges consecutive rows of one raw contact into a single Entity. Closing it
        // in finally releases the cursor.
        EntityIterator iter = RawContacts.newEntityIterator(c);
        ArrayList<RawProfile> contacts = new ArrayList();
        try {
            while (iter.hasNext()) {
                contacts.add(rawContactFromEntity2(iter.next()));
            }
        } catch (Exception e) {
            CloudSyncLog.logErrorWithThrowable("ContactManager", "getDirtyContacts", e);
        } finally {
            iter.close();
        }
        CloudSyncLog.logEnd("ContactManager", "getDirtyContacts");
        CloudSyncLog.logDebugFormat("ContactManager",
                "getDirtyContacts(): dirty contacts count is %s", Integer.valueOf(contacts.size()));
        return contacts;
    }

    /**
     * Returns dirty groups of the account, leaving out rows that are deleted and have no sourceid.
     * miAccount must be non-null here, because its fields are read without a check.
     */
    public static synchronized ArrayList<UploadResult> getDirtyGroups(Context context, Account miAccount) {
        Uri groupUri = ContactDataConverter.buildSyncAdapterUri(Groups.CONTENT_URI);
        EntityIterator iter = Groups.newEntityIterator(context.getContentResolver()
                .query(groupUri, null,
                        "dirty=1 AND  NOT (deleted=1 AND sourceid IS NULL) AND account_name=? AND account_type=? AND data_set IS NULL ",
                        new String[]{miAccount.name, miAccount.type}, null));
        ArrayList<UploadResult> groups = new ArrayList();
        try {
            while (iter.hasNext()) {
                // Only the group row's own values are used; sub-values are ignored.
                groups.add(groupFromValues(iter.next().getEntityValues()));
            }
        } finally {
            iter.close();
        }
        return groups;
    }

    /**
     * Looks up one group by local id through the plain Groups URI rather than the sync-adapter
     * one. Returns null when no row exists.
     */
    public static UploadResult getGroupById(Context context, long id) {
        Uri uri = ContentUris.appendId(Groups.CONTENT_URI.buildUpon(), id).build();
        EntityIterator iter = Groups.newEntityIterator(
                context.getContentResolver().query(uri, null, null, null, null));
        try {
            if (!iter.hasNext()) {
                return null;
            }
            return groupFromValues(iter.next().getEntityValues());
        } finally {
            iter.close();
        }
    }

    /**
     * Matches on sourceid with no account filter and returns the first group found. Returns null
     * if the cursor is null or empty.
     */
    public static UploadResult getGroupBySourceId(Context context, String sourceId) {
        Cursor c = context.getContentResolver()
                .query(Groups.CONTENT_URI, null, "sourceid=?", new String[]{sourceId}, null);
        if (c == null) {
            return null;
        }
        EntityIterator iter = Groups.newEntityIterator(c);
        try {
            if (!iter.hasNext()) {
                return null;
            }
            return groupFromValues(iter.next().getEntityValues());
        } finally {
            iter.close();
        }
    }

    /**
     * Maps a group row to an UploadResult, with sync1 passed as the account. _id is unboxed to a
     * long, so a row without it throws NullPointerException. version is passed boxed and may be
     * null.
     */
    private static UploadResult groupFromValues(ContentValues values) {
        String tag = values.getAsString("sourceid");
        long id = values.getAsLong("_id");
        String account = values.getAsString("sync1");
        String title = values.getAsString("title");
        return UploadResult.create(tag, account, title, values.getAsBoolean("deleted"),
                values.getAsBoolean("dirty"), values.getAsString("system_id"),
                values.getAsBoolean("group_visible"), id, values.getAsLong("version"));
    }

    /**
     * Returns before querying for ids of zero or below. Otherwise it converts only the first
     * entity found.
     */
    public static RawProfile getRawContactById(Context context, long id) {
        if (id <= 0) {
            return null;
        }
        Cursor c = context.getContentResolver().query(RawContactsEntity.CONTENT_URI, null, "_id=?",
                new String[]{Long.toString(id)}, null);
        if (c == null) {
            return null;
        }
        EntityIterator iter = RawContacts.newEntityIterator(c);
        try {
            if (!iter.hasNext()) {
                return null;
            }
            return rawContactFromEntity2(iter.next());
        } finally {
            iter.close();
        }
    }

    /**
     * Returns null for a null or empty sourceId without querying. Like the group lookup, it has no
     * account filter.
     */
    public static RawProfile getRawContactBySourceId(Context context, String sourceId) {
        if (TextUtils.isEmpty(sourceId)) {
            return null;
        }
        Cursor c = context.getContentResolver()
                .query(RawContactsEntity.CONTENT_URI, null, "sourceid=?", new String[]{sourceId},
                        null);
        if (c == null) {
            return null;
        }
        EntityIterator iter = RawContacts.newEntityIterator(c);
        try {
            if (!iter.hasNext()) {
                return null;
            }
            return rawContactFromEntity2(iter.next());
        } finally {
            iter.close();
        }
    }

    /**
     * Collects the _id of each of the account's photo rows whose data14 is set. There is one entry
     * per matching row, so a contact with two such rows appears twice. A null account or a null
     * cursor gives an empty list.
     */
    public static synchronized ArrayList<Long> getRawContactIdsWithPhoto(Context context, Account miAccount) {
        if (miAccount == null) {
            CloudSyncLog.logWarn("ContactManager", "getRawContactsIdHasDisplayPhoto(): no mi account");
            return new ArrayList(0);
        }
        Uri rawContactUri = ContactDataConverter.buildSyncAdapterUri(RawContactsEntity.CONTENT_URI);
        Cursor c = context.getContentResolver().query(rawContactUri, new String[]{"_id"},
                "mimetype=? AND data14 IS NOT NULL AND account_name=? AND account_type=? AND data_set IS NULL",
                new String[]{"vnd.android.cursor.item/photo", miAccount.name, miAccount.type}, null);
        if (c == null) {
            return new ArrayList(0);
        }
        ArrayList<Long> result = new ArrayList();
        try {
            while (c.moveToNext()) {
                result.add(Long.valueOf(c.getLong(0)));
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Reads the column as a string, so non-text values are converted by ContentValues first.
     */
    private static TextValue fieldFromValues(ContentValues values, String key) {
        return fieldFromValue(values, values.getAsString(key));
    }

    /**
     * Returns null for a null or empty value. For example, a note row with data1 "" yields no
     * note. Otherwise the value is paired with the data row's _id.
     */
    private static TextValue fieldFromValue(ContentValues values, String value) {
        return TextUtils.isEmpty(value) ? null : new TextValue(values.getAsLong("_id").longValue(),
                value);
    }

    /**
     * Cases, checked in order: with no local profile the result is false; with no cloud copy, a
     * live local profile gives true and a deleted one gives false; a dirty cloud copy gives false;
     * anything else gives true.
     */
    public static boolean needsUpload(RawProfile local, RawProfile cloud) {
        if (local == null) {
            return false;
        }
        if (cloud == null && !local.isDeleted()) {
            return true;
        }
        if (cloud == null || cloud.isDirty()) {
            return false;
        }
        return true;
    }

    /**
     * Reports sync state through an update on the sync_contacts_state path of the contacts
     * authority. State and info travel as query parameters, and the ContentValues are empty. info
     * is added only when non-empty.
     */
    public static void notifyContactSyncState2(Context context, String state, String info) {
        CloudSyncLog.logDebug("ContactManager",
                "notifyContactSyncState(): state=" + state + ", info=" + info);
        Uri.Builder builder = ContactDataConverter
                .buildSyncAdapterUri(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "sync_contacts_state"))
                .buildUpon();
        builder.appendQueryParameter("sync_contacts_state", state);
        if (!TextUtils.isEmpty(info)) {
            builder.appendQueryParameter("sync_contacts_info", info);
        }
        Uri uri = builder.build();
        // Failures are printed and swallowed, so the caller never learns whether the state was
        // delivered.
        try {
            context.getContentResolver().update(uri, new ContentValues(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the raw contact columns first, then dispatches each data row by mimetype. Kinds with
     * many rows append to lists or a map. Single-valued kinds such as name, note, nickname and
     * gender keep the last row seen. Unknown mimetypes are logged and skipped.
     */
    public static RawProfile rawContactFromEntity2(Entity entity) {
        ContentValues rawContactValues = entity.getEntityValues();
        ArrayList photos = new ArrayList();
        ArrayList xiaomiIds = new ArrayList();
        ArrayList phones = new ArrayList();
        ArrayList emails = new ArrayList();
        ArrayList organizations = new ArrayList();
        ArrayList postalAddresses = new ArrayList();
        ArrayList websites = new ArrayList();
        ArrayList imAccounts = new ArrayList();
        ArrayList events = new ArrayList();
        HashMap simCardBindingMap = new HashMap();
        ArrayList sipPhones = new ArrayList();
        ArrayList relations = new ArrayList();
        ArrayList groupMemberships = new ArrayList();
        ArrayList schools = new ArrayList();
        Long rawContactId = rawContactValues.getAsLong("_id");
        String tag = rawContactValues.getAsString("sourceid");
        String account = rawContactValues.getAsString("sync1");
        // version is unboxed, so a null version column throws NullPointerException.
        long version = rawContactValues.getAsLong("version").longValue();
        // Compares the string form against "1". Any other value, null included, means not deleted;
        // dirty is handled the same way.
        boolean isDeleted = TextUtils.equals(rawContactValues.getAsString("deleted"), "1");
        boolean isDirty = TextUtils.equals(rawContactValues.getAsString("dirty"), "1");
        // starred is unboxed, so a null value throws NullPointerException.
        boolean isStarred = rawContactValues.getAsBoolean("starred").booleanValue();
        String customRingtone = rawContactValues.getAsString("custom_ringtone");
        TextValue note = null;
        TextValue nickName = null;
        TextValue gender = null;
        TextValue bloodType = null;
        TextValue constellation = null;
        TextValue zodiac = null;
        TextValue emotion = null;
        TextValue interest = null;
        TextValue hobby = null;
        TextValue degree = null;
        TextValue characteristic = null;
        TextValue lunarBirthday = null;
        PersonName structuredName = null;
        for (Entity.NamedContentValues subValue : entity.getSubValues()) {
            ContentValues values = subValue.values;
            String mimeType = values.getAsString("mimetype");
            long id;
            if (TextUtils.equals(mimeType, "vnd.android.cursor.item/phone_v2")) {
                ContactDataConverter.addPhone(phones, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/email_v2")) {
                ContactDataConverter.addEmail(emails, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/name")) {
                structuredName = ContactDataConverter.readNameRecord(values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/organization")) {
                ContactDataConverter.addOrganization(organizations, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/postal-address_v2")) {
                ContactDataConverter.addPostalAddress(postalAddresses, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/website")) {
                ContactDataConverter.addWebsite(websites, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/im")) {
                ContactDataConverter.addImAccount(imAccounts, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/contact_event")) {
                ContactDataConverter.addEvent(events, values);
            } else if (TextUtils.equals(mimeType, "vnd.com.miui.cursor.item/bindSimCard")) {
                // SIM bindings go into a map rather than a list, and the mimetype is passed to the
                // helper along with the row.
                ContactDataConverter.collectSimCardBinding(simCardBindingMap, mimeType, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/sip_address")) {
                ContactDataConverter.addSipAddress(sipPhones, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/relation")) {
                ContactDataConverter.addRelation(relations, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/group_membership")) {
                ContactDataConverter.addGroupMembership(groupMemberships, values);
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/note")) {
                note = fieldFromValues(values, "data1");
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/nickname")) {
                nickName = fieldFromValues(values, "data1");
            } else if (TextUtils.equals(mimeType, "vnd.android.cursor.item/photo")) {
                String tagPrimary = values.getAsString("data_sync3");
                String versionPrimary = values.getAsString("data14");
                String tagThumbnail = values.getAsString("data_sync4");
                // With data_sync3 set, data_sync4 empty and isMiui() true, the primary photo is
                // queued even if data14 is empty. For example, tags "a" and null with no data14
                // still add a ChunkCache.
                boolean tagChanged = !TextUtils.isEmpty(tagPrimary) && TextUtils.isEmpty(
                        tagThumbnail) && MiuiUtils.isMiui();
                id = values.getAsLong("_id");
                if (!TextUtils.isEmpty(versionPrimary) || tagChanged) {
                    photos.add(new ChunkCache(id, rawContactId, "photo", tagPrimary,
                            tagThumbnail));
                }
                // The thumbnail is handled separately from the primary photo. A row with data15
                // bytes adds a second Photo entry using data_sync1 and data_sync2, so one photo
                // row can produce two entries.
                String versionThumbnail = values.getAsString("data_sync1");
                byte[] thumbnail = values.getAsByteArray("data15");
                if (thumbnail != null) {
                    photos.add(new Photo(id, "thumbnail", versionThumbnail, thumbnail,
                            values.getAsString("data_sync2")));
                }
            } else if (TextUtils.equals(mimeType, ExtraContacts.Gender.get_CONTENT_ITEM_TYPE())) {
                // Enumerated kinds are turned into names by the converter before wrapping. If the
                // converter returns null or an empty name, the field stays unset.
                gender = fieldFromValue(values, ContactDataConverter.toGenderName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.BloodType.get_CONTENT_ITEM_TYPE())) {
                bloodType = fieldFromValue(values, ContactDataConverter.toBloodTypeName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.Constellation.get_CONTENT_ITEM_TYPE())) {
                constellation = fieldFromValue(values, ContactDataConverter.toConstellationName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.AnimalSign.get_CONTENT_ITEM_TYPE())) {
                zodiac = fieldFromValue(values, ContactDataConverter.toAnimalSignName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.EmotionStatus.get_CONTENT_ITEM_TYPE())) {
                emotion = fieldFromValue(values, ContactDataConverter.toEmotionStatusName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.Interest.get_CONTENT_ITEM_TYPE())) {
                interest = fieldFromValue(values, ContactDataConverter.toInterestName(values));
            } else if (TextUtils.equals(mimeType, ExtraContacts.Hobby.get_CONTENT_ITEM_TYPE())) {
                hobby = fieldFromValues(values, ExtraContacts.Hobby.get_VALUE());
            } else if (TextUtils.equals(mimeType, "vnd.com.miui.cursor.item/degree")) {
                degree = fieldFromValues(values, "data1");
            } else if (TextUtils.equals(mimeType, ExtraContacts.Schools.get_CONTENT_ITEM_TYPE())) {
                ContactDataConverter.addSchool(schools, values);
            } else if (TextUtils.equals(mimeType, ExtraContacts.Characteristic.get_CONTENT_ITEM_TYPE())) {
                characteristic = fieldFromValues(values, ExtraContacts.Characteristic.get_VALUE());
            } else if (TextUtils.equals(mimeType, ExtraContacts.XiaomiId.get_CONTENT_ITEM_TYPE())) {
                ContactDataConverter.addExternalId(xiaomiIds, values);
            } else if (TextUtils.equals(mimeType, ExtraContacts.LunarBirthday.get_CONTENT_ITEM_TYPE())) {
                lunarBirthday = fieldFromValues(values, ExtraContacts.LunarBirthday.get_VALUE());
            } else {
                CloudSyncLog.logWarnFormat("ContactManager",
                        "rawContactFromEntity(): unknown mimeType %s", mimeType);
            }
        }
        // The formatted name comes from the structured name, or null when the contact has no name
        // row.
        return RawProfile.create(tag, rawContactId.longValue(), account, version, photos,
                structuredName != null ? structuredName.getFormatted() : null, structuredName,
                isDeleted, isDirty, isStarred, xiaomiIds, phones, emails, organizations,
                postalAddresses, websites, imAccounts, events, sipPhones, relations, note, nickName,
                groupMemberships, gender, customRingtone, bloodType, constellation, zodiac, emotion,
                interest, hobby, degree, schools, characteristic, lunarBirthday, simCardBindingMap);
    }

    /**
     * Applies cloud group results locally and returns the tags it handled. Null or empty input
     * gives an empty set. Deleted groups are removed by their first key. Others are updated only
     * when a local group exists with a matching second key.
     */
    public static synchronized Set<String> updateGroups2(Context context, ArrayList<UploadResult> groups) {
        Set<String> handledTags;
        if (groups == null || groups.isEmpty()) {
            CloudSyncLog.logWarn("ContactManager", "updateGroups(): no groups!");
            handledTags = new HashSet(0);
        } else {
            CloudSyncLog.logBegin("ContactManager", "updateGroups");
            handledTags = new HashSet();
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                UploadResult group = (UploadResult) it.next();
                long cloudId = group.getCkeyFirst();
                // Groups with a first key of zero or below are skipped silently and add no tag.
                if (cloudId > 0) {
                    if (group.isDeleted()) {
                        GroupOperations.deleteGroup2(context.getContentResolver(), cloudId);
                        handledTags.add(group.getTag());
                        CloudSyncLog.logInfoFormat("ContactManager",
                                "updateGroups(): delete group with groupId=%s and groupTitle=%s",
                                Long.valueOf(cloudId), group.getTitle());
                    } else {
                        UploadResult localGroup = getGroupById(context, cloudId);
                        if (localGroup == null) {
                            CloudSyncLog.logWarnFormat("ContactManager",
                                    "updateGroups(): continue without local group, groupId=%s",
                                    new Object[]{Long.valueOf(cloudId)});
                        } else {
                            boolean isPhoneOnly;
                            // isPhoneOnly is true when the local group's getId() is null. It is
                            // passed on to updateGroup2 together with a constant true.
                            if (localGroup.getId() == null) {
                                isPhoneOnly = true;
                            } else {
                                isPhoneOnly = false;
                            }
                            // A mismatch of the second key leaves the group untouched and keeps
                            // its tag out of the result.
                            if (localGroup.getCkeySecond() == group.getCkeySecond()) {
                                GroupOperations.updateGroup2(context.getContentResolver(),
                                        cloudId, group, isPhoneOnly, true);
                                handledTags.add(group.getTag());
                            }
                        }
                    }
                }
            }
            CloudSyncLog.logEnd("ContactManager", "updateGroups");
        }
        return handledTags;
    }
}
