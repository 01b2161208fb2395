/*
 * Keeps the device call log in step with call log records that a sync process pulls and pushes,
 * going through ContactDataConverter's sync-adapter URIs. Static SQL fragments are built once.
 * They select valid calls, rows that still need a push, and rows not yet tied to a bind id, which
 * is stored in the get_MY_NUMBER() column. The bind methods tag rows with a bind id,
 * queryDirtyCallLogs2 then reads the dirty rows for that id, and pulled or pushed entries become
 * delete, update or insert operations in a BatchOperation supplied by the caller. A resync is
 * bracketed: startCallLogResync clears the SYNC2 flag, each queued insert or update sets it back
 * to "1", and endCallLogResync deletes the synced rows still at "0".
 */
package calllog.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.media.MiuiUtils;
import app.sync.ContactDataConverter;
import miui.cloud.provider.ExtraContacts;
import miui.cloud.provider.MiuiSettings;
import miui.cloud.telephony.SubscriptionManager;
import miui.provider.BatchOperation;
import sim.SimCardInfo;

public abstract class CallLogSyncDb {
    /**
     * Column order matters: index 0 is _id and index 1 is the source id, and
     * ensurePullSingleSyncedCallLog2 and findCallLogIdById read both by position. The MIUI variant
     * only appends three columns, so the leading indices are the same in both forms.
     */
    public static String[] projection;
    private static final String typeInSelection;
    private static final String validCallSelection;
    private static final String syncStateSelection;
    private static final String deletedUnsyncedSelection;
    private static final String dirtySelection;
    private static final String dirtyForSimSelection;
    private static final String resyncSelection;
    private static final String unboundSelection;
    private static final String unboundForSimSelection;
    private static final String absentForSimSelection;
    // Sim ids of the two slots, -1 where a slot has no valid id
    private static long[] simBindIds;

    static {
        if (MiuiUtils.isMiui()) {
            projection = new String[]{"_id", ExtraContacts.Calls.get_SOURCE_ID(), ExtraContacts.Calls.get_SYNC1(), ExtraContacts.Calls.get_MARK_DELETED(), ExtraContacts.Calls.get_MY_NUMBER(), "number", "type", "date", "duration", ExtraContacts.Calls.get_FIREWALL_TYPE(), ExtraContacts.Calls.get_FORWARDED_CALL(), ExtraContacts.Calls.get_PHONE_CALL_TYPE()};
        } else {
            projection = new String[]{"_id", ExtraContacts.Calls.get_SOURCE_ID(), ExtraContacts.Calls.get_SYNC1(), ExtraContacts.Calls.get_MARK_DELETED(), ExtraContacts.Calls.get_MY_NUMBER(), "number", "type", "date", "duration"};
        }
        typeInSelection = "(1,2,3,4," + ExtraContacts.Calls.get_NEWCONTACT_TYPE() + ")";
        // A valid call has one of the listed types (1 to 4 or the new-contact type) and a
        // non-empty number.
        validCallSelection = "((type IN " + typeInSelection + ") AND number!='')";
        // A row needs syncing in two states: never uploaded and still live (no source id, mark 0),
        // or uploaded and since marked deleted (source id set, mark 1). Uploaded live rows and
        // never-uploaded deleted rows both fall outside.
        syncStateSelection = "((" + ExtraContacts.Calls.get_SOURCE_ID() + " IS NULL AND " + ExtraContacts.Calls.get_MARK_DELETED() + "=0) OR (" + ExtraContacts.Calls.get_SOURCE_ID() + " IS NOT NULL AND " + ExtraContacts.Calls.get_MARK_DELETED() + "=1))";
        // Never uploaded but already marked deleted, so there is nothing to push.
        // clearUnsyncedDeletedCallLogs2 removes these rows, and both bind selections exclude them.
        deletedUnsyncedSelection = "(" + ExtraContacts.Calls.get_SOURCE_ID() + " IS NULL AND " + ExtraContacts.Calls.get_MARK_DELETED() + "=1)";
        dirtySelection = "(" + validCallSelection + " AND " + syncStateSelection + ")";
        dirtyForSimSelection = ExtraContacts.Calls.get_MY_NUMBER() + "=? AND " + dirtySelection;
        // Takes two arguments, the bind id and the SYNC2 value; endCallLogResync passes "0" to
        // match synced rows that the current resync did not touch.
        resyncSelection = ExtraContacts.Calls.get_MY_NUMBER() + "=? AND " + ExtraContacts.Calls.get_SOURCE_ID() + " IS NOT NULL AND " + ExtraContacts.Calls.get_SYNC2() + "=?";
        // A bind id that is null or negative counts as unbound.
        unboundSelection = "(" + ExtraContacts.Calls.get_MY_NUMBER() + " IS NULL OR " + ExtraContacts.Calls.get_MY_NUMBER() + "<0) AND " + validCallSelection + " AND NOT " + deletedUnsyncedSelection;
        unboundForSimSelection = CallLogUrls.getSimIdColumn() + "=? AND " + unboundSelection;
        // The %s is filled with a comma-joined list of sim ids. The fragment matches
        // never-uploaded valid rows whose sim id belongs to no current card.
        absentForSimSelection = ExtraContacts.Calls.get_SOURCE_ID() + " IS NULL AND " + CallLogUrls.getSimIdColumn() + " NOT IN (%s) AND " + validCallSelection + " AND NOT " + deletedUnsyncedSelection;
        // Holds zeros until initSimBindIds fills it.
        simBindIds = new long[2];
    }

