/*
 * Builds the list of content provider operations that bring the contacts provider's rows for one
 * raw contact, or for the device owner's profile, in line with a new RawProfile. Each public entry
 * point creates an instance, which is itself the list, and runs the update methods; these append
 * inserts and raw-contact updates and queue replaced data rows in deletedIds. addAllUpdates turns
 * the queued ids into deletes at the end, and the entry point then copies the whole list, in
 * order, into the shared BatchOperation. When the raw contact does not exist yet, operations find
 * its id through a back reference to the batch position stored in operationIndex. isProfile
 * switches every URI between the ordinary tables and the profile tables.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.media.CloudSyncLog;
import miui.cloud.provider.ExtraContacts.AnimalSign;
import miui.cloud.provider.ExtraContacts.BloodType;
import miui.cloud.provider.ExtraContacts.Characteristic;
import miui.cloud.provider.ExtraContacts.Constellation;
import miui.cloud.provider.ExtraContacts.EmotionStatus;
import miui.cloud.provider.ExtraContacts.Gender;
import miui.cloud.provider.ExtraContacts.Hobby;
import miui.cloud.provider.ExtraContacts.Interest;
import miui.cloud.provider.ExtraContacts.LunarBirthday;
import miui.cloud.provider.ExtraContacts.Schools;
import miui.cloud.provider.ExtraContacts.XiaomiId;
import miui.provider.BatchOperation;
import sync.RawProfile;

/**
 * Each instance is a scratch list for a single contact. Its operations only take effect once an
 * entry point appends them to the batch, so list position n ends up at batch position
 * operationIndex + n.
 */
public class ContactOperations extends ArrayList<ContentProviderOperation> {
    // Data table of the user's own profile contact
    private static final Uri PROFILE_DATA_URI = Uri.withAppendedPath(Profile.CONTENT_URI, RawContacts.Data.CONTENT_DIRECTORY);
    /**
     * Batch size when this instance was created, which is the batch position of this list's first
     * operation. insertNew makes that first operation the raw contact insert. For example, if the
     * batch already holds 12 operations, the insert lands at 12 and every back reference points at
     * result 12.
     */
    private int operationIndex;
    /**
     * Stored state of the contact, or null when the contact is new. The diff helpers remove
     * matched entries from its lists, so it is changed as a side effect.
     */
    private RawProfile oldContact;
    /**
     * Target state. Every update method except updateSimCards reads it without a null check, so
     * the entry points that run updates reject a null profile first.
     */
    private RawProfile newContact;
    /**
     * Row ids in the data table that were replaced or removed. They are filled by the diff helpers
     * and by the single-value updates, and consumed at the end of addAllUpdates.
     */
    private List deletedIds;
    /**
     * Local raw contact id taken from oldContact. A value of 0 tells the builders to resolve the
     * id through a back reference instead.
     */
    private long rawContactId;
    private boolean isProfile;
    private ContentResolver resolver;

    /**
     * Thin wrapper over ContentProviderOperation.Builder. The value setters return this so they
     * can be chained, but the selection setters return nothing.
     */
    private static class OperationBuilder {
        ContentProviderOperation.Builder builder;

        public OperationBuilder(ContentProviderOperation.Builder builder) {
            this.builder = builder;
        }

        ContentProviderOperation build2() {
            return this.builder.build();
        }

        public void withSelection(String selection, String[] selectionArgs) {
            this.builder.withSelection(selection, selectionArgs);
        }

        /**
         * Replaces selection argument selectionArgIndex with the id produced by batch operation
         * previousResult when the batch is applied. It is used to fill the "_id=?" placeholder for
         * a raw contact inserted in the same batch.
         */
        public void withBackReference(int selectionArgIndex, int previousResult) {
            this.builder.withSelectionBackReference(selectionArgIndex, previousResult);
        }

        OperationBuilder withValue(String key, Object value) {
            this.builder.withValue(key, value);
            return this;
        }

        /**
         * Sets column key to the id produced by batch operation previousResult, such as the id of
         * a raw contact inserted earlier in the batch.
         */
        OperationBuilder withValueBackReference(String key, int previousResult) {
            this.builder.withValueBackReference(key, previousResult);
            return this;
        }
    }

    /**
     * Used only for deletes: with no profiles, rawContactId stays 0 and no diff runs.
     */
    private ContactOperations(int operationIndex, ContentResolver resolver, boolean isProfile) {
        this(operationIndex, null, null, resolver, isProfile);
    }

    /**
     * When marked is true, appends a raw contact update that sets sync2 to "1". Both callers run
     * it after addAllUpdates, so it follows the queued deletes.
     */
    private void markSynced(boolean marked) {
        if (marked) {
            OperationBuilder builder = newUpdateBuilder(this.rawContactId);
            builder.withValue("sync2", "1");
            add(builder.build2());
        }
    }

    /**
     * Diffs the entries of the "bindSimCard" extra, treating a null map or a missing key as no
     * entries. Only new entries become inserts, with the value in data1; entries that are no
     * longer present are queued in deletedIds by diffItems.
     */
    private void applySimCards(HashMap oldExtras, HashMap newExtras) {
        List thisValues = null;
        if (!(oldExtras == null || oldExtras.get("bindSimCard") == null)) {
            thisValues = ((RawProfile.ExtraData) oldExtras.get("bindSimCard")).entries;
        }
        List thatValues = null;
        if (!(newExtras == null || newExtras.get("bindSimCard") == null)) {
            thatValues = ((RawProfile.ExtraData) newExtras.get("bindSimCard")).entries;
        }
        // diffItems removes matched entries from thisValues, which is the list held by the old
        // contact's extras.
        List<UploadFile> toInsert = diffItems(thisValues, thatValues);
        if (toInsert != null) {
            for (UploadFile value : toInsert) {
                add(buildTypedDataBuilder(this.rawContactId, "vnd.com.miui.cursor.item/bindSimCard", "data1", value.value).build2());
            }
        }
    }

