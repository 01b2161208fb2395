/*
 * Applies the results of a cloud sync to the local anti-spam phone list kept by the ExtraTelephony
 * Phonelist content provider. updateLocalDB takes downloaded records and matches each to a local
 * row by its cloud record id. It then deletes the row, overwrites it, inserts a new one or only
 * refreshes its eTag, and it calls PhoneRecordHelper.isNumberInPhonelist before inserting.
 * deleteSingleAfterSync and markSingleUploaded finish a local change once it has gone to the
 * server, and they address the row by its local _id. deleteAll and deleteSynced clear the whole
 * table, or keep only the rows still waiting to upload.
 */
package antispam;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import miui.cloud.provider.ExtraTelephony;

import sync.RecordStatus;

/**
 * Only static methods with no shared state; each call takes the Context or ContentResolver it
 * works on.
 */
public abstract class PhoneListSync {
    /**
     * A null selection removes every row, whether synced or still pending upload.
     */
    public static void deleteAll(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ExtraTelephony.Phonelist.get_CONTENT_URI(), null, null);
    }

    /**
     * Keeps only rows whose sync-dirty flag differs from SYNCED, that is, local changes not yet
     * uploaded; rows already mirrored in the cloud are dropped.
     */
    public static void deleteSynced(Context context) {
        String whereClause = ExtraTelephony.Phonelist.get_SYNC_DIRTY() + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(ExtraTelephony.Phonelist.SyncDirty.get_SYNCED())};
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ExtraTelephony.Phonelist.get_CONTENT_URI(), whereClause, whereArgs);
    }

    /**
     * Used when a downloaded record matches a row that has a pending local change. Only the eTag
     * is replaced, so the local edit survives and its next upload carries the server's current
     * eTag. The row is addressed by its local _id appended to the content URI, not by record id.
     */
    public static void updateETagWhenConflict(ContentResolver resolver, int id, String eTag) {
        Log.i("AntiSpamSyncAdapter", "updateETagWhenConflict: eTag");
        ContentValues values = new ContentValues();
        values.put(ExtraTelephony.Phonelist.get_E_TAG(), eTag);
        Uri uri = ContentUris.withAppendedId(ExtraTelephony.Phonelist.get_CONTENT_URI(), id);
        resolver.update(uri, values, null, null);
    }

    /**
     * For each record, looks up the local row with the same record id. If the row is found and the
     * record is DELETED, the row is deleted. If it is found and the record is NORMAL, a SYNCED row
     * is overwritten and any other row only gets the new eTag. If no row is found and the record
     * is NORMAL, the record is inserted unless isNumberInPhonelist finds and adopts an equal local
     * entry. A null or empty list does nothing.
     */
    public static void updateLocalDB(Context context, ArrayList<PhoneRecord> recordList) {
        if (recordList != null && !recordList.isEmpty()) {
            Log.i("AntiSpamSyncAdapter", "updateLocalDB");
            ContentResolver resolver = context.getContentResolver();
            Iterator<PhoneRecord> iterator = recordList.iterator();

            while (iterator.hasNext()) {
                PhoneRecord phoneRecord = iterator.next();
                // Values are built before the lookup so the same set serves both the update and
                // the insert; each row written here is marked SYNCED because it now equals the
                // cloud copy, and the number fills both NUMBER and DISPLAY_NUMBER.
                ContentValues values = new ContentValues();
                values.put(ExtraTelephony.Phonelist.get_NUMBER(), phoneRecord.getNumber());
                values.put(ExtraTelephony.Phonelist.get_DISPLAY_NUMBER(), phoneRecord.getNumber());
                values.put(ExtraTelephony.Phonelist.get_TYPE(), phoneRecord.getType());
                values.put(ExtraTelephony.Phonelist.get_STATE(), phoneRecord.getState());
                values.put(ExtraTelephony.Phonelist.get_IS_DISPLAY(), phoneRecord.getIsDisplay());
                values.put(ExtraTelephony.Phonelist.get_NOTES(), phoneRecord.getNotes());
                values.put(ExtraTelephony.Phonelist.get_SIM_ID(), phoneRecord.getSimId());
                values.put(ExtraTelephony.Phonelist.get_SYNC_DIRTY(), ExtraTelephony.Phonelist.SyncDirty.get_SYNCED());
                values.put(ExtraTelephony.Phonelist.get_E_TAG(), phoneRecord.getETag());
                values.put(ExtraTelephony.Phonelist.get_RECORD_ID(), phoneRecord.getRecordId());
                String whereClause = ExtraTelephony.Phonelist.get_RECORD_ID() + " = ?";
                String[] whereArgs = new String[]{String.valueOf(phoneRecord.getRecordId())};
                Cursor cursor = resolver.query(ExtraTelephony.Phonelist.get_CONTENT_URI(), null, whereClause, whereArgs, null);
                // A null cursor skips this record without any write or log.
                if (cursor != null) {
                    try {
                        // Only the first matching row decides the branch, but the delete and
                        // update below use the record-id selection, so they apply to every row
                        // carrying that id.
                        if (cursor.moveToNext()) {
                            if (phoneRecord.getSyncState() == RecordStatus.DELETED) {
                                resolver.delete(ExtraTelephony.Phonelist.get_CONTENT_URI(), whereClause, whereArgs);
                            } else if (phoneRecord.getSyncState() == RecordStatus.NORMAL) {
                                // getColumnIndex gives -1 for an absent column, which would make
                                // getInt throw; the query uses a null projection, so all columns
                                // are returned.
                                int syncDirty = cursor.getInt(cursor.getColumnIndex(ExtraTelephony.Phonelist.get_SYNC_DIRTY()));
                                int colId = cursor.getInt(cursor.getColumnIndex("_id"));
                                if (syncDirty == ExtraTelephony.Phonelist.SyncDirty.get_SYNCED()) {
                                    resolver.update(ExtraTelephony.Phonelist.get_CONTENT_URI(), values, whereClause, whereArgs);
                                } else {
                                    updateETagWhenConflict(resolver, colId, phoneRecord.getETag());
                                }
                            }
                        } else if (phoneRecord.getSyncState() == RecordStatus.NORMAL && !PhoneRecordHelper.isNumberInPhonelist(context, phoneRecord)) {
                            // Only the insert path sets LOCATION to the cloud value; a DELETED
                            // record with no local row is ignored.
                            values.put(ExtraTelephony.Phonelist.get_LOCATION(), ExtraTelephony.Phonelist.Location.get_IS_CLOUD());
                            resolver.insert(ExtraTelephony.Phonelist.get_CONTENT_URI(), values);
                        }
                    } finally {
                        // Closed in finally so that an exception from the provider does not leak
                        // the cursor.
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Removes the local row by its _id once a deletion has been synced; a null record is ignored.
     */
    public static void deleteSingleAfterSync(ContentResolver resolver, PhoneRecord record) {
        if (record == null) {
            return;
        }
        Log.i("AntiSpamSyncAdapter", "updateSingleAfterDelete");
        Uri uri = ContentUris.withAppendedId(ExtraTelephony.Phonelist.get_CONTENT_URI(), record.getId());
        resolver.delete(uri, null, null);
    }

    /**
     * Marks the row SYNCED and stores the record's eTag and record id, so later downloads in
     * updateLocalDB find this row by record id. A null record is ignored.
     */
    public static void markSingleUploaded(ContentResolver resolver, PhoneRecord record) {
        if (record == null) {
            return;
        }
        Log.i("AntiSpamSyncAdapter", "updateSingleAfterUpload");
        ContentValues values = new ContentValues();
        values.put(ExtraTelephony.Phonelist.get_SYNC_DIRTY(), ExtraTelephony.Phonelist.SyncDirty.get_SYNCED());
        values.put(ExtraTelephony.Phonelist.get_E_TAG(), record.getETag());
        values.put(ExtraTelephony.Phonelist.get_RECORD_ID(), record.getRecordId());
        Uri uri = ContentUris.withAppendedId(ExtraTelephony.Phonelist.get_CONTENT_URI(), record.getId());
        resolver.update(uri, values, null, null);
    }
}
