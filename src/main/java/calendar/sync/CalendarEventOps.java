package calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import sync.ConflictPolicy;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.ResultCode;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event half of the calendar sync. Events of the account's synced calendars go up as records
 * of type "event" whose parentId is the calendar's record id, and "event" records come down into
 * Events. Event columns: _sync_id is the record id, sync_data2 the eTag, sync_data3 the parent
 * calendar's record id, sync_data4 the resync mark and sync_data5 the error mark that keeps an
 * event out of uploadEvents. Like CalendarSyncer, all members are static and share one account and
 * one request factory; initializeEvents must run first.
 */
public abstract class CalendarEventOps {
    private static final String TAG = "CalSyncD:CalendarEventOps";
    private static Account account;
    private static RequestFactory syncClient;
    public static final Uri eventsUri;
    private static final Uri eventsLimitUri;
    private static final String[] eventProjection;

    static {
        eventsUri = CalendarContract.Events.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        Boolean.toString(true)).build();
        // Same sync-adapter URI with a limit of 50 rows: the size of each upload pass.
        eventsLimitUri = eventsUri.buildUpon()
                .appendQueryParameter("limit", String.valueOf(50)).build();
        // Read by position: _id is 0, calendar_id 1, _sync_id 2, dirty 3, deleted 4, sync_data2
        // (eTag) 5. Columns 6 to 19 are the content, read in eventCursorToJson.
        eventProjection = new String[]{
                "_id",
                "calendar_id",
                "_sync_id",
                "dirty",
                "deleted",
                "sync_data2",
                "title",
                "eventLocation",
                "description",
                "dtstart",
                "dtend",
                "duration",
                "eventTimezone",
                "allDay",
                "rrule",
                "exdate",
                "availability",
                "accessLevel",
                "eventStatus",
                "hasAlarm"
        };
    }

    /**
     * Must be called before any other method, since they all read the account and the uploads use
     * the request factory.
     */
    public static void initializeEvents(RequestFactory syncClient, Account account) {
        CalendarEventOps.syncClient = syncClient;
        CalendarEventOps.account = account;
    }

    /**
     * Whether any calendar of the account holds duplicate events (see findDuplicateEvents).
     */
    public static boolean isDeduplicationNeeded(ContentResolver resolver) {
        return !findDuplicateEvents(resolver).isEmpty();
    }

    /**
     * Removes duplicate events. A duplicate the server has never seen is deleted at once; one with
     * a sync id is flagged deleted and dirty, so that uploadEvents deletes its record as well.
     */
    public static void deduplicateEvents(ContentResolver resolver)
            throws OperationApplicationException, RemoteException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (String[] event : findDuplicateEvents(resolver)) {
            CalendarLog.debug(TAG, "deduplicateEvents(): remove event " + event[0]);
            Uri uri = eventUri(Long.parseLong(event[0]));
            if (event[1] == null) {
                operations.add(ContentProviderOperation.newDelete(uri).build());
            } else {
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValue("deleted", 1).withValue("dirty", 1).build());
            }
        }
        if (!operations.isEmpty()) {
            resolver.applyBatch("com.android.calendar", operations);
        }
    }

    /**
     * Uploads the new, dirty and deleted events of every calendar of the account that has a sync
     * id; events of a calendar the server does not know yet wait for a later run. Returns false
     * when a batch fails for good. The I/O and cipher exceptions are declared for the adapter,
     * which counts them as I/O errors.
     */
    public static boolean uploadEvents(ContentResolver resolver, Context context)
            throws IOException, IllegalBlockSizeException, BadPaddingException,
            OperationApplicationException, RemoteException, SyncException {
        CalendarLog.debug(TAG, "uploadEvents(): START");
        for (String[] calendar : queryAccountCalendars(resolver)) {
            if (calendar[1] != null
                    && !uploadCalendarEvents(resolver, Long.parseLong(calendar[0]), calendar[1])) {
                return false;
            }
        }
        CalendarLog.debug(TAG, "uploadEvents(): FINISH");
        return true;
    }

    /**
     * Uploads one calendar's events in passes of at most 50, like uploadCalendar2: result item i
     * belongs to eventIds[i]. An event deleted before it ever reached the server is only removed
     * locally.
     */
    private static boolean uploadCalendarEvents(ContentResolver resolver, long calendarId,
                                                String parentId)
            throws OperationApplicationException, RemoteException, SyncException {
        String[] selectionArgs = new String[]{String.valueOf(calendarId)};
        ArrayList<Long> eventIds = new ArrayList<>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        int failTimes = 0;
        while (true) {
            Cursor cursor = resolver.query(eventsLimitUri, eventProjection,
                    "calendar_id=? AND (dirty=1 OR _sync_id IS NULL) AND (sync_data5 IS NULL)",
                    selectionArgs, null);
            UploadBatch uploadBatch = syncClient.newUploadBatch();
            eventIds.clear();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.isNull(2) && cursor.getInt(4) == 1) {
                            operations.add(ContentProviderOperation
                                    .newDelete(eventUri(cursor.getLong(0))).build());
                        } else if (appendEventUploadOperation(cursor, parentId, uploadBatch)) {
                            eventIds.add(cursor.getLong(0));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            if (eventIds.isEmpty()) {
                if (operations.isEmpty()) {
                    CalendarLog.debug(TAG, "uploadEvents(): nothing to upload in calendar "
                            + calendarId);
                    return true;
                }
                resolver.applyBatch("com.android.calendar", operations);
                operations.clear();
                continue;
            }
            CalendarLog.debug(TAG, "uploadEvents(): batch uploading, events: " + eventIds);
            UploadBatch.UploadBatchResult uploadResult = uploadBatch.fetchResult();
            CalendarLog.debug(TAG, "uploadEvents(): response result: "
                    + CalendarUtils.getResultLogString2(uploadResult));
            if (uploadResult.isSuccess() && uploadResult.itemCount() == eventIds.size()) {
                boolean isComplete = true;
                for (int i = 0; i < eventIds.size(); i++) {
                    if (!parseUploadEventResult(uploadResult.getItem(i), eventIds.get(i),
                            operations)) {
                        isComplete = false;
                    }
                }
                if (!operations.isEmpty()) {
                    resolver.applyBatch("com.android.calendar", operations);
                    operations.clear();
                }
                failTimes = isComplete ? 0 : CalendarUtils.increaseUnsuccessTime2(failTimes,
                        CalendarUtils.getResultLogString2(uploadResult), 10000L);
            } else if (uploadResult.isSuccess()) {
                // Results that cannot be matched to rows are not applied; the rows stay dirty.
                failTimes = CalendarUtils.increaseUnsuccessTime2(failTimes,
                        "uploadEvents(): response size " + uploadResult.itemCount()
                                + " for batch size " + eventIds.size(), 10000L);
            } else if (ResultCode.RETRIABLE_ERROR.equals(uploadResult.getCode())) {
                failTimes = CalendarUtils.increaseUnsuccessTime2(failTimes,
                        CalendarUtils.getResultLogString2(uploadResult),
                        uploadResult.getTimestamp());
            } else {
                CalendarLog.info(TAG, "uploadEvents(): stop. "
                        + CalendarUtils.getResultLogString2(uploadResult));
                return false;
            }
        }
    }

    /**
     * Adds the delete, create or update request for the event at the cursor. Returns false, adding
     * nothing, when its content cannot be built.
     */
    private static boolean appendEventUploadOperation(Cursor cursor, String parentId,
                                                      UploadBatch batch) {
        try {
            JSONObject json = eventCursorToJson(cursor);
            String syncId = cursor.getString(2);
            long eTag = cursor.getLong(5);
            if (cursor.getInt(4) == 1) {
                batch.add(syncClient.newDeleteRequest("event", syncId, eTag));
            } else if (syncId == null) {
                batch.add(syncClient.newCreateRequest("event", null, null, parentId, json));
            } else {
                batch.add(syncClient.newUpdateRequest("event", syncId, null, parentId, json, eTag));
            }
            return true;
        } catch (JSONException ex) {
            CalendarLog.error(TAG, "appendEventUploadOperation()", ex);
            return false;
        }
    }

    /**
     * Queues the local write-back for one upload result. Returns false when the event should be
     * sent again; an unretriable error sets sync_data5 instead, so the event is not sent again.
     * Under a conflict the server's record replaces the local content, as for calendars.
     */
    private static boolean parseUploadEventResult(SyncRequest.ItemResult itemResult,
                                                  long eventId, List operations) {
        Uri uri = eventUri(eventId);
        if (itemResult.isSuccess()) {
            SyncRecord record = ConflictPolicy.NONE.equals(itemResult.getConflictPolicy())
                    ? itemResult.getUploadedRecord() : itemResult.getServerRecord();
            CalendarLog.debug("CalSyncV:CalendarEventOps", "parseUploadEventResult(): "
                    + CalendarUtils.getRecordLogString2(record));
            if (RecordStatus.DELETED.equals(record.status)) {
                operations.add(ContentProviderOperation.newDelete(uri).build());
                return true;
            }
            ContentValues values = toEventValues(record.content);
            values.put("_sync_id", record.id);
            values.put("sync_data2", record.eTag);
            values.put("sync_data3", record.parentId);
            values.put("dirty", 0);
            values.put("deleted", 0);
            operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
            return true;
        }
        CalendarLog.info(TAG, "parseUploadEventResult(): fail to upload event " + eventId + ": "
                + CalendarUtils.getResultLogString2(itemResult));
        if (ResultCode.UNRETRIABLE_ERROR.equals(itemResult.getCode())) {
            operations.add(ContentProviderOperation.newUpdate(uri)
                    .withValue("sync_data5", 1).build());
            return true;
        }
        return false;
    }

    /**
     * Only queues the delete, through the sync-adapter URI. A null list is ignored.
     */
    public static void deleteEventBySyncId(ContentResolver resolver, Account account,
                                           String syncId, List operations) {
        if (operations == null) {
            return;
        }
        CalendarLog.debug(TAG, "deleteEventBySyncId(): delete event " + syncId);
        operations.add(ContentProviderOperation
                .newDelete(CalendarUtils.appendAccountParams(eventsUri, account))
                .withSelection("_sync_id=?", new String[]{syncId}).build());
    }

    /**
     * Whether a local event carries this sync id.
     */
    public static boolean eventExists(ContentResolver resolver, String syncId) {
        Cursor cursor = resolver.query(eventsUri, new String[]{"_id"}, "_sync_id=?",
                new String[]{syncId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Queues the insert of a downloaded event into the calendar whose record id is parentId.
     * During a resync an event that is already here is updated and marked instead. An event whose
     * calendar cannot be found is skipped.
     */
    public static void insertEvent(ContentResolver resolver, Account account, String syncId,
                                   long eTag, String parentId, List operations,
                                   JSONObject content, boolean isResync, ArrayList eventsMap)
            throws SyncException {
        if (isResync && eventExists(resolver, syncId)) {
            updateEvent(resolver, account, syncId, eTag, parentId, operations, content, true);
            return;
        }
        long calendarId = findCalendarId(resolver, parentId, eventsMap);
        if (calendarId < 0) {
            CalendarLog.info(TAG, "insertEvent(): no calendar " + parentId + " for event "
                    + syncId + ", skip");
            return;
        }
        CalendarLog.debug(TAG, "insertEvent(): insert event " + syncId);
        ContentValues values = serverValues(content, eTag, parentId, isResync);
        values.put("calendar_id", calendarId);
        values.put("_sync_id", syncId);
        operations.add(ContentProviderOperation
                .newInsert(CalendarUtils.appendAccountParams(eventsUri, account))
                .withValues(values).build());
    }

    // The event as the server holds it, clean, with its eTag and parent; a resync marks it seen,
    // which tells cleanupAfterResync to keep it.
    private static ContentValues serverValues(JSONObject content, long eTag, String parentId,
                                              boolean isResync) {
        ContentValues values = toEventValues(content);
        values.put("sync_data2", eTag);
        values.put("sync_data3", parentId);
        values.put("dirty", 0);
        if (isResync) {
            values.put("sync_data4", 1);
        }
        return values;
    }

    /**
     * Queues the update of the event with this sync id when the eTag differs from the stored one,
     * or always during a resync, which also marks it.
     */
    public static void updateEvent(ContentResolver resolver, Account account, String syncId,
                                   long eTag, String parentId, List operations,
                                   JSONObject content, boolean isResync) {
        Cursor cursor = resolver.query(eventsUri, new String[]{"_id", "sync_data2"},
                "_sync_id=?", new String[]{syncId}, null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            if (eTag == cursor.getLong(1) && !isResync) {
                CalendarLog.debug(TAG, "updateEvent(): event " + syncId + " unchanged, skip");
                return;
            }
            CalendarLog.debug(TAG, "updateEvent(): update event " + syncId);
            ContentValues values = serverValues(content, eTag, parentId, isResync);
            operations.add(ContentProviderOperation
                    .newUpdate(CalendarUtils.appendAccountParams(eventUri(cursor.getLong(0)), account))
                    .withValues(values).build());
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the account's events whose calendar is gone, such as the events of a calendar whose
     * record came down deleted or that a resync removed.
     */
    public static void cleanupEvents(ContentResolver resolver, Account account) {
        ArrayList<String> args = new ArrayList<>();
        args.add(account.name);
        StringBuilder selection = new StringBuilder("organizer=? AND calendar_id NOT IN (");
        Cursor cursor = resolver.query(CalendarSyncer.calendarsUri, new String[]{"_id"}, null,
                null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                selection.append(args.size() == 1 ? "?" : ",?");
                args.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        int count = resolver.delete(CalendarUtils.appendAccountParams(eventsUri, account),
                selection.append(")").toString(), args.toArray(new String[0]));
        CalendarLog.debug(TAG, "cleanupEvents(): deleted " + count + " event(s) without calendar");
    }

    /**
     * The local _id of the calendar with record id parentId, or -1. A calendar whose record has
     * not come down yet (it may follow its events) is fetched from the server and inserted first.
     * eventsMap keeps the parentId/_id pairs found during one download.
     */
    @SuppressWarnings("unchecked")
    private static long findCalendarId(ContentResolver resolver, String parentId,
                                       ArrayList eventsMap) throws SyncException {
        if (parentId == null) {
            return -1;
        }
        for (Object entry : eventsMap) {
            Pair<String, Long> pair = (Pair<String, Long>) entry;
            if (parentId.equals(pair.first)) {
                return pair.second;
            }
        }
        long calendarId = -1;
        Cursor cursor = resolver.query(CalendarSyncer.calendarsUri, new String[]{"_id"},
                "_sync_id=?", new String[]{parentId}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    calendarId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (calendarId < 0) {
            SyncRecord record = CalendarSyncer.fetchRecordBySyncId2(parentId);
            if (record != null && "calendar".equals(record.type)
                    && RecordStatus.NORMAL.equals(record.status)) {
                CalendarLog.debug(TAG, "findCalendarId(): insert fetched calendar " + parentId);
                ContentValues values = CalendarSyncer.toContentValues(record.content);
                values.put("_sync_id", record.id);
                values.put("cal_sync2", record.eTag);
                values.put("dirty", 0);
                values.put("sync_events", 1);
                Uri uri = resolver.insert(CalendarUtils.appendAccountParams(
                        CalendarSyncer.calendarsUri, account), values);
                calendarId = uri == null ? -1 : ContentUris.parseId(uri);
            }
        }
        if (calendarId >= 0) {
            eventsMap.add(new Pair<>(parentId, calendarId));
        }
        return calendarId;
    }

    /**
     * _id and _sync_id of each calendar of the account.
     */
    private static List<String[]> queryAccountCalendars(ContentResolver resolver) {
        List<String[]> calendars = new ArrayList<>();
        Cursor cursor = resolver.query(CalendarSyncer.calendarsUri,
                new String[]{"_id", "_sync_id"}, "account_type=? AND account_name=?",
                new String[]{account.type, account.name}, "_id");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    calendars.add(new String[]{cursor.getString(0), cursor.getString(1)});
                }
            } finally {
                cursor.close();
            }
        }
        return calendars;
    }

    /**
     * {_id, _sync_id} of the events that repeat another event of the same calendar with the same
     * title, start and end, not counting deleted ones. Of each such group the first event with a
     * sync id is kept, or the first one when none has a sync id.
     */
    private static List<String[]> findDuplicateEvents(ContentResolver resolver) {
        List<String[]> duplicates = new ArrayList<>();
        for (String[] calendar : queryAccountCalendars(resolver)) {
            Map<String, String[]> kept = new HashMap<>();
            Cursor cursor = resolver.query(eventsUri,
                    new String[]{"_id", "_sync_id", "title", "dtstart", "dtend"},
                    "calendar_id=? AND deleted=0", new String[]{calendar[0]}, "_id");
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    String key = cursor.getString(2) + "\n" + cursor.getString(3) + "\n"
                            + cursor.getString(4);
                    String[] event = new String[]{cursor.getString(0), cursor.getString(1)};
                    String[] first = kept.get(key);
                    if (first == null) {
                        kept.put(key, event);
                    } else if (first[1] == null && event[1] != null) {
                        kept.put(key, event);
                        duplicates.add(first);
                    } else {
                        duplicates.add(event);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return duplicates;
    }

    private static Uri eventUri(long eventId) {
        return CalendarUtils.appendAccountParams(ContentUris.withAppendedId(eventsUri, eventId),
                account);
    }

    /**
     * The organizer is the account, as for calendarCursorToJson's owner, so that downloaded events
     * belong to it. Keys must match those read back in toEventValues.
     */
    private static JSONObject eventCursorToJson(Cursor cursor) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("organizer", account.name);
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 6, "title");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 7, "eventLocation");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 8, "description");
        CalendarUtils.putLongIfNotNull(cursor, jsonObject, 9, "dtStart");
        CalendarUtils.putLongIfNotNull(cursor, jsonObject, 10, "dtEnd");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 11, "duration");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 12, "eventTimeZone");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 13, "allDay");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 14, "rrule");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 15, "exDate");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 16, "availability");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 17, "accessLevel");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 18, "eventStatus");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 19, "hasAlarm");
        return jsonObject;
    }

    /**
     * The inverse of eventCursorToJson. Keys absent from the JSON are not put. Null input throws.
     */
    private static ContentValues toEventValues(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("illegal event content");
        }
        ContentValues values = new ContentValues();
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "organizer", "organizer");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "title", "title");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "eventLocation", "eventLocation");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "description", "description");
        CalendarUtils.putLongFromJsonIfPresent(jsonObject, values, "dtStart", "dtstart");
        CalendarUtils.putLongFromJsonIfPresent(jsonObject, values, "dtEnd", "dtend");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "duration", "duration");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "eventTimeZone", "eventTimezone");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, values, "allDay", "allDay");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "rrule", "rrule");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, values, "exDate", "exdate");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, values, "availability", "availability");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, values, "accessLevel", "accessLevel");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, values, "eventStatus", "eventStatus");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, values, "hasAlarm", "hasAlarm");
        return values;
    }
}