    /**
     * Emails go through diffPrimaryValues, so each inserted row also carries its is_primary flag.
     * The type id is written to data2.
     */
    private void updateEmails() {
        List<ContactPoint> toInsert = diffPrimaryValues(this.oldContact == null ? null : this.oldContact.getEmails(), this.newContact.getEmails());
        if (toInsert != null) {
            for (ContactPoint emailData : toInsert) {
                add(buildPrimaryValue(this.rawContactId, "vnd.android.cursor.item/email_v2", "data1", "data2", emailData).build2());
            }
        }
    }

    /**
     * Group membership rows store the local group id in data1, so every inserted value is first
     * resolved to a row in the groups table.
     */
    private void updateGroups(Account account) {
        List<TextValue> toInsert = diffIdValues(this.oldContact == null ? null : this.oldContact.getGroups(), this.newContact.getGroups());
        if (toInsert != null) {
            for (TextValue groupValue : toInsert) {
                // A nonzero row id on the value is used directly as the group id. Otherwise the
                // value is treated as the group's source id.
                long groupId = groupValue.getRowId();
                if (groupId == 0) {
                    // These group calls take the resolver and return an id immediately, before the
                    // batch runs. This means a temporary group can be created for the account even
                    // if the batch later fails.
                    groupId = ContactDataConverter.getGroupIdBySourceId(this.resolver, groupValue.getValue());
                    if (groupId == 0) {
                        CloudSyncLog.logDebugFormat("ContactOperations", "addGroup(): group with sourceId %s not exist, create temp group", groupValue.getValue());
                        groupId = GroupOperations.insertTempGroup2(this.resolver, groupValue.getValue(), account);
                    }
                }
                add(buildTypedDataBuilder(this.rawContactId, "vnd.android.cursor.item/group_membership", "data1", String.valueOf(groupId)).build2());
            }
        }
    }

    /**
     * For IM rows the type key is data5, the protocol column. buildLabeledValue handles unknown
     * protocols separately.
     */
    private void updateIms() {
        List<UploadFile> toInsert = diffItems(this.oldContact == null ? null : this.oldContact.getIms(), this.newContact.getIms());
        if (toInsert != null) {
            for (UploadFile imData : toInsert) {
                add(buildLabeledValue(this.rawContactId, "vnd.android.cursor.item/im", "data1", "data5", imData).build2());
            }
        }
    }

    /**
     * Pairs each new organization with an equal old one. A new organization without a match is
     * inserted with company in data1 and title in data4. Each matched old entry is removed from
     * oldOrgs, and whatever is left over is queued for deletion. For example, old [A, B] and new
     * [B, C] give one insert for C and a delete for A's id. An empty or null new list deletes
     * every old organization.
     */
    private void updateOrganizations() {
        List<Organization> newOrgs = this.newContact.getOrganizations();
        List<Organization> oldOrgs = this.oldContact == null ? null : this.oldContact.getOrganizations();
        if (newOrgs != null && newOrgs.size() != 0) {
            for (Organization newOrg : newOrgs) {
                Organization match = null;
                if (oldOrgs != null) {
                    for (Organization oldOrg : oldOrgs) {
                        if (oldOrg.equals(newOrg)) {
                            match = oldOrg;
                            break;
                        }
                    }
                }
                if (match == null) {
                    OperationBuilder builder = newDataBuilder(this.rawContactId);
                    builder.withValue("mimetype", "vnd.android.cursor.item/organization");
                    builder.withValue("data1", newOrg.getCompany());
                    builder.withValue("data4", newOrg.getTitle());
                    add(builder.build2());
                } else {
                    // Removing the match stops it from pairing with a second, equal new entry and
                    // from being deleted below. This modifies the old contact's own list.
                    oldOrgs.remove(match);
                }
            }
        }
        if (oldOrgs != null && oldOrgs.size() > 0) {
            for (Organization org : oldOrgs) {
                this.deletedIds.add(Long.valueOf(org.getId()));
            }
        }
    }

