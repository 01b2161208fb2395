/*
 * Maps server group records onto rows of the Contacts provider's Groups table. Each method builds
 * a Groups URI, passes it through ContactDataConverter.buildSyncAdapterUri, issues one insert,
 * update or delete, and logs the result. Server id, tag, visibility and title go to fixed columns,
 * and sync2 is set to "1" for profile groups.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import app.media.CloudSyncLog;

public abstract class GroupOperations {
    /**
     * Deletes the one row addressed by appending groupId to the Groups URI. Ids of zero or below
     * return 0 before any provider call, so 0 means either rejection or no matching row.
     */
    public static int deleteGroup2(ContentResolver resolver, long groupId) {
        if (groupId <= 0) {
            CloudSyncLog.logWarn("GroupOperations", "deleteGroup(): groupId should larger than 0!");
            return 0;
        }
        int count = resolver.delete(
            ContactDataConverter.buildSyncAdapterUri(
                ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId)),
            null, null);
        CloudSyncLog.logDebugFormat("GroupOperations", "deleteGroup(): count=%s", count);
        return count;
    }

    /**
     * The server id goes to sourceid and the tag to sync1. Returns the new row's URI, or null when
     * an argument is missing or the insert yields null.
     */
    public static Uri insertGroup2(ContentResolver resolver, UploadResult group, Account account, boolean isProfile) {
        if (group == null || account == null) {
            CloudSyncLog.logWarn("GroupOperations", "insertGroup(): no group or no mi account!");
            return null;
        }

        Uri syncUri = ContactDataConverter.buildSyncAdapterUri(ContactsContract.Groups.CONTENT_URI);

        ContentValues values = new ContentValues();
        values.put("account_name", account.name);
        values.put("account_type", account.type);

        values.put("sourceid", group.getId());
        values.put("sync1", group.getTag());
        values.put("system_id", group.getSystemId());
        values.put("group_visible", group.isVisible());
        values.put("title", group.getTitle());
        if (isProfile) {
            values.put("sync2", "1");
        }

        Uri groupUri = resolver.insert(syncUri, values);
        CloudSyncLog.logDebugFormat("GroupOperations", "insertGroup(): groupUri=%s", groupUri);
        return groupUri;
    }

    /**
     * Creates a hidden placeholder group holding only the account and sourceid, and returns the
     * row id parsed from the inserted URI. A null argument and a null insert result both give 0.
     */
    public static long insertTempGroup2(ContentResolver resolver, String sourceId, Account account) {
        if (sourceId == null || account == null) {
            CloudSyncLog.logWarn("GroupOperations", "insertTempGroup(): no sourceId or no mi account!");
            return 0;
        }

        Uri syncUri = ContactDataConverter.buildSyncAdapterUri(ContactsContract.Groups.CONTENT_URI);

        ContentValues values = new ContentValues();
        values.put("account_name", account.name);
        values.put("account_type", account.type);

        values.put("sourceid", sourceId);
        values.put("group_visible", false);

        Uri groupUri = resolver.insert(syncUri, values);
        long groupId = groupUri != null ? ContentUris.parseId(groupUri) : 0;
        CloudSyncLog.logDebugFormat("GroupOperations", "insertTempGroup(): groupId=%s", groupId);
        return groupId;
    }

    /**
     * Delegates with isProfile false, so sync2 is never written here.
     */
    public static int updateGroup2(ContentResolver resolver, long groupId, UploadResult group, boolean updateSourceId, boolean clearDirty) {
        return updateGroupFlags(resolver, groupId, group, updateSourceId, clearDirty, false);
    }

    /**
     * A null group returns 0 without logging, while a non-positive id is logged.
     * group_is_read_only is reset to 0 on every update. dirty is cleared only with clearDirty, and
     * sourceid is overwritten only with updateSourceId, so otherwise the row keeps its server id.
     */
    public static int updateGroupFlags(ContentResolver resolver, long groupId, UploadResult group, boolean updateSourceId, boolean clearDirty, boolean isProfile) {
        if (group == null) {
            return 0;
        }
        if (groupId <= 0) {
            CloudSyncLog.logWarn("GroupOperations", "updateGroup(): groupId should larger than 0!");
            return 0;
        }

        Uri syncUri = ContactDataConverter.buildSyncAdapterUri(
                ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId));

        ContentValues values = new ContentValues();
        values.put("sync1", group.getTag());
        values.put("group_visible", group.isVisible());
        values.put("title", group.getTitle());
        values.put("group_is_read_only", 0);
        if (isProfile) {
            values.put("sync2", "1");
        }
        if (clearDirty) {
            values.put("dirty", false);
        }
        if (updateSourceId) {
            values.put("sourceid", group.getId());
        }

        int count = resolver.update(syncUri, values, null, null);
        CloudSyncLog.logDebugFormat("GroupOperations", "updateGroup(): count=%s", count);
        return count;
    }
}