    /**
     * Binds orphaned rows: collects the positive sim ids of both slots, skipping the virtual SIM
     * slot, and writes bindId into never-uploaded rows whose sim id is none of them. Example: slot
     * 0 has sim id 3 and slot 1 is virtual, so the selection ends with NOT IN (3). simSlot is used
     * only in logging. Returns true when at least one row was updated.
     */
    public static boolean bindAbsentCallLogs2(Context context, int simSlot, long bindId) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList arrayList = new ArrayList(2);
        int virtualSlotId = getVirtualSimSlotId(context);
        for (int slot = 0; slot < 2; slot++) {
            if (slot != virtualSlotId) {
                // Sim ids of zero or less stay out of the list, so only real cards protect their
                // rows from rebinding.
                int simId = (int) SimCardInfo.getSimId(context, slot);
                CallLogSyncLog.logDebug("CallLogSync:Database", String.format("bindAbsentCallLogs(): slotId = %s, simId = %s", Integer.valueOf(slot), Integer.valueOf(simId)));
                if (simId > 0) {
                    arrayList.add(Integer.valueOf(simId));
                }
            }
        }
        String selection = String.format(absentForSimSelection, new Object[]{TextUtils.join(",", arrayList)});
        Cursor queryCallLogsForSim = queryCallLogsForSim(context, new String[]{"_id"}, selection, null);
        boolean bound = false;
        if (queryCallLogsForSim != null) {
            try {
                CallLogSyncLog.logDebug("CallLogSync:Database", String.format("bindAbsentCallLogs(): simSlot=%d, bindId=%s, count=%d, selection=%s", new Object[]{Integer.valueOf(simSlot), Long.valueOf(bindId), Integer.valueOf(queryCallLogsForSim.getCount()), selection}));
                // Only the _id column is fetched, which is the one column updateCallLogBindIds2
                // reads.
                bound = updateCallLogBindIds2(context, queryCallLogsForSim, Long.valueOf(bindId));
            } finally {
                queryCallLogsForSim.close();
            }
        }
        CallLogSyncLog.logDebug("CallLogSync:Database", String.format("bindAbsentCallLogs():  simSlot=%d, bindId=%d, bindAnyCallLogs=%s, time=%d ms", new Object[]{Integer.valueOf(simSlot), Long.valueOf(bindId), Boolean.valueOf(bound), Long.valueOf(System.currentTimeMillis() - currentTimeMillis)}));
        return bound;
    }

    /**
     * On a multi-SIM device, only unbound rows whose sim id column equals simBindIds[simSlot] are
     * bound; on a single-SIM device every unbound valid row is. initSimBindIds must have run
     * first, or the recorded sim id is still 0.
     */
    public static boolean bindCallLogs2(Context context, int simSlot, long bindId) {
        boolean updateCallLogBindIds2;
        String[] selectionArgs;
        long currentTimeMillis = System.currentTimeMillis();
        boolean multiSim = SimCardInfo.isMultiSim();
        String selection = !multiSim ? unboundSelection : unboundForSimSelection;
        if (multiSim) {
            selectionArgs = new String[]{String.valueOf(getSimBindId(simSlot))};
        } else {
            selectionArgs = null;
        }
        updateCallLogBindIds2 = false;
        Cursor queryCallLogsForSim = queryCallLogsForSim(context, new String[]{"_id"}, selection, selectionArgs);
        if (queryCallLogsForSim != null) {
            try {
                updateCallLogBindIds2 = updateCallLogBindIds2(context, queryCallLogsForSim, Long.valueOf(bindId));
                CallLogSyncLog.logDebug("CallLogSync:Database", String.format("bindCallLogs()... simSlot=%d, bindId=%d, count=%d, time=%d ms, selection=%s", new Object[]{Integer.valueOf(simSlot), Long.valueOf(bindId), Integer.valueOf(queryCallLogsForSim.getCount()), Long.valueOf(System.currentTimeMillis() - currentTimeMillis), selection}));
            } finally {
                queryCallLogsForSim.close();
            }
        }
        return updateCallLogBindIds2;
    }

    /**
     * Removes rows that were deleted locally before they were ever uploaded, since no remote copy
     * needs a delete.
     */
    public static void clearUnsyncedDeletedCallLogs2(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        Cursor queryCallLogs = queryCallLogs(context, new String[]{"_id"}, deletedUnsyncedSelection, null);
        if (queryCallLogs != null) {
            try {
                CallLogSyncLog.logDebug("CallLogSync:Database", String.format("clearUnsyncedDeletedCallLogs(): count=%d", new Object[]{Integer.valueOf(queryCallLogs.getCount())}));
                deleteCallLogs2(context, queryCallLogs);
            } finally {
                queryCallLogs.close();
            }
        }
        CallLogSyncLog.logDebug("CallLogSync:Database", String.format("clearUnsyncedDeletedCallLogs(): time=%d ms", new Object[]{Long.valueOf(System.currentTimeMillis() - currentTimeMillis)}));
    }

    private static void addDeleteOperation(long id, BatchOperation batchOperation) {
        batchOperation.add(ContentProviderOperation.newDelete(getCallLogUri(id)).build());
    }

    /**
     * Walks the cursor from its current position, queueing one delete per _id and executing the
     * batch each time 100 operations are pending, then executes any remainder. The first log
     * message counts cursor position plus one, which is the number of rows handled so far.
     */
    private static void deleteCallLogs2(Context context, Cursor cursor) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), "call_log");
        while (cursor.moveToNext()) {
            batchOperation.add(ContentProviderOperation.newDelete(getCallLogUri(cursor.getLong(0))).build());
            if (batchOperation.size() >= 100) {
                CallLogSyncLog.logDebug("CallLogSync:Database", String.format("deleteCallLogs(): num=%d, batch ops", new Object[]{Integer.valueOf(cursor.getPosition() + 1)}));
                batchOperation.execute();
            }
        }
        if (batchOperation.size() > 0) {
            // After the loop the cursor sits one past the last row, so getPosition() equals the
            // row count here, for example 250 for 250 rows.
            CallLogSyncLog.logDebug("CallLogSync:Database", String.format("deleteCallLogs(): num=%d, last batch ops", new Object[]{Integer.valueOf(cursor.getPosition())}));
            batchOperation.execute();
        }
    }

    /**
     * A null or empty list adds nothing to the batch.
     */
    private static void addDeleteOperations(List list, BatchOperation batchOperation) {
        if (list != null && !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                addDeleteOperation(((Long) it.next()).longValue(), batchOperation);
            }
        }
    }

    /**
     * Call only after startCallLogResync and after the pulled batch has executed. Rows of this
     * bind id whose SYNC2 is still "0" matched no pulled entry and are deleted.
     */
    public static void endCallLogResync(Context context, long bindId) {
        CallLogSyncLog.logInfo("CallLogSync:Database", "endCallLogResync deleted " + context.getContentResolver().delete(getCallLogsUri(), resyncSelection, new String[]{String.valueOf(bindId), "0"}) + " unmarked calllogs");
    }

    /**
     * Finds local rows with the pulled entry's number, type and date. It keeps the first row that
     * has a source id and queues deletes for all other rows as duplicates. It returns the kept
     * _id, or -1 if the query fails or no matching row has a source id.
     */
    private static long ensurePullSingleSyncedCallLog2(Context context, CallLogEntry callLogEntry, BatchOperation batchOperation) {
        Cursor queryCallLogs = queryCallLogs(context, projection, "number=? AND type=? AND date=?", new String[]{callLogEntry.getNumber(), String.valueOf(callLogEntry.getType()), String.valueOf(callLogEntry.getDate())});
        if (queryCallLogs == null) {
            return -1;
        }
        List arrayList = new ArrayList();
        long syncedId = -1;
        try {
            while (queryCallLogs.moveToNext()) {
                // Because queryCallLogs sorts by the mark-deleted column ascending, a live synced
                // row is preferred over a deleted one. Example: rows 5 (no source id, mark 0), 7
                // (source id, mark 0) and 9 (source id, mark 1) give syncedId 7 and queue deletes
                // for 5 and 9.
                if (!queryCallLogs.isNull(1) && syncedId == -1) {
                    syncedId = queryCallLogs.getLong(0);
                } else {
                    arrayList.add(Long.valueOf(queryCallLogs.getLong(0)));
                }
            }
        } finally {
            queryCallLogs.close();
        }
        if (!arrayList.isEmpty()) {
            CallLogSyncLog.logDebug("CallLogSync:Database", String.format("ensurePullSingleSyncedCallLog(): duplicate count=%d", new Object[]{Integer.valueOf(arrayList.size())}));
            addDeleteOperations(arrayList, batchOperation);
        }
        return syncedId;
    }

    /**
     * Only checks that the row exists: it returns the same id when a row has that _id, and -1 when
     * the id is zero or negative, the query fails or nothing matches.
     */
    private static long findCallLogIdById(Context context, long id) {
        if (id > 0) {
            Cursor queryCallLogs = queryCallLogs(context, projection, "_id=?", new String[]{String.valueOf(id)});
            if (queryCallLogs != null) {
                try {
                    if (queryCallLogs.moveToFirst()) {
                        id = queryCallLogs.getLong(0);
                        return id;
                    }
                } finally {
                    queryCallLogs.close();
                }
            }
        }
        return -1;
    }

    /**
     * simSlot must be 0 or 1, or the array access throws.
     */
    public static long getSimBindId(int simSlot) {
        return simBindIds[simSlot];
    }

    private static Uri getCallLogsUri() {
        return ContactDataConverter.buildSyncAdapterUri(CallLog.Calls.CONTENT_URI);
    }

    private static Uri getCallLogUri(long id) {
        return ContactDataConverter.buildSyncAdapterUri(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id));
    }

    /**
     * Returns the provider's invalid slot id unless the device runs MIUI with a virtual SIM
     * enabled, in which case it returns that virtual SIM's slot.
     */
    private static int getVirtualSimSlotId(Context context) {
        int invalidSlotId = SubscriptionManager.getInvalidSlotId();
        if (MiuiUtils.isMiui() && MiuiSettings.VirtualSim.isVirtualSimEnabled(context)) {
            invalidSlotId = MiuiSettings.VirtualSim.getVirtualSimSlotId(context);
        }
        CallLogSyncLog.logDebug("CallLogSync:Database", String.format("getVirtualSimSlotId(): virtualSlotId = %s", new Object[]{Integer.valueOf(invalidSlotId)}));
        return invalidSlotId;
    }

    /**
     * Queues an insert for a pulled entry. Setting SYNC2 to "1" keeps the row through
     * endCallLogResync, the bind id comes from the entry, and the sim id column takes the id
     * recorded for simSlot. The firewall, forwarded and channel columns are written only on MIUI,
     * matching projection.
     */
    private static void addInsertOperation(CallLogEntry callLogEntry, int simSlot, BatchOperation batchOperation) {
        CallLogSyncLog.logVerbose("CallLogSync:Database", "insertCallLog(): " + callLogEntry.toJsonObject() + " simSlot=" + simSlot);
        // The voicemail parameter lets the provider accept the insert even when it affects
        // voicemail entries.
        ContentProviderOperation.Builder newInsert = ContentProviderOperation.newInsert(getCallLogsUri().buildUpon().appendQueryParameter(CallLog.Calls.ALLOW_VOICEMAILS_PARAM_KEY, "true").build());
        ContentValues contentValues = new ContentValues();
        contentValues.put(ExtraContacts.Calls.get_SOURCE_ID(), callLogEntry.getId());
        contentValues.put(ExtraContacts.Calls.get_SYNC1(), Long.valueOf(callLogEntry.getTag()));
        contentValues.put(ExtraContacts.Calls.get_SYNC2(), "1");
        contentValues.put(ExtraContacts.Calls.get_MARK_DELETED(), Integer.valueOf(callLogEntry.isDeleted() ? 1 : 0));
        contentValues.put(ExtraContacts.Calls.get_MY_NUMBER(), Long.valueOf(callLogEntry.getBindId()));
        contentValues.put("number", callLogEntry.getNumber());
        contentValues.put("type", Integer.valueOf(callLogEntry.getType()));
        contentValues.put("date", Long.valueOf(callLogEntry.getDate()));
        contentValues.put("duration", Long.valueOf(callLogEntry.getDuration()));
        contentValues.put(CallLogUrls.getSimIdColumn(), Long.valueOf(getSimBindId(simSlot)));
        if (MiuiUtils.isMiui()) {
            contentValues.put(ExtraContacts.Calls.get_FIREWALL_TYPE(), Integer.valueOf(callLogEntry.getFirewallExtraType()));
            contentValues.put(ExtraContacts.Calls.get_FORWARDED_CALL(), Integer.valueOf(callLogEntry.isForwardedCall() ? 1 : 0));
            contentValues.put(ExtraContacts.Calls.get_PHONE_CALL_TYPE(), Integer.valueOf(callLogEntry.getChannel()));
        }
        newInsert.withValues(contentValues);
        batchOperation.add(newInsert.build());
    }

    /**
     * Sorting by the mark-deleted column ascending puts live rows first, which the duplicate
     * handling in ensurePullSingleSyncedCallLog2 depends on.
     */
    private static Cursor queryCallLogs(Context context, String[] columns, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(ContactDataConverter.buildSyncAdapterUri(CallLog.Calls.CONTENT_URI), columns, selection, selectionArgs, ExtraContacts.Calls.get_MARK_DELETED() + " ASC");
    }

    /**
     * Builds a CallLogEntry for each dirty row bound to bindId. Rows for which
     * CallLogEntry.fromCursor returns null are skipped, and an empty list is returned when the
     * query fails.
     */
    public static ArrayList queryDirtyCallLogs2(Context context, long bindId) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList arrayList = new ArrayList();
        Cursor queryCallLogsForSim = queryCallLogsForSim(context, projection, dirtyForSimSelection, new String[]{String.valueOf(bindId)});
        if (queryCallLogsForSim != null) {
            try {
                while (queryCallLogsForSim.moveToNext()) {
                    CallLogEntry fromCursor = CallLogEntry.fromCursor(queryCallLogsForSim);
                    if (fromCursor != null) {
                        arrayList.add(fromCursor);
                    }
                }
            } finally {
                queryCallLogsForSim.close();
            }
        }
        CallLogSyncLog.logDebug("CallLogSync:Database", String.format("queryDirtyCallLogs(): count=%d, time=%d ms", new Object[]{Integer.valueOf(arrayList.size()), Long.valueOf(System.currentTimeMillis() - currentTimeMillis)}));
        return arrayList;
    }

    /**
     * Same as queryCallLogs but on the URI wrapped by buildLimitedUri; the bind and dirty-row
     * queries use this form.
     */
    private static Cursor queryCallLogsForSim(Context context, String[] columns, String selection, String[] selectionArgs) {
        return context.getContentResolver().query(ContactDataConverter.buildLimitedUri(ContactDataConverter.buildSyncAdapterUri(CallLog.Calls.CONTENT_URI)), columns, selection, selectionArgs, ExtraContacts.Calls.get_MARK_DELETED() + " ASC");
    }

    /**
     * Counts dirty rows for every bind id and SIM together, not only the current one.
     */
    public static int queryNumDirtyCallLogs2(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        Cursor queryCallLogs = queryCallLogs(context, new String[]{"_id"}, dirtySelection, null);
        int count = 0;
        if (queryCallLogs != null) {
            try {
                count = queryCallLogs.getCount();
            } finally {
                queryCallLogs.close();
            }
        }
        CallLogSyncLog.logDebug("CallLogSync:Database", String.format("queryNumDirtyCallLogs(): count=%d, time=%d ms", new Object[]{Integer.valueOf(count), Long.valueOf(System.currentTimeMillis() - currentTimeMillis)}));
        return count;
    }

    /**
     * Sets SYNC2 to "0" on every uploaded row of this bind id. Pulled entries that get applied set
     * it back to "1", and endCallLogResync removes the rest.
     */
    public static void startCallLogResync(Context context, long bindId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ExtraContacts.Calls.get_SYNC2(), "0");
        String selection = ExtraContacts.Calls.get_MY_NUMBER() + "=? AND " + ExtraContacts.Calls.get_SOURCE_ID() + " IS NOT NULL ";
        CallLogSyncLog.logInfo("CallLogSync:Database", "startCallLogResync: mark " + context.getContentResolver().update(getCallLogsUri(), contentValues, selection, new String[]{String.valueOf(bindId)}) + " calllogs");
    }

    /**
     * Queues an update that writes the remote id and tag, sets SYNC2 to "1" so a resync keeps the
     * row, and refreshes the sim id column. The call details and the bind id are left as they are.
     */
    private static void addUpdateOperation(long id, CallLogEntry callLogEntry, int simSlot, BatchOperation batchOperation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ExtraContacts.Calls.get_SOURCE_ID(), callLogEntry.getId());
        contentValues.put(ExtraContacts.Calls.get_SYNC1(), String.valueOf(callLogEntry.getTag()));
        contentValues.put(ExtraContacts.Calls.get_SYNC2(), "1");
        contentValues.put(CallLogUrls.getSimIdColumn(), Long.valueOf(getSimBindId(simSlot)));
        ContentProviderOperation.Builder newUpdate = ContentProviderOperation.newUpdate(getCallLogUri(id));
        newUpdate.withValues(contentValues);
        batchOperation.add(newUpdate.build());
    }

    /**
     * Queues a bind-id update for each _id left in the cursor and executes the batch only if at
     * least one was queued. Returns true in that case and false for an empty cursor.
     */
    private static boolean updateCallLogBindIds2(Context context, Cursor cursor, Long bindId) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver(), "call_log");
        while (cursor.moveToNext()) {
            ContentProviderOperation.Builder newUpdate = ContentProviderOperation.newUpdate(getCallLogUri(cursor.getLong(0)));
            newUpdate.withValue(ExtraContacts.Calls.get_MY_NUMBER(), bindId);
            batchOperation.add(newUpdate.build());
        }
        if (batchOperation.size() > 0) {
            CallLogSyncLog.logDebug("CallLogSync:Database", String.format("updateCallLogBindIds(): bindId=%d, count=%d", new Object[]{bindId, Integer.valueOf(cursor.getCount())}));
            batchOperation.execute();
            return true;
        }
        return false;
    }

    /**
     * Applies one pulled entry after duplicates have been queued for deletion. A synced row plus a
     * deleted entry queues a delete, a synced row plus a live entry queues an update, no synced
     * row plus a live entry queues an insert, and no synced row plus a deleted entry does nothing.
     */
    public static void updatePullCallLog2(Context context, CallLogEntry callLogEntry, int simSlot, BatchOperation batchOperation) {
        CallLogSyncLog.logVerbose("CallLogSync:Database", "updatePullCallLog(): " + callLogEntry.toJsonObject());
        long ensurePullSingleSyncedCallLog2 = ensurePullSingleSyncedCallLog2(context, callLogEntry, batchOperation);
        if (ensurePullSingleSyncedCallLog2 != -1) {
            if (callLogEntry.isDeleted()) {
                addDeleteOperation(ensurePullSingleSyncedCallLog2, batchOperation);
            } else {
                addUpdateOperation(ensurePullSingleSyncedCallLog2, callLogEntry, simSlot, batchOperation);
            }
        } else if (!callLogEntry.isDeleted()) {
            addInsertOperation(callLogEntry, simSlot, batchOperation);
        }
    }

    /**
     * Treats the entry's ckey as the local _id. If that row exists, a deleted entry queues a
     * delete and a live one queues an update carrying the remote id and tag; otherwise nothing is
     * queued.
     */
    public static void updatePushCallLog2(Context context, CallLogEntry callLogEntry, int simSlot, BatchOperation batchOperation) {
        CallLogSyncLog.logVerbose("CallLogSync:Database", "updatePushCallLog(): " + callLogEntry.toJsonObject());
        long findCallLogIdById = findCallLogIdById(context, callLogEntry.getCkey());
        if (findCallLogIdById != -1) {
            if (callLogEntry.isDeleted()) {
                addDeleteOperation(findCallLogIdById, batchOperation);
            } else {
                addUpdateOperation(findCallLogIdById, callLogEntry, simSlot, batchOperation);
            }
        }
    }

    /**
     * Resets each slot to -1, then stores the slot's sim id only when it is positive after the
     * cast to int.
     */
    public static void initSimBindIds(Context context) {
        for (int slot = 0; slot < 2; slot++) {
            simBindIds[slot] = -1;
            int simId = (int) SimCardInfo.getSimId(context, slot);
            if (simId > 0) {
                simBindIds[slot] = (long) simId;
            }
        }
    }
}
