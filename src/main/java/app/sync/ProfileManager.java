/*
 * Reads and writes the device owner's profile raw contact for an account and reconciles it with
 * server data. Rows are read from the profile RawContactsEntity URI and turned into RawProfile
 * objects by ContactSyncHelper.rawContactFromEntity2. Changes are queued on a batch for the
 * contacts authority and applied by one execute at the end of each method. The synchronized
 * methods share the class lock and so do not interleave, while the two lookups by id and by source
 * id take no lock.
 */
package app.sync;

import android.accounts.Account;
import android.content.Context;
import android.content.EntityIterator;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;

import app.media.CloudSyncLog;

import miui.provider.BatchOperation;
import sync.RawProfile;

import org.json.JSONObject;

public abstract class ProfileManager {
    /**
     * A delete is queued only when the profile is marked deleted, using getCkeyHigh as the row id
     * with the profile flag true. Otherwise an empty batch is executed.
     */
    public static synchronized void deleteLocalProfile(final Context context, final Account account, final RawProfile rawContact) {
        if (rawContact == null) {
            return;
        }
        final BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        if (rawContact.isDeleted()) {
            ContactOperations.deleteContact(batchOperation, rawContact.getCkeyHigh(), true);
        }
        batchOperation.execute();
    }

    /**
     * Matches the account's profile rows with no data set, and only dirty rows when onlyDirty is
     * true. Only the first entity is returned. null covers a null account, a null cursor and no
     * match, and the iterator is closed on every path.
     */
    public static synchronized RawProfile getLocalProfile2(Context context, Account account, boolean onlyDirty) {
        if (account == null) {
            CloudSyncLog.logWarn("ProfileManager", "getLocalProfile(): no mi account");
            return null;
        }
        String selection;
        String[] selectionArgs = new String[]{account.name, account.type};
        if (onlyDirty) {
            selection = "dirty=1 AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + "data_set" + " IS NULL ";
        } else {
            selection = RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + "data_set" + " IS NULL ";
        }
        Cursor cursor = context.getContentResolver().query(RawContactsEntity.PROFILE_CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        EntityIterator entityIterator = RawContacts.newEntityIterator(cursor);
        try {
            if (entityIterator.hasNext()) {
                return ContactSyncHelper.rawContactFromEntity2(entityIterator.next());
            }
            return null;
        } finally {
            entityIterator.close();
        }
    }

    /**
     * Ids of zero or below return null without querying.
     */
    public static RawProfile getProfileById(Context context, long rawContactId) {
        if (rawContactId <= 0) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(RawContactsEntity.PROFILE_CONTENT_URI, null, "_id=?", new String[]{Long.toString(rawContactId)}, null);
        if (cursor != null) {
            EntityIterator entityIterator = RawContacts.newEntityIterator(cursor);
            try {
                if (entityIterator.hasNext()) {
                    return ContactSyncHelper.rawContactFromEntity2(entityIterator.next());
                }
                return null;
            } finally {
                entityIterator.close();
            }
        }
        return null;
    }

    /**
     * Same lookup keyed by the server sourceid; a null or empty id returns null.
     */
    public static RawProfile getProfileBySourceId(Context context, String sourceId) {
        if (TextUtils.isEmpty(sourceId)) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(RawContactsEntity.PROFILE_CONTENT_URI, null, "sourceid" + "=?", new String[]{sourceId}, null);
        if (cursor != null) {
            EntityIterator entityIterator = RawContacts.newEntityIterator(cursor);
            try {
                if (entityIterator.hasNext()) {
                    return ContactSyncHelper.rawContactFromEntity2(entityIterator.next());
                }
                return null;
            } finally {
                entityIterator.close();
            }
        }
        return null;
    }

    /**
     * With no local row, a live server profile is inserted and a deleted one is ignored. With a
     * local row, a deleted server profile removes it; otherwise the row is updated from the
     * server. A still-dirty local row returns before execute, so unsent local edits are not
     * overwritten.
     */
    public static synchronized void syncProfile2(Context context, Account account, JSONObject data) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        RawProfile httpRawContact = RawProfile.fromJson(data);
        RawProfile rawContact = getProfileBySourceId(context, httpRawContact.getId());
        if (rawContact == null) {
            if (!httpRawContact.isDeleted()) {
                ContactOperations.insert2(batchOperation, httpRawContact, account, true, false);
                CloudSyncLog.logDebugFormat("ProfileManager", "syncProfile(): add profile with sourceId %s", httpRawContact.getId());
            }
        } else if (httpRawContact.isDeleted()) {
            ContactOperations.deleteContact(batchOperation, rawContact.getCkeyHigh(), true);
            CloudSyncLog.logDebugFormat("ProfileManager", "syncProfile(): delete profile with rawContactId %s", rawContact.getCkeyHigh());
        } else if (rawContact.getCkeyHigh() > 0) {
            if (rawContact.isDirty()) {
                CloudSyncLog.logDebugFormat("ProfileManager", "syncProfile(): ignore local dirty profile, sourceId=%s rawContactId=%s", httpRawContact.getId(), rawContact.getCkeyHigh());
                return;
            }
            ContactOperations.insertOps(batchOperation, rawContact, httpRawContact, false, false, account, true);
            CloudSyncLog.logDebugFormat("ProfileManager", "syncProfile(): update profile with rawContactId %s", rawContact.getCkeyHigh());
        } else {
            CloudSyncLog.logWarn("ProfileManager", "syncProfile(): rawContactId should be larger than 0!");
        }
        batchOperation.execute();
    }

    /**
     * Applies the server copy of a just-uploaded profile to the dirty local profile and returns
     * the server tag parsed as a long, which must be numeric. It returns 0 when rawContact is null
     * or no dirty local profile exists. The third insertOps flag is true when the local profile
     * has no server id yet or the server id is "default".
     */
    public static synchronized long updateDirtyRawProfile2(Context context, Account account, RawProfile rawContact) {
        long tag = 0;
        if (rawContact == null) {
            return 0;
        }
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), ContactsContract.AUTHORITY);
        RawProfile localProfile = getLocalProfile2(context, account, true);
        if (localProfile != null) {
            ContactOperations.insertOps(batchOperation, localProfile, rawContact, localProfile.getId() == null || "default".equals(rawContact.getId()), true, account, true);
            tag = Long.parseLong(rawContact.getTag());
        } else {
            CloudSyncLog.logWarnFormat("ProfileManager", "updateDirtyRawProfile(): can not find local entity with rawContactId %s", rawContact.getCkeyHigh());
        }
        batchOperation.execute();
        return tag;
    }
}
