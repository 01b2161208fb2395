/*
 * Reconciles raw contacts of the com.xiaomi.miprofile account and then refreshes each live one.
 * ensureMiProfileContacts first clears dirty flags. It then removes rows marked deleted, and when
 * the helper reports an upgrade it first asks the server to delete each such profile. Finally it
 * maps every live raw contact that has a source id to a profile parsed from the stored SendCard
 * JSON and hands each pair to the downloader. The private helpers run plain queries and deletes
 * through ContentQueryBuilder and share no state.
 */
package com.miui.micloudsync.miprofile;

import app.sync.ContactDataConverter;

import app.media.ContentQueryBuilder;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.miui.micloudsync.miprofile.schema.MiProfileSchema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import support.SyncSupport;

public class MiProfileWorker {
    private static final String TAG = "MiProfileWorker";

    public static void ensureMiProfileContacts(Context context) {
        int i;
        // Clear the dirty flag on all MiProfile raw contacts
        ContentValues contentValues = new ContentValues();
        contentValues.put("dirty", "0");
        // Only rows with dirty=1 match, so the count logged below is the number of flags actually
        // cleared.
        int execute = ContentQueryBuilder.with(context).from(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).where("account_type=?").where("dirty=1").args("com.xiaomi.miprofile").update(contentValues).execute();
        if (execute > 0) {
            String str = TAG;
            MpLog.d(str, "ensureMiProfileContacts(): numDirtyRawContacts = " + execute);
        }
        // After an upgrade, a local row is removed only when the server delete returns true, so a
        // failed call leaves the row marked deleted for a later pass. Without an upgrade, all
        // deleted rows are dropped locally at once with no server call.
        if (MiProfileHelper.isMiProfileUpgraded(context)) {
            i = 0;
            Iterator<String> it = queryDeletedRawContactSourceIds(context).iterator();
            while (it.hasNext()) {
                String next = it.next();
                if (MiProfileHttp.deleteMiProfile(context, next)) {
                    i += removeDeletedRawContact(context, next);
                }
            }
        } else {
            i = ContentQueryBuilder.with(context).from(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).where("account_type=?").where("deleted=1").args("com.xiaomi.miprofile").delete();
        }
        if (i > 0) {
            String str2 = TAG;
            MpLog.d(str2, "ensureMiProfileContacts(): numDeletedRawContacts = " + i);
        }
        // Runs after the deletions, so rows just removed are not downloaded; raw contacts without
        // a stored SendCard JSON are absent from the map and are skipped.
        HashMap<Long, MiProfileSchema> queryRawContactId2Profiles = queryRawContactId2Profiles(context);
        String str3 = TAG;
        MpLog.d(str3, "ensureMiProfileContacts(): numMiProfileContacts = " + queryRawContactId2Profiles.size());
        for (Long l : queryRawContactId2Profiles.keySet()) {
            long longValue = l.longValue();
            MiProfileDownloader.download(context, queryRawContactId2Profiles.get(l), longValue);
        }
    }

    /**
     * Returns the source ids that have only deleted rows. Example: rows A(deleted), B(deleted) and
     * B(live) give {A, B} and {B}. The deleted B row is removed locally and the result is {A}, so
     * only A is sent to the server for deletion.
     */
    private static HashSet<String> queryDeletedRawContactSourceIds(Context context) {
        HashSet<String> hashSet = new HashSet<>();
        Iterator<ContentQueryBuilder.Row> it = ContentQueryBuilder.with(context).from(ContactsContract.RawContacts.CONTENT_URI).select("sourceid").where("account_type=?").where("deleted=1").args("com.xiaomi.miprofile").rows().iterator();
        while (it.hasNext()) {
            hashSet.add(it.next().getString());
        }
        HashSet hashSet2 = new HashSet();
        Iterator<ContentQueryBuilder.Row> it2 = ContentQueryBuilder.with(context).from(ContactsContract.RawContacts.CONTENT_URI).select("sourceid").where("account_type=?").where("deleted=0").args("com.xiaomi.miprofile").rows().iterator();
        while (it2.hasNext()) {
            hashSet2.add(it2.next().getString());
        }
        // Source ids that still have a live raw contact are not really deleted
        removeDeletedRawContacts(context, hashSet2);
        hashSet.removeAll(hashSet2);
        return hashSet;
    }

    private static HashMap<Long, MiProfileSchema> queryRawContactId2Profiles(Context context) {
        HashMap<Long, MiProfileSchema> hashMap = new HashMap<>();
        // Only live rows with a non-null source id are read, and that source id becomes the sid
        // key for the lookup in SyncSupport.CONTENT_URI.
        Iterator<ContentQueryBuilder.Row> it = ContentQueryBuilder.with(context).from(ContactsContract.RawContacts.CONTENT_URI).select("_id", "sourceid").cast(Long.class, String.class).where("account_type=?").where("deleted=0").where("sourceid IS NOT NULL").args("com.xiaomi.miprofile").rows().iterator();
        while (it.hasNext()) {
            ContentQueryBuilder.Row next = it.next();
            long longValue = next.getLong(0).longValue();
            ContentQueryBuilder.Rows query = ContentQueryBuilder.with(context).from(SyncSupport.CONTENT_URI).select("json").where("sid=?").where("type=?").args(next.getString(1), "SendCard").query();
            // Uses the json of the first matching SendCard row; any further matches are ignored.
            if (!query.isEmpty()) {
                hashMap.put(Long.valueOf(longValue), MiProfileSchema.fromJson(query.first().getString()));
            }
        }
        return hashMap;
    }

    /**
     * Deletes only rows that are both marked deleted and carry this source id, and returns the
     * provider's row count; a live row with the same id is left alone.
     */
    private static int removeDeletedRawContact(Context context, String str) {
        return ContentQueryBuilder.with(context).from(ContactDataConverter.buildSyncAdapterUri(ContactsContract.RawContacts.CONTENT_URI)).where("account_type=?").where("deleted=1").where("sourceid=?").args("com.xiaomi.miprofile", str).delete();
    }

    /**
     * Adds up and logs the deleted counts; an empty set makes no provider calls and logs nothing.
     */
    private static void removeDeletedRawContacts(Context context, HashSet<String> hashSet) {
        int i2 = 0;
        for (String str : hashSet) {
            i2 += removeDeletedRawContact(context, str);
        }
        if (i2 > 0) {
            String str2 = TAG;
            MpLog.d(str2, "removeDeletedRawContacts(): numDeletedRawContacts = " + i2);
        }
    }
}