    /**
     * Uses the same matching scheme as organizations, with Address.equals deciding what counts as
     * unchanged.
     */
    private void updatePostalAddresses() {
        List<Address> newAddrs = this.newContact.getAddresses();
        List<Address> oldAddrs = this.oldContact == null ? null : this.oldContact.getAddresses();
        if (newAddrs != null && newAddrs.size() != 0) {
            for (Address newAddr : newAddrs) {
                Address match = null;
                if (oldAddrs != null) {
                    for (Address oldAddr : oldAddrs) {
                        if (newAddr.equals(oldAddr)) {
                            match = oldAddr;
                            break;
                        }
                    }
                }
                if (match == null) {
                    // parseDataTypeId maps the type label to a provider type id. A result of 0
                    // means custom, so the label text is kept in data3 and data2 is set to 0. For
                    // example, a label with no known id is stored as data2 = 0 plus data3 holding
                    // the label.
                    int type = ContactDataConverter.parseDataTypeId("vnd.android.cursor.item/postal-address_v2", newAddr.getType());
                    OperationBuilder builder = newDataBuilder(this.rawContactId);
                    builder.withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");
                    if (type == 0) {
                        builder.withValue("data3", newAddr.getType());
                        builder.withValue("data2", Integer.valueOf(0));
                    } else {
                        builder.withValue("data2", Integer.valueOf(type));
                    }
                    builder.withValue("data7", newAddr.getLocality());
                    builder.withValue("data4", newAddr.getStreetAddress());
                    builder.withValue("data10", newAddr.getCountry());
                    builder.withValue("data9", newAddr.getPostalCode());
                    builder.withValue("data8", newAddr.getRegion());
                    builder.withValue("data1", newAddr.getFormatted());
                    add(builder.build2());
                } else {
                    oldAddrs.remove(match);
                }
            }
        }
        if (oldAddrs != null && oldAddrs.size() > 0) {
            for (Address oldAddress : oldAddrs) {
                this.deletedIds.add(Long.valueOf(oldAddress.getId()));
            }
        }
    }

    /**
     * Reconciles the photo row using the "photo" (full image) and "thumbnail" entries of each
     * list. If both lists are null, nothing happens. If only the new list is null, the first old
     * row is deleted. If only the old list is null, a new row is inserted. If both exist, the
     * first old row is updated in place.
     */
    private void updatePhoto() {
        ArrayList<Photo> newPhotos = this.newContact.getPhotos();
        ArrayList<Photo> oldPhotos = this.oldContact == null ? null : this.oldContact.getPhotos();
        if (newPhotos == null && oldPhotos == null) {
            return;
        }
        String newValue;
        String newValue2;
        String oldValue;
        String oldValue2;
        if (newPhotos == null || oldPhotos == null) {
            if (newPhotos == null) {
                this.deletedIds.add(Long.valueOf(((Photo) oldPhotos.get(0)).getId()));
                return;
            }
            // buildPhotoBuilder takes the thumbnail first and the full image second.
            add(buildPhotoBuilder(findDataValue(newPhotos, "thumbnail"), findDataValue(newPhotos, "photo")).build2());
            return;
        }
        newValue = findDataValue(newPhotos, "photo");
        newValue2 = findDataValue(newPhotos, "thumbnail");
        oldValue = findDataValue(oldPhotos, "photo");
        oldValue2 = findDataValue(oldPhotos, "thumbnail");
        // An empty new full-image value clears data_sync3 and data_sync4 on the old row.
        // buildPhotoUpdate skips empty values, so it cannot clear them itself.
        if (TextUtils.isEmpty(newValue)) {
            add(clearSyncFields(((Photo) oldPhotos.get(0)).getId()).build2());
        }
        // An update is added if either value differs. For example, old photo "a" with thumb "t"
        // and new photo "a" with thumb "t2" give one update that writes "t2" to data_sync1 and "a"
        // to data_sync3.
        if (!TextUtils.equals(newValue, oldValue) || !TextUtils.equals(newValue2, oldValue2)) {
            add(buildPhotoUpdate(((Photo) oldPhotos.get(0)).getId(), newValue, newValue2).build2());
        }
    }

    /**
     * Phone numbers go through diffPrimaryValues, with the type id in data2 and is_primary set
     * from each ContactPoint.
     */
    private void updatePhones() {
        List<ContactPoint> toInsert = diffPrimaryValues(this.oldContact == null ? null : this.oldContact.getPhoneNumbers(), this.newContact.getPhoneNumbers());
        if (toInsert != null) {
            for (ContactPoint phoneData : toInsert) {
                add(buildPrimaryValue(this.rawContactId, "vnd.android.cursor.item/phone_v2", "data1", "data2", phoneData).build2());
            }
        }
    }

    /**
     * A note holds a single value. diffIdValue returns the note to insert, or null when it is
     * unchanged or removed, and queues the old row for deletion when needed.
     */
    private void updateNote() {
        TextValue newNote = this.newContact.getNote();
        TextValue note = diffIdValue(this.oldContact == null ? null : this.oldContact.getNote(), newNote);
        if (note != null) {
            add(buildTypedDataBuilder(this.rawContactId, "vnd.android.cursor.item/note", "data1", note.getValue()).build2());
        }
    }

    /**
     * For relations the type id goes into data2, or 0 plus a custom label when the type is
     * unknown.
     */
    private void updateRelations() {
        List<UploadFile> toInsert = diffItems(this.oldContact == null ? null : this.oldContact.getRelations(), this.newContact.getRelations());
        if (toInsert != null) {
            for (UploadFile relationData : toInsert) {
                add(buildLabeledValue(this.rawContactId, "vnd.android.cursor.item/relation", "data1", "data2", relationData).build2());
            }
        }
    }

    /**
     * The mimetype and the value and type columns all come from the imported schools definitions
     * rather than literals.
     */
    private void updateSchools() {
        List<UploadFile> toInsert = diffItems(this.oldContact == null ? null : this.oldContact.getSchools(), this.newContact.getSchools());
        if (toInsert != null) {
            for (UploadFile value : toInsert) {
                add(buildLabeledValue(this.rawContactId, Schools.get_CONTENT_ITEM_TYPE(), Schools.get_VALUE(), Schools.get_TYPE(), value).build2());
            }
        }
    }

    /**
     * SIP addresses are diffed as id values and inserted as plain text in data1 without a type.
     */
    private void updateSipAddresses() {
        List<TextValue> toInsert = diffIdValues(this.oldContact == null ? null : this.oldContact.getSipPhones(), this.newContact.getSipPhones());
        if (toInsert != null) {
            for (TextValue value : toInsert) {
                add(buildTypedDataBuilder(this.rawContactId, "vnd.android.cursor.item/sip_address", "data1", value.getValue()).build2());
            }
        }
    }

    private void updateWebsites() {
        List<UploadFile> toInsert = diffItems(this.oldContact == null ? null : this.oldContact.getUrls(), this.newContact.getUrls());
        if (toInsert != null) {
            for (UploadFile urlData : toInsert) {
                add(buildLabeledValue(this.rawContactId, "vnd.android.cursor.item/website", "data1", "data2", urlData).build2());
            }
        }
    }

    private void updateXiaomiIds() {
        List<TextValue> toInsert = diffIdValues(this.oldContact == null ? null : this.oldContact.getXiaomiIds(), this.newContact.getXiaomiIds());
        if (toInsert != null) {
            for (TextValue value : toInsert) {
                add(buildTypedDataBuilder(this.rawContactId, XiaomiId.get_CONTENT_ITEM_TYPE(), XiaomiId.get_VALUE(), value.getValue()).build2());
            }
        }
    }

    /**
     * oldValue holds the result of diffIdValue, which is the new value to write, or null.
     */
    private void updateLunarBirthday() {
        TextValue newValue = this.newContact.getLunar();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getLunar(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, LunarBirthday.get_CONTENT_ITEM_TYPE(), LunarBirthday.get_VALUE(), oldValue.getValue()).build2());
        }
    }

    /**
     * Stores the numeric id from parseDataTypeId as a string rather than the label text. As above,
     * oldValue holds the value to insert.
     */
    private void updateAnimalSigns() {
        TextValue newValue = this.newContact.getAnimalSign();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getAnimalSign(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, AnimalSign.get_CONTENT_ITEM_TYPE(), AnimalSign.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(AnimalSign.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    private void updateEvents() {
        List<UploadFile> toInsert = diffItems(this.oldContact == null ? null : this.oldContact.getEvents(), this.newContact.getEvents());
        if (toInsert != null) {
            for (UploadFile value : toInsert) {
                add(buildLabeledValue(this.rawContactId, "vnd.android.cursor.item/contact_event", "data1", "data2", value).build2());
            }
        }
    }

    private void updateNickname() {
        TextValue newValue = this.newContact.getNickName();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getNickName(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, "vnd.android.cursor.item/nickname", "data1", oldValue.getValue()).build2());
        }
    }

    /**
     * Like the animal sign, the blood type is written as its parsed type id in string form.
     */
    private void updateBloodType() {
        TextValue newValue = this.newContact.getBloodType();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getBloodType(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, BloodType.get_CONTENT_ITEM_TYPE(), BloodType.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(BloodType.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    /**
     * Gender is written as its parsed type id in string form.
     */
    private void updateGender() {
        TextValue newValue = this.newContact.getGender();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getGender(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, Gender.get_CONTENT_ITEM_TYPE(), Gender.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(Gender.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    /**
     * Interest is written as its parsed type id in string form.
     */
    private void updateInterest() {
        TextValue newValue = this.newContact.getInterest();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getInterest(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, Interest.get_CONTENT_ITEM_TYPE(), Interest.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(Interest.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    /**
     * Unlike interest, the hobby is written as its text, with no type-id conversion.
     */
    private void updateHobby() {
        TextValue newValue = this.newContact.getHobby();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getHobby(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, Hobby.get_CONTENT_ITEM_TYPE(), Hobby.get_VALUE(), oldValue.getValue()).build2());
        }
    }

    /**
     * The degree is a single text value stored in data1 under its own mimetype.
     */
    private void updateDegree() {
        TextValue newValue = this.newContact.getDegree();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getDegree(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, "vnd.com.miui.cursor.item/degree", "data1", oldValue.getValue()).build2());
        }
    }

    /**
     * The emotion status is written as its parsed type id in string form.
     */
    private void updateEmotionStatus() {
        TextValue newValue = this.newContact.getEmotionStatus();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getEmotionStatus(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, EmotionStatus.get_CONTENT_ITEM_TYPE(), EmotionStatus.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(EmotionStatus.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    /**
     * The characteristic is written as its text, with no type-id conversion.
     */
    private void updateCharacteristics() {
        TextValue newValue = this.newContact.getCharacteristic();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getCharacteristic(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, Characteristic.get_CONTENT_ITEM_TYPE(), Characteristic.get_VALUE(), oldValue.getValue()).build2());
        }
    }

    /**
     * Path for a contact that already exists. No raw contact is inserted here, so every builder
     * relies on rawContactId taken from the old contact.
     */
    private void applyUpdates(boolean hasGroupModified, boolean isSync, Account account, boolean isNewContact) {
        addAllUpdates(hasGroupModified, isSync, account);
        markSynced(isNewContact);
    }

    /**
     * Runs every field update, which appends inserts and raw-contact updates and fills deletedIds,
     * and then appends one delete per queued id. hasGroupModified decides whether sourceid is
     * rewritten, and isSync decides whether dirty is cleared.
     */
    private void addAllUpdates(boolean hasGroupModified, boolean isSync, Account account) {
        updateAnimalSigns();
        updateBloodType();
        updateCharacteristics();
        updateConstellation();
        updateDegree();
        updateEmails();
        updateEmotionStatus();
        updateEvents();
        updateSimCards();
        updateGender();
        updateGroups(account);
        updateHobby();
        updateIms();
        updateInterest();
        updateName();
        updateNickname();
        updateNote();
        updateOrganizations();
        updatePhones();
        updatePhoto();
        updatePostalAddresses();
        updateRelations();
        updateSchools();
        updateSipAddresses();
        updateWebsites();
        updateXiaomiIds();
        updateLunarBirthday();
        updateRingtone();
        updateSync1();
        if (hasGroupModified) {
            updateSourceId();
        }
        if (isSync) {
            updateDirty(false);
        }
        // starred is written every time, even when its value has not changed.
        updateStarred();
        // Data rows that disappeared or changed are removed after the inserts
        if (this.deletedIds != null && this.deletedIds.size() != 0) {
            // Each queued id becomes a delete on the data table, using the profile or regular
            // table according to isProfile.
            for (Long id : (List<Long>) this.deletedIds) {
                deleteData(id.longValue());
            }
        }
    }

    /**
     * Writing dirty through the sync-adapter URI lets the sync code clear the flag after applying
     * server data.
     */
    private void updateDirty(boolean isDirty) {
        OperationBuilder builder = newUpdateBuilder(this.rawContactId);
        builder.withValue("dirty", Boolean.valueOf(isDirty));
        add(builder.build2());
    }

    /**
     * The new profile's id becomes the raw contact's sourceid, which links the local row to its
     * server record.
     */
    private void updateSourceId() {
        String sourceId = this.newContact.getId();
        OperationBuilder builder = newUpdateBuilder(this.rawContactId);
        builder.withValue("sourceid", sourceId);
        add(builder.build2());
    }

    private void updateStarred() {
        int newValue = this.newContact.isStarred() ? 1 : 0;
        OperationBuilder builder = newUpdateBuilder(this.rawContactId);
        builder.withValue("starred", Integer.valueOf(newValue));
        add(builder.build2());
    }

    /**
     * Unlike the other update methods, this one tolerates a null newContact.
     */
    private void updateSimCards() {
        applySimCards(this.oldContact == null ? null : this.oldContact.getExtras(), this.newContact == null ? null : this.newContact.getExtras());
    }

    /**
     * An empty ringtone writes nothing, so an existing custom ringtone is left as it is rather
     * than cleared.
     */
    private void updateRingtone() {
        String newValue = this.newContact.getRingtone();
        if (!TextUtils.isEmpty(newValue)) {
            OperationBuilder builder = newUpdateBuilder(this.rawContactId);
            builder.withValue("custom_ringtone", newValue);
            add(builder.build2());
        }
    }

    /**
     * The tag goes into the sync1 column. An empty tag leaves the column unchanged.
     */
    private void updateSync1() {
        String tag = this.newContact.getTag();
        if (!TextUtils.isEmpty(tag)) {
            OperationBuilder builder = newUpdateBuilder(this.rawContactId);
            builder.withValue("sync1", tag);
            add(builder.build2());
        }
    }

    /**
     * The constellation is written as its parsed type id in string form. As in the other
     * single-value updates, oldValue holds the value to insert.
     */
    private void updateConstellation() {
        TextValue newValue = this.newContact.getConstellation();
        TextValue oldValue = diffIdValue(this.oldContact == null ? null : this.oldContact.getConstellation(), newValue);
        if (oldValue != null) {
            add(buildTypedDataBuilder(this.rawContactId, Constellation.get_CONTENT_ITEM_TYPE(), Constellation.get_VALUE(), String.valueOf(ContactDataConverter.parseDataTypeId(Constellation.get_CONTENT_ITEM_TYPE(), oldValue.getValue()))).build2());
        }
    }

    /**
     * The raw contact insert must be the first operation so that it sits at operationIndex, the
     * position all back references use. With oldContact null, every diff returns the new values as
     * they are, so each field becomes an insert.
     */
    private void insertNew(Account account, boolean isNewContact) {
        insertRawContact(this.newContact.getId(), account);
        addAllUpdates(true, false, account);
        markSynced(isNewContact);
    }

    /**
     * Variant for existing contacts that never sets the sync2 marker.
     */
    public static void insertOps(BatchOperation batchOperation, RawProfile oldProfile, RawProfile newProfile, boolean hasGroupModified, boolean isSync, Account account, boolean isProfile) {
        insertOpsWithFlag(batchOperation, oldProfile, newProfile, hasGroupModified, isSync, account, isProfile, false);
    }

    /**
     * Does nothing unless the batch and both profiles are given. The operations are copied without
     * any limit on batch size.
     */
    public static void insertOpsWithFlag(BatchOperation batchOperation, RawProfile oldProfile, RawProfile newProfile, boolean hasGroupModified, boolean isSync, Account account, boolean isProfile, boolean isNewContact) {
        if (batchOperation != null && oldProfile != null && newProfile != null) {
            ContactOperations operation = new ContactOperations(batchOperation.size(), oldProfile, newProfile, batchOperation.getContentResolver(), isProfile);
            operation.applyUpdates(hasGroupModified, isSync, account, isNewContact);
            Iterator it = operation.iterator();
            while (it.hasNext()) {
                batchOperation.add((ContentProviderOperation) it.next());
            }
        }
    }

    /**
     * Path for a new contact, which requires an account for the raw contact URI. Back references
     * are absolute batch positions, so the list is rebuilt whenever the batch is executed before
     * the copy.
     */
    public static void insert2(BatchOperation batchOperation, RawProfile newProfile, Account account, boolean isProfile, boolean isNewContact) {
        if (batchOperation != null && newProfile != null && account != null) {
            boolean flush = false;
            ContactOperations operation = new ContactOperations(batchOperation.size(), null, newProfile, batchOperation.getContentResolver(), isProfile);
            operation.insertNew(account, isNewContact);
            // A batch is applied once it reaches 500 operations
            if (batchOperation.size() + operation.size() >= 500) {
                CloudSyncLog.logWarnFormat("ContactOperations", "insert(): exceed 500 after adding ops, execute first! ops size is %s", Integer.valueOf(operation.size()));
                batchOperation.execute();
                operation = new ContactOperations(batchOperation.size(), null, newProfile, batchOperation.getContentResolver(), isProfile);
                operation.insertNew(account, isNewContact);
            }
            // A single contact with 500 or more operations cannot fit in one batch, so the copy
            // loop executes the batch each time it reaches exactly 500.
            if (operation.size() >= 500) {
                flush = true;
            }
            Iterator it = operation.iterator();
            while (it.hasNext()) {
                batchOperation.add((ContentProviderOperation) it.next());
                if (flush && batchOperation.size() == 500) {
                    CloudSyncLog.logWarnFormat("ContactOperations", "insert(): execute 500 ops, ops size is %s", Integer.valueOf(operation.size()));
                    batchOperation.execute();
                }
            }
        }
    }

    /**
     * Queues one delete for the raw contact through the sync-adapter URI. No data rows are deleted
     * one by one.
     */
    public static void deleteContact(BatchOperation batchOperation, long rawContactId, boolean isProfile) {
        if (batchOperation != null) {
            ContactOperations operation = new ContactOperations(batchOperation.size(), batchOperation.getContentResolver(), isProfile);
            operation.deleteRawContact(rawContactId);
            Iterator it = operation.iterator();
            while (it.hasNext()) {
                batchOperation.add((ContentProviderOperation) it.next());
            }
        }
    }

    private Uri rawContactsUri() {
        return this.isProfile ? Profile.CONTENT_RAW_CONTACTS_URI : RawContacts.CONTENT_URI;
    }

    private Uri dataUri() {
        return this.isProfile ? PROFILE_DATA_URI : Data.CONTENT_URI;
    }

    /**
     * rawContactId comes from the old contact's getCkeyHigh(). Without an old contact it stays 0,
     * which turns on the back-reference path in the builders.
     */
    private ContactOperations(int operationIndex, RawProfile oldProfile, RawProfile newProfile, ContentResolver resolver, boolean isProfile) {
        this.operationIndex = operationIndex;
        this.oldContact = oldProfile;
        this.newContact = newProfile;
        this.deletedIds = new ArrayList();
        this.rawContactId = 0;
        this.isProfile = isProfile;
        if (this.oldContact != null) {
            this.rawContactId = this.oldContact.getCkeyHigh();
        }
        this.resolver = resolver;
    }

    /**
     * The account name and type, together with caller_is_syncadapter, are passed as query
     * parameters, so the new raw contact belongs to that account. sourceid is set at insert time.
     */
    private void insertRawContact(String sourceId, Account account) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(buildAccountUri(rawContactsUri(), account.name, account.type));
        ContentValues values = new ContentValues();
        values.put("sourceid", sourceId);
        builder.withValues(values);
        add(builder.build());
    }

    private void deleteRawContact(long rawContactId) {
        add(ContentProviderOperation.newDelete(ContactDataConverter.buildSyncAdapterUri(ContentUris.withAppendedId(rawContactsUri(), rawContactId))).build());
    }

    /**
     * Adds account_name, account_type and caller_is_syncadapter=true to the given URI.
     */
    private static Uri buildAccountUri(Uri uri, String name, String type) {
        return uri.buildUpon().appendQueryParameter("account_name", name).appendQueryParameter("account_type", type).appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * Handles four cases. With no name on either side, nothing happens. A name only on the new
     * side is inserted. A name only on the old side is queued for deletion. With both present, an
     * equal name is left alone and a different one replaces the old row by queueing a delete and
     * inserting a new structured name row.
     */
    private void updateName() {
        PersonName newExtra;
        PersonName oldName = this.oldContact == null ? null : this.oldContact.getName();
        PersonName newName = this.newContact.getName();
        if (newName == null && oldName == null) {
            return;
        }
        if (oldName == null && newName != null) {
            newExtra = newName;
        } else if (oldName != null && newName == null) {
            this.deletedIds.add(Long.valueOf(oldName.getRowId()));
            newExtra = null;
        } else if (newName.equals(oldName)) {
            newExtra = null;
        } else {
            this.deletedIds.add(Long.valueOf(oldName.getRowId()));
            newExtra = newName;
        }
        if (newExtra != null) {
            OperationBuilder builder = newDataBuilder(this.rawContactId);
            builder.withValue("mimetype", "vnd.android.cursor.item/name");
            builder.withValue("data2", newExtra.getGivenName());
            builder.withValue("data3", newExtra.getFamilyName());
            builder.withValue("data5", newExtra.getMiddleName());
            builder.withValue("data6", newExtra.getSuffix());
            builder.withValue("data1", newExtra.getFormatted());
            builder.withValue("data4", newExtra.getPrefix());
            builder.withValue("data9", newExtra.getPhoneticFamilyName());
            builder.withValue("data8", newExtra.getPhoneticMiddleName());
            builder.withValue("data7", newExtra.getPhoneticGivenName());
            add(builder.build2());
        }
    }

    /**
     * Updates an existing photo row by id. A non-empty thumbnail goes into data_sync1 and clears
     * data_sync2, and a non-empty full-image value goes into data_sync3 and clears data_sync4.
     * Empty values leave their columns untouched.
     */
    private OperationBuilder buildPhotoUpdate(long rawId, String newUrl, String newThumb) {
        OperationBuilder builder = newUpdateForId(rawId);
        if (!TextUtils.isEmpty(newThumb)) {
            builder.withValue("data_sync1", newThumb);
            builder.withValue("data_sync2", null);
        }
        if (TextUtils.isEmpty(newUrl)) {
            return builder;
        }
        builder.withValue("data_sync3", newUrl);
        builder.withValue("data_sync4", null);
        return builder;
    }

    /**
     * Same column layout as buildPhotoUpdate, but as an insert on the data table tied to the raw
     * contact.
     */
    private OperationBuilder buildPhotoBuilder(String newThumb, String newUrl) {
        OperationBuilder builder = newDataBuilder(this.rawContactId);
        builder.withValue("mimetype", "vnd.android.cursor.item/photo");
        if (!TextUtils.isEmpty(newThumb)) {
            builder.withValue("data_sync1", newThumb);
            builder.withValue("data_sync2", null);
        }
        if (TextUtils.isEmpty(newUrl)) {
            return builder;
        }
        builder.withValue("data_sync3", newUrl);
        builder.withValue("data_sync4", null);
        return builder;
    }

    /**
     * Clears only the full-image columns. The thumbnail columns keep their values.
     */
    private OperationBuilder clearSyncFields(long rawId) {
        OperationBuilder builder = newUpdateForId(rawId);
        builder.withValue("data_sync3", null);
        builder.withValue("data_sync4", null);
        return builder;
    }

    /**
     * Returns the value of the first entry whose type equals key. It returns null for a null list,
     * a null key or no match.
     */
    private String findDataValue(ArrayList<Photo> values, String key) {
        if (values == null || key == null) {
            return null;
        }
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            Photo item = (Photo) iterator.next();
            if (key.equals(item.getType())) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Deletes one data row by id through the sync-adapter form of the data URI.
     */
    private void deleteData(long rawId) {
        add(ContentProviderOperation.newDelete(ContactDataConverter.buildSyncAdapterUri(ContentUris.withAppendedId(dataUri(), rawId))).build());
    }

    /**
     * Builds an update on the raw contacts table selected by "_id=?". A positive id fills the
     * argument directly.
     */
    private OperationBuilder newUpdateBuilder(long rawId) {
        OperationBuilder operationBuilder = new OperationBuilder(ContentProviderOperation.newUpdate(ContactDataConverter.buildSyncAdapterUri(rawContactsUri())));
        if (rawId > 0) {
            operationBuilder.withSelection("_id=?", new String[]{String.valueOf(rawId)});
        } else {
            // Raw contact not inserted yet: take its id from the insert result in this batch
            operationBuilder.withSelection("_id=?", new String[1]);
            // Argument 0 of the selection receives the id returned by the batch operation at
            // operationIndex.
            operationBuilder.withBackReference(0, this.operationIndex);
        }
        return operationBuilder;
    }

    /**
     * Builds an insert on the data table. raw_contact_id is either the known id or, when rawId is
     * 0, the id produced by the raw contact insert at operationIndex.
     */
    private OperationBuilder newDataBuilder(long rawId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactDataConverter.buildSyncAdapterUri(dataUri()));
        OperationBuilder operationBuilder = new OperationBuilder(builder);
        if (rawId == 0) {
            operationBuilder.withValueBackReference("raw_contact_id", this.operationIndex);
        } else {
            operationBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
        }
        return operationBuilder;
    }

    private OperationBuilder newUpdateForId(long rawId) {
        // Returns null for ids that are zero or negative, so callers must pass the id of a stored
        // data row.
        if (rawId <= 0) {
            return null;
        }
        OperationBuilder builder = new OperationBuilder(ContentProviderOperation.newUpdate(ContactDataConverter.buildSyncAdapterUri(dataUri())));
        builder.withSelection("_id=?", new String[]{Long.toString(rawId)});
        return builder;
    }

    /**
     * Same as buildLabeledValue, with is_primary set to 1 or 0.
     */
    private OperationBuilder buildPrimaryValue(long rawId, String mimeType, String key, String typeKey, ContactPoint newVal) {
        OperationBuilder builder = buildLabeledValue(rawId, mimeType, key, typeKey, newVal);
        builder.withValue("is_primary", Integer.valueOf(newVal.isPrimary() ? 1 : 0));
        return builder;
    }

    /**
     * Shared base for every data insert: it sets the raw contact link, the mimetype and one value
     * column.
     */
    private OperationBuilder buildTypedDataBuilder(long rawContactId, String mimetype, String dataKey, String dataValue) {
        OperationBuilder builder = newDataBuilder(rawContactId);
        builder.withValue("mimetype", mimetype);
        builder.withValue(dataKey, dataValue);
        return builder;
    }

    /**
     * Writes the value and then translates the type label through parseDataTypeId. For IM rows, -1
     * means an unknown protocol, so the label goes into data6 and data5 is set to -1. For other
     * mimetypes, 0 means a custom type, so the label goes into data3 and data2 is set to 0. Any
     * other id is written under typeKey.
     */
    private OperationBuilder buildLabeledValue(long rawContactId, String mimetype, String dataKey, String typeKey, UploadFile d) {
        OperationBuilder builder = buildTypedDataBuilder(rawContactId, mimetype, dataKey, d.getValue());
        int dataTypeId = ContactDataConverter.parseDataTypeId(mimetype, d.getType());
        if ("vnd.android.cursor.item/im".equals(mimetype)) {
            // Unknown IM protocol is stored as a custom protocol label
            if (-1 == dataTypeId) {
                builder.withValue("data6", d.getType());
                builder.withValue("data5", Integer.valueOf(-1));
            } else {
                builder.withValue(typeKey, Integer.valueOf(dataTypeId));
            }
        } else if (dataTypeId == 0) {
            // Custom type: keep the label text
            builder.withValue("data3", d.getType());
            builder.withValue("data2", Integer.valueOf(0));
        } else {
            builder.withValue(typeKey, Integer.valueOf(dataTypeId));
        }
        builder.withValue(typeKey, Integer.valueOf(dataTypeId));
        return builder;
    }

    // Returns the value to insert, or null; a replaced or removed old row is queued for deletion
    private TextValue diffIdValue(TextValue oldValue, TextValue newValue) {
        // With no old value, the new value, or null, is returned as it is, and nothing is queued
        // for deletion.
        if (oldValue == null) {
            return newValue;
        }
        if (newValue == null) {
            this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
            return null;
        } else if (newValue.equals(oldValue)) {
            return null;
        } else {
            this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
            return newValue;
        }
    }

    /**
     * Diffs lists of TextValue. New values with no equal old value are returned for insertion, and
     * old values with no equal new value are queued for deletion. For example, old [x (row 5), y
     * (row 6)] and new [y, z] return [z] and queue 5. It returns null when nothing needs
     * inserting. Matched old values are removed from oldValues, which modifies the old contact's
     * list.
     */
    private List diffIdValues(ArrayList<TextValue> oldValues, ArrayList<TextValue> newValues) {
        // A null old list returns the new list itself. An empty old list instead goes through the
        // loop, which builds a fresh list containing every new value.
        if (oldValues == null) {
            return newValues;
        }
        List<TextValue> insert = null;
        if (newValues == null || newValues.size() == 0) {
            for (TextValue oldValue : oldValues) {
                this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
            }
            return null;
        }
        for (TextValue newValue : newValues) {
            if (oldValues.contains(newValue)) {
                // remove drops a single equal entry. If new holds y twice and old holds it once,
                // the second y becomes an insert.
                oldValues.remove(newValue);
            } else {
                if (insert == null) {
                    insert = new ArrayList();
                }
                insert.add(newValue);
            }
        }
        for (TextValue oldValue : oldValues) {
            this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
        }
        return insert;
    }

    /**
     * Same diff as diffIdValues for UploadFile items. The difference is that an empty old list
     * also returns the new list itself.
     */
    private List diffItems(List<UploadFile> oldItems, List<UploadFile> newItems) {
        if (oldItems == null || oldItems.size() == 0) {
            return newItems;
        }
        List<UploadFile> insert = null;
        if (newItems == null || newItems.size() == 0) {
            for (UploadFile oldItem : oldItems) {
                this.deletedIds.add(Long.valueOf(oldItem.getRowId()));
            }
            return null;
        }
        for (UploadFile newItem : newItems) {
            if (oldItems.contains(newItem)) {
                oldItems.remove(newItem);
            } else {
                if (insert == null) {
                    insert = new ArrayList();
                }
                insert.add(newItem);
            }
        }
        for (UploadFile oldItem : oldItems) {
            this.deletedIds.add(Long.valueOf(oldItem.getRowId()));
        }
        return insert;
    }

    /**
     * Same diff for phone numbers and emails. Equality decides a match, so whether a change of the
     * primary flag alone counts as a change depends on ContactPoint.equals.
     */
    private List diffPrimaryValues(ArrayList<ContactPoint> oldValues, ArrayList<ContactPoint> newValues) {
        // A null or empty old list returns the new list itself, so every new entry becomes an
        // insert.
        if (oldValues == null || oldValues.size() == 0) {
            return newValues;
        }
        List<ContactPoint> insert = null;
        if (newValues == null || newValues.size() == 0) {
            // ContactPoint entries are read here through their UploadFile type, which is enough to
            // get their row ids.
            for (UploadFile oldValue : oldValues) {
                this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
            }
            return null;
        }
        for (ContactPoint newValue : newValues) {
            // When matched, the old entry is removed from the old contact's list, so it is neither
            // deleted below nor matched a second time.
            if (oldValues.contains(newValue)) {
                oldValues.remove(newValue);
            } else {
                if (insert == null) {
                    insert = new ArrayList();
                }
                insert.add(newValue);
            }
        }
        // Every old entry left after matching lost its counterpart, so its data row is queued for
        // deletion.
        for (ContactPoint oldValue : oldValues) {
            this.deletedIds.add(Long.valueOf(oldValue.getRowId()));
        }
        return insert;
    }
}
