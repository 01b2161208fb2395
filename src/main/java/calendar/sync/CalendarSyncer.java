/*
 * Keeps calendars and events in the Android Calendar provider in step with a remote record service
 * reached through a RequestFactory. Download asks for pages of changes by sync token, turns
 * calendar and event records into ContentProviderOperations, applies each page and then stores
 * token, watermark and mode as JSON in the SyncState table. Upload queries dirty or never-synced
 * calendars a few rows at a time, sends them as one batch, and writes the returned sync id and
 * eTag back onto each row. Every method reads the static account and syncClient, so initialize
 * must run first. In resync mode every received row is marked; once paging ends, unmarked rows are
 * deleted and the marks are cleared.
 */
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
import android.text.TextUtils;

import app.config.SyncSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sync.ChangesRequest;
import sync.ConflictPolicy;
import sync.GetRequest;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so all callers share one account and one client; a second initialize
 * call replaces them for everyone.
 */
public abstract class CalendarSyncer {
    /**
     * Set by initialize and by getWaterMark2, then read for selection arguments, account-scoped
     * URIs and uploaded JSON. Most methods dereference it, so calling them before either setter
     * throws a NullPointerException.
     */
    private static Account account;
    /**
     * The same sync-adapter calendars URI with limit=10 added, used by uploadCalendar2 so each
     * query-and-upload pass asks for at most ten calendars.
     */
    public static final Uri calendarsLimitUri;
    /**
     * Column order is load-bearing: appendCalendarUploadOperation2 reads _sync_id at index 3, the
     * display name at 7, cal_sync2 (the eTag) at 22 and deleted at 23, and calendarCursorToJson
     * reads indices 8 through 21. Inserting or reordering entries silently shifts all of these
     * reads.
     */
    private static final String[] calendarProjection;
    /**
     * updateCalendar2 reads _id at index 0 and the stored eTag (cal_sync2) at index 4, so these
     * two positions must stay fixed.
     */
    public static final String[] calendarSyncProjection;
    /**
     * Client that builds every fetch, get and upload request; set only by initialize.
     */
    private static RequestFactory syncClient;
    /**
     * Carries caller_is_syncadapter=true, the Calendar provider flag that lets a sync adapter
     * write its own columns without the provider flagging rows as dirty.
     */
    public static final Uri syncStateUri;
    /**
     * getSyncStateData2 reads the data column at index 3 of this projection.
     */
    public static final String[] syncStateProjection;
    /**
     * Sync-adapter view of the calendars table; used for every calendar insert, update and delete
     * in this class.
     */
    public static final Uri calendarsUri;

    static {
        calendarsUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        Boolean.toString(true)).build();
        syncStateUri = CalendarContract.SyncState.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        Boolean.toString(true)).build();
        calendarsLimitUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter",
                        Boolean.toString(true))
                .appendQueryParameter("limit", String.valueOf(10)).build();
        calendarProjection = new String[]{
                "_id",
                "account_name",
                "account_type",
                "_sync_id",
                "dirty",
                "mutators",
                "name",
                "calendar_displayName",
                "calendar_color",
                "calendar_access_level",
                "visible",
                "calendar_location",
                "calendar_timezone",
                "ownerAccount",
                "isPrimary",
                "canOrganizerRespond",
                "canModifyTimeZone",
                "canPartiallyUpdate",
                "maxReminders",
                "allowedReminders",
                "allowedAvailability",
                "allowedAttendeeTypes",
                "cal_sync2",
                "deleted"
        };
        syncStateProjection = new String[]{
                "_id",
                "account_name",
                "account_type",
                "data"
        };
        calendarSyncProjection = new String[]{
                "_id",
                "dirty",
                "deleted",
                "_sync_id",
                "cal_sync2",
                "cal_sync3"
        };
    }

    /**
     * Appends one delete, create or update request for the cursor's current row and returns true
     * only when a request was added. uploadCalendar2 records the row id only on true, which keeps
     * the i-th id aligned with the i-th item result. A null or closed cursor, or a JSONException
     * while building the content, returns false.
     */
    private static boolean appendCalendarUploadOperation2(
            Cursor cursor,
            UploadBatch batch) {
        if (cursor == null || cursor.isClosed()) {
            return false;
        }
        try {
            // The JSON is built before the deleted check, so a malformed row fails here even when
            // it would only have produced a delete request.
            JSONObject json = calendarCursorToJson(cursor);
            String syncId = cursor.getString(3);
            long eTag = cursor.getLong(22);
            String name = buildCalendarDisplayName(cursor);
            // deleted=1 is checked first, so a deleted row is always sent as a delete request
            // carrying its stored sync id and eTag.
            if (cursor.getInt(23) == 1) {
                batch.add(syncClient.newDeleteRequest("calendar", syncId, eTag));
                return true;
            } else {
                // A row with no _sync_id has never been accepted by the server, so it goes up as a
                // create request.
                if (cursor.isNull(3)) {
                    batch.add(syncClient.newCreateRequest("calendar", syncId, name, null, json));
                    return true;
                } else {
                    // The stored eTag travels with the update; when the server disagrees, the
                    // outcome comes back as the item's ConflictPolicy, handled in
                    // parseUploadCalendarResult2.
                    batch.add(syncClient.newUpdateRequest("calendar", syncId, name, null, json, eTag));
                    return true;
                }
            }
        } catch (JSONException ex) {
            // The exception is logged and swallowed; false leaves the row dirty and out of this
            // batch, so a later pass can pick it up again.
            CalendarLog.error("CalSyncD:CalendarSyncer",
                    "appendCalendarUploadOperation()", ex);
            return false;
        }
    }

    /**
     * Finds calendars of the synced account type whose ownerAccount is not the current account
     * name, then resets them and their events to the never-synced state. Dirty is set to 1, sync
     * ids and sync columns are cleared, and ownerAccount is replaced by a local placeholder, so
     * the upload query's _sync_id IS NULL clause can select these calendars again. If the query
     * returns null or no rows, no batch is applied.
     */
    public static void cleanSyncTag2(ContentResolver resolver)
            throws OperationApplicationException, RemoteException {
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "cleanSyncTag(): START");
        ArrayList operations = new ArrayList();
        String[] ownerSelectionArgs = new String[2];
        ownerSelectionArgs[0] = account.name;
        ownerSelectionArgs[1] = "com.xiaomi";
        // Reads through the plain CONTENT_URI, not the sync-adapter URI, since only ids are needed
        // here.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{"_id"}, "ownerAccount<>? and " +
                        "account_type=?", ownerSelectionArgs, null);
        if (cursor != null) {
            // Ids are collected into a list first, and the cursor is closed in finally before any
            // operation is built, so no cursor stays open while the batch runs.
            List calendarIdList = new ArrayList(4);
            try {
                while (cursor.moveToNext()) {
                    CalendarLog.debug("CalSyncD:CalendarSyncer",
                            "cleanSyncTag(): clean calendar " + cursor.getLong(0));
                    calendarIdList.add(Long.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
            // One event update per calendar id, followed by a single calendar update that reuses
            // the query's selection, so calendars and their events are reset in the same batch.
            if (!calendarIdList.isEmpty()) {
                Iterator iterator = calendarIdList.iterator();
                while (iterator.hasNext()) {
                    long calendarId = ((Long) iterator.next()).longValue();
                    String[] eventSelectionArgs = new String[1];
                    eventSelectionArgs[0] = String.valueOf(calendarId);
                    // Clearing sync_data4 also removes any resync mark on these events, so they
                    // will not survive a later cleanupAfterResync unless they are marked again.
                    operations.add(ContentProviderOperation
                            .newUpdate(CalendarUtils.appendAccountParams(CalendarEventOps.eventsUri, account))
                            .withSelection("calendar_id=?", eventSelectionArgs)
                            .withValue("dirty", Integer.valueOf(1))
                            .withValue("_sync_id", null)
                            .withValue("sync_data2", null)
                            .withValue("sync_data3", null)
                            .withValue("sync_data4", null)
                            .build());
                }
                // Setting ownerAccount to a placeholder moves these calendars out of the
                // ownerAccount<>? match for the current name, so a second call will not touch them
                // again unless the name matches the placeholder.
                operations.add(ContentProviderOperation
                        .newUpdate(CalendarUtils.appendAccountParams(calendarsUri, account))
                        .withSelection("ownerAccount<>? and account_type=?", ownerSelectionArgs)
                        .withValue("dirty", Integer.valueOf(1))
                        .withValue("_sync_id", null)
                        .withValue("cal_sync2", null)
                        .withValue("cal_sync4", null)
                        .withValue("ownerAccount", "owner_account_local")
                        .build());
            } else {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "cleanSyncTag(): nothing to clean");
            }
        }
        // The batch is applied only when at least one operation was built, which avoids an empty
        // applyBatch call.
        if (!operations.isEmpty()) {
            resolver.applyBatch("com.android.calendar", operations);
        }
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "cleanSyncTag(): FINISH");
    }

    /**
     * Only queues a delete of calendars matching syncId; the caller applies the list. A null list
     * makes this a no-op, and rows matching nothing are simply not deleted.
     */
    private static void deleteCalendarBySyncId2(
            ContentResolver resolver,
            Account account,
            String syncId,
            List operations) {
        if (operations == null) {
            return;
        }
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "deleteCalendarBySyncId(): delete calendar " + syncId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(
                CalendarUtils.appendAccountParams(calendarsUri, account));
        String[] selectionArgs = new String[1];
        selectionArgs[0] = syncId;
        ContentProviderOperation operation = builder.withSelection("_sync_id=?",
                selectionArgs).build();
        operations.add(operation);
    }

    /**
     * Pages through server changes until the server reports no more, then returns true. It also
     * returns true at once when the sync setting is off. It returns false on an unretriable error,
     * auth failure or an unknown code, and throws SyncException when the token stops advancing.
     * Calendar records are applied one by one, event operations are applied once per page, and
     * sync state is saved after each page so later runs continue from the last page that was fully
     * applied.
     */
    public static boolean downloadRecords2(Context context)
            throws OperationApplicationException, RemoteException, SyncException, JSONException {
        if (!SyncSettings.isSyncEnabled(context,
                "brivator.kit.calendar.default.sync")) {
            CalendarLog.debug("CalSyncD:CalendarSyncer",
                    "downloadRecords(): should NOT downloadRecords, return");
            return true;
        }
        ContentResolver contentResolver = context.getContentResolver();
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "downloadRecords(): START");
        ArrayList operations = new ArrayList();
        // Mode and token come from two separate reads of the same sync state row; both fall back
        // to NORMAL and "" when the row is missing or unreadable.
        SyncMode modetype = getSyncType2(contentResolver);
        String syncToken = getSyncToken(contentResolver);
        ArrayList eventsMap = new ArrayList();
        boolean hasMore = true;
        long waterMark = 0L;
        // needResync comes only from the stored mode at start, or from a NEED_RESYNC reply later
        // in the loop. While it is true, deletions are ignored and every normal record is written
        // with a resync mark.
        boolean needResync = SyncMode.RESYNC.equals(modetype);
        int failedTime = 0;
        if (!needResync) {
            // In DEDUPLICATION mode the stored token is ignored and fetching starts from the empty
            // token, but modetype stays DEDUPLICATION and is saved with each page.
            if (SyncMode.DEDUPLICATION.equals(modetype)) {
                CalendarLog.info("CalSyncD:CalendarSyncer",
                        "downloadRecords(): sync state data of DEDUPLICATION type has not wiped.");
                syncToken = "";
            }
        }
        // Leaves only through the hasMore check at the bottom, or by return or throw inside the
        // body; retriable errors and NEED_RESYNC loop back with hasMore unchanged.
        while (true) {
            CalendarLog.debug("CalSyncD:CalendarSyncer",
                    "downloadRecords(): watermark: " + waterMark);
            ChangesRequest.ChangesResult changesResult = syncClient.fetchChanges(syncToken);
            CalendarLog.debug("CalSyncD:CalendarSyncer",
                    "downloadRecords(): " + CalendarUtils
                            .getResultLogString2(changesResult));
            if (changesResult.isSuccess()) {
                // Keeps the previous token to compare against the next one; if a reply hands back
                // the same token, for example "A" followed by "A", another request would fetch the
                // same page forever, so the method throws instead.
                String nowSyncToken = new String(syncToken);
                syncToken = changesResult.getNextToken();
                if (TextUtils.equals(nowSyncToken, syncToken)) {
                    throw new SyncException("syncToken do NOT change between 2 batches, stop");
                }
                waterMark = changesResult.getWatermark();
                hasMore = changesResult.isMore();
                // A page with no records is not an error; its token and watermark are still saved
                // below.
                if (changesResult.getRecordCount() == 0) {
                    CalendarLog.debug("CalSyncD:CalendarSyncer",
                            "downloadRecords(): get no record in response result");
                }
                // A successful page clears the failure counter built up by earlier retriable
                // errors.
                failedTime = 0;
                for (int i = 0; i < changesResult.getRecordCount(); i++) {
                    SyncRecord record = changesResult.getRecord(i);
                    CalendarLog.debug("CalSyncV:CalendarSyncer",
                            "downloadRecords(): " + CalendarUtils
                                    .getRecordLogString2(record));
                    String recordType = record.type;
                    String syncId = record.id;
                    long eTag = record.eTag;
                    RecordStatus status = record.status;
                    JSONObject content = record.content;
                    // Records with any status other than NORMAL or DELETED are not applied; each
                    // one feeds the same failure counter, with the fixed value passed in place of
                    // a server timestamp.
                    if (RecordStatus.NORMAL.equals(status)
                            || RecordStatus.DELETED.equals(status)) {
                        if ("calendar".equals(recordType)) {
                            // During a resync, deletions are skipped because cleanupAfterResync
                            // later deletes every row the resync did not mark.
                            if (RecordStatus.DELETED.equals(status)
                                    && !needResync) {
                                deleteCalendarBySyncId2(contentResolver, account,
                                        syncId, operations);
                            } else if (RecordStatus.NORMAL.equals(status)) {
                                updateCalendar2(contentResolver, account, syncId,
                                        eTag, operations, content,
                                        needResync);
                            }
                            // Calendar changes are applied right after each calendar record, while
                            // event operations keep accumulating until the end of the page.
                            contentResolver.applyBatch("com.android.calendar",
                                    operations);
                            operations.clear();
                        } else if ("event".equals(recordType)) {
                            if (RecordStatus.DELETED.equals(status)
                                    && !needResync) {
                                CalendarEventOps.deleteEventBySyncId(contentResolver, account,
                                        syncId, operations);
                            } else if (RecordStatus.NORMAL.equals(status)) {
                                String parentId = record.parentId;
                                // A missing event is inserted; during a resync every event goes
                                // through insertEvent with the resync flag, even when it already
                                // exists locally.
                                if (!CalendarEventOps.eventExists(contentResolver, syncId)
                                        || needResync) {
                                    // eventsMap is created once per download and passed to every
                                    // insertEvent call, so it accumulates across all pages.
                                    CalendarEventOps.insertEvent(contentResolver, account, syncId, eTag, parentId,
                                            operations, content, needResync, eventsMap);
                                } else {
                                    CalendarEventOps.updateEvent(contentResolver, account, syncId,
                                            eTag, parentId, operations, content, needResync);
                                }
                            }
                        } else {
                            // An unknown record type is logged and skipped; unlike an unknown
                            // status, it does not count as a failure.
                            CalendarLog.info("CalSyncD:CalendarSyncer",
                                    "downloadRecords(): empty or invalid type of record," +
                                            " skip this record: " + CalendarUtils
                                            .getRecordLogString2(
                                                    record));
                        }
                    } else {
                        failedTime = CalendarUtils.increaseUnsuccessTime2(failedTime,
                                "downloadRecords(): empty or invalid status of record: "
                                        + record, 10000L);
                    }
                }
                // The remaining queued operations of the page are applied before the page's sync
                // state is saved.
                contentResolver.applyBatch("com.android.calendar",
                        operations);
                operations.clear();
                // The page's token and watermark are saved with the current mode only after its
                // operations were applied, so an interrupted run never records progress past data
                // it did not write.
                saveSyncStateData2(contentResolver, modetype, syncToken, waterMark);
            } else {
                switch (changesResult.getCode()) {
                    // Retriable failure: the server's timestamp goes to the counter helper, and
                    // the loop then repeats the request with the same token because hasMore keeps
                    // its previous value (true before the first success).
                    case RETRIABLE_ERROR: {
                        long timeStamp = changesResult.getTimestamp();
                        failedTime = CalendarUtils.increaseUnsuccessTime2(failedTime,
                                CalendarUtils.getResultLogString2(changesResult),
                                timeStamp);
                        break;
                    }
                    case UNRETRIABLE_ERROR: {
                        CalendarLog.info("CalSyncD:CalendarSyncer",
                                "downloadRecords(): retriable: false, stop. " + CalendarUtils
                                        .getResultLogString2(changesResult));
                        // Unretriable errors end the download without saving anything more; pages
                        // already applied keep their saved state.
                        return false;
                    }
                    case AUTH_FAILED: {
                        CalendarLog.debug("CalSyncD:CalendarSyncer",
                                "downloadRecords(): auth failed");
                        return false;
                    }
                    // The token is too old: the loop switches to resync mode and starts over from
                    // the empty token. Rows written by earlier pages in this run are not marked,
                    // so the later cleanup can delete them unless the resync delivers them again.
                    case NEED_RESYNC: {
                        CalendarLog.info("CalSyncD:CalendarSyncer",
                                "downloadRecords(): sync token is too old, resync.");
                        modetype = SyncMode.RESYNC;
                        syncToken = "";
                        needResync = true;
                        break;
                    }
                    // Any other code ends the download with false, without cleanup.
                    default:
                        return false;
                }
            }
            if (!hasMore) {
                break;
            }
        }
        // Stores the last page's watermark as the sync tag under the same settings key that is
        // checked at the start of the method.
        if (!hasMore) {
            SyncSettings.saveSyncTag(context, waterMark,
                    "brivator.kit.calendar.default.sync");
        }
        // After a complete resync, unmarked local rows are removed and the mode is saved back as
        // NORMAL with the final token, so the next run fetches incrementally again.
        if (needResync) {
            cleanupAfterResync(contentResolver);
            modetype = SyncMode.NORMAL;
            saveSyncStateData2(contentResolver, modetype, syncToken, waterMark);
        }
        // Runs after every completed download, whatever the mode was.
        CalendarEventOps.cleanupEvents(contentResolver, account);
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "downloadRecords(): FINISH");
        return true;
    }

    /**
     * Returns the record, or throws on an unretriable error or once the counter from
     * increaseUnsuccessTime2 exceeds 5. AUTH_FAILED, NEED_RESYNC and any other code log and
     * throw.
     */
    public static SyncRecord fetchRecordBySyncId2(String syncId)
            throws SyncException {
        // Counts consecutive retriable failures; only the RETRIABLE_ERROR branch changes it, and
        // every other failure code throws at once.
        int failedTime = 0;
        while (failedTime <= 5) {
            GetRequest.GetResult fetchResult = syncClient.fetchRecord(syncId);
            CalendarLog.debug("CalSyncD:CalendarSyncer",
                    "fetchRecordBySyncId(): response result: " + CalendarUtils
                            .getResultLogString2(fetchResult));
            if (fetchResult.isSuccess()) {
                SyncRecord record = fetchResult.getRecord();
                CalendarLog.debug("CalSyncV:CalendarSyncer",
                        "fetchRecordBySyncId(): " + CalendarUtils
                                .getRecordLogString2(record));
                return record;
            } else {
                switch (fetchResult.getCode()) {
                    case UNRETRIABLE_ERROR: {
                        throw new SyncException("retriable is false when get record by syncId. "
                                + CalendarUtils
                                .getResultLogString2(fetchResult));
                    }
                    case RETRIABLE_ERROR: {
                        // The server-supplied timestamp is passed along with each retriable
                        // failure, the same way downloadRecords2 and uploadCalendar2 do it.
                        long timeStamp = fetchResult.getTimestamp();
                        failedTime = CalendarUtils.increaseUnsuccessTime2(failedTime,
                                CalendarUtils.getResultLogString2
                                        (fetchResult), timeStamp);
                        break;
                    }
                    case AUTH_FAILED: {
                        CalendarLog.debug("CalSyncD:CalendarSyncer",
                                "fetchRecordBySyncId(): auth failed");
                        throw new SyncException("fetchRecordBySyncId(): auth failed");
                    }
                    case NEED_RESYNC: {
                        CalendarLog.debug("CalSyncD:CalendarSyncer",
                                "fetchRecordBySyncId(): need resync");
                        throw new SyncException("fetchRecordBySyncId(): need resync");
                    }
                    default:
                        throw new SyncException("fetchRecordBySyncId(): fail to fetch record");
                }
            }
        }
        // Reached only after retries push failedTime above 5.
        throw new SyncException("fetchRecordBySyncId(): fail to fetch record");
    }

    /**
     * Returns the _id of the first calendar matching selectionArgs[0] as account type and
     * selectionArgs[1] as display name, or -1 when there is none. The array must hold at least
     * these two entries, since the query and the log message both read them. The id is read with
     * getInt, so a value beyond int range would be truncated.
     */
    public static int getCalendarId2(ContentResolver resolver, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(calendarsUri,
                    new String[]{"_id"}, "account_type=? AND calendar_displayName=?",
                    selectionArgs, null);
            // A null cursor and an empty result are treated the same way: both lead to -1.
            if ((cursor != null) && (cursor.moveToFirst())) {
                int calendarId = cursor.getInt(0);
                return calendarId;
            } else {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "getCalendarId(): target calendar does not exist. accountType:" +
                                selectionArgs[0] + ", displayName:" + selectionArgs[1]);
                return -1;
            }
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the name sent with upload requests as the display name, a comma, then the account
     * name. The local placeholder display name is first swapped for the synced one; for example
     * "Work" with account name "u1" gives "Work,u1".
     */
    private static String buildCalendarDisplayName(Cursor cursor) {
        StringBuilder builder = new StringBuilder();
        String displayName = cursor.getString(7);
        if ("calendar_displayname_local".equals(displayName)) {
            displayName = "calendar_displayname_xiaomi";
        }
        builder.append(displayName).append("," + account.name);
        return builder.toString();
    }

    /**
     * Reads the account's sync state row and always returns a JSONObject. Data without '#' is
     * parsed as JSON. Legacy data of the form type#token is converted, and the watermark is taken
     * from the token, which must itself be JSON; for example "T#{\"waterMark\":5}" becomes
     * syncType "T", waterMark 5 and syncToken "{\"waterMark\":5}". A missing row, a null cursor or
     * any JSONException gives an empty object. Empty data, or a legacy string that does not split
     * into two non-empty parts, throws IllegalArgumentException instead.
     */
    private static JSONObject getSyncStateData2(ContentResolver resolver) {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = account.name;
        selectionArgs[1] = account.type;
        Cursor cursor = resolver.query(syncStateUri,
                syncStateProjection, "account_name=? AND account_type=?",
                selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Index 3 of syncStateProjection is the data column holding the serialized
                    // state.
                    String syncStateData = cursor.getString(3);
                    if (TextUtils.isEmpty(syncStateData)) {
                        throw new IllegalArgumentException("empty sync state data");
                    }
                    JSONObject syncState;
                    try {
                        if (isNewSyncStateFormat(syncStateData)) {
                            CalendarLog.debug("CalSyncD:CalendarSyncer",
                                    "getSyncStateData(): data of version 4.1");
                            return new JSONObject(syncStateData);
                        }
                        // older format: "<syncType>#<syncToken>"
                        String[] parts = syncStateData.split("#");
                        // A token that itself contains '#' would split into more than two parts
                        // and be rejected as invalid here.
                        if (parts.length != 2
                                || TextUtils.isEmpty(parts[0])
                                || TextUtils.isEmpty(parts[1])) {
                            throw new IllegalArgumentException("invalid sync state data: "
                                    + syncStateData);
                        }
                        CalendarLog.debug("CalSyncD:CalendarSyncer",
                                "getSyncStateData(): data before version 4.1");
                        syncState = new JSONObject();
                        long waterMarkFromOldVersion = new JSONObject(parts[1])
                                .getLong("waterMark");
                        syncState.put("syncType", parts[0]);
                        syncState.put("waterMark", waterMarkFromOldVersion);
                        syncState.put("syncToken", parts[1]);
                        return syncState;
                    } catch (JSONException ex) {
                        // Callers read the empty object as NORMAL mode, an empty token and
                        // watermark 0, which leads to a fetch from the beginning.
                        return new JSONObject();
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new JSONObject();
    }

    /**
     * Returns "" when no token is stored, which downloadRecords2 sends as a request from the
     * start.
     */
    public static String getSyncToken(ContentResolver resolver) {
        JSONObject syncState = getSyncStateData2(resolver);
        return syncState.optString("syncToken", "");
    }

    /**
     * Matches the stored string against each mode's toString; a missing or unrecognised value
     * falls back to NORMAL.
     */
    public static SyncMode getSyncType2(ContentResolver resolver) {
        JSONObject syncState = getSyncStateData2(resolver);
        SyncMode syncMode = SyncMode.NORMAL;
        String syncModeString = syncState.optString("syncType",
                syncMode
                        .toString());
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "getSyncType(): " + syncModeString);
        if (SyncMode.DEDUPLICATION.toString().equals(syncModeString)) {
            syncMode = SyncMode.DEDUPLICATION;
        } else if (SyncMode.RESYNC.toString().equals(syncModeString)) {
            syncMode = SyncMode.RESYNC;
        }
        return syncMode;
    }

    /**
     * Also stores the given account in the shared static field, so it can stand in for
     * initialize's account setting. Returns 0 whenever the stored mode is not NORMAL, because a
     * resync or deduplication run has no stable watermark to report.
     */
    public static long getWaterMark2(Context context,
                                     Account account) {
        CalendarSyncer.account = account;
        ContentResolver contentResolver = context.getContentResolver();
        JSONObject syncState = getSyncStateData2(contentResolver);
        SyncMode syncMode = getSyncType2(contentResolver);
        if (!SyncMode.NORMAL.equals(syncMode)) {
            CalendarLog.debug("CalSyncD:CalendarSyncer",
                    "getWaterMark(): nothing to get. syncType:" + syncMode.toString());
            return 0L;
        }
        // The watermark is read from the first query's JSON, while the mode check above runs a
        // second query of the same row.
        long waterMark = syncState.optLong("waterMark", 0L);
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "getWaterMark(): " + waterMark);
        return waterMark;
    }

    /**
     * Must run before any other method here, because every request and every account-scoped URI
     * depends on these two fields.
     */
    public static void initialize(RequestFactory syncClient, Account account) {
        CalendarSyncer.syncClient = syncClient;
        CalendarSyncer.account = account;
    }

    /**
     * Any string without '#' counts as the JSON format; getSyncStateData2 rejects empty data
     * before calling this.
     */
    private static boolean isNewSyncStateFormat(String syncStateData) {
        return (syncStateData == null) || !syncStateData.contains("#");
    }

    /**
     * Builds the upload content for the current row of a calendarProjection cursor. Account, name,
     * display name and ownerAccount are fixed values or the current account name, not the row's
     * own values. The remaining fields are copied from indices 8 to 21 only when non-null,
     * skipping index 13. The JSON keys, including the singular maxReminder, allowedReminder and
     * allowedAttendeeType, must match the keys that toContentValues reads back.
     */
    private static JSONObject calendarCursorToJson(Cursor cursor) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountName", account.name);
        jsonObject.put("accountType", "com.xiaomi");
        jsonObject.put("name", "Xiaomi Calendar");
        jsonObject.put("calendarDisplayName", "calendar_displayname_xiaomi");
        jsonObject.put("ownerAccount", account.name);
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 8, "calendarColor");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 9, "calendarAccessLevel");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 10, "visible");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 11, "calendarLocation");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 12, "calendarTimeZone");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 14, "isPrimary");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 15, "canOrganizerRespond");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 16, "canModifyTimeZone");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 17, "canPartiallyUpdate");
        CalendarUtils.putIntIfNotNull(cursor, jsonObject, 18, "maxReminder");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 19, "allowedReminder");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 20, "allowedAvailability");
        CalendarUtils.putStringIfNotNull(cursor, jsonObject, 21, "allowedAttendeeType");
        return jsonObject;
    }

    /**
     * Queues an update that sets cal_sync5 to true, or clears it when error is false.
     * uploadCalendar2 selects only rows where cal_sync5 IS NULL, so a marked calendar is left out
     * of every later upload until the mark is cleared.
     */
    private static void markCalendarError(long calendarId, ArrayList operations, boolean error) {
        CalendarLog.debug("CalSyncD:CalendarSyncer", "markCalendarErrorInfo(): mark calendar " +
                calendarId + " error");
        ContentValues values = new ContentValues();
        if (error) {
            values.put("cal_sync5", Boolean.TRUE);
        } else {
            values.putNull("cal_sync5");
        }
        Uri uri = CalendarUtils.appendAccountParams(ContentUris.withAppendedId
                (calendarsUri, calendarId),
                account);
        ContentProviderOperation operation = ContentProviderOperation
                .newUpdate(uri)
                .withValues(values).build();
        operations.add(operation);
    }

    /**
     * Finishes a resync in two batches: the first deletes calendars of the synced type for this
     * account that have no cal_sync4 mark, and events whose organizer is the account name that
     * have no sync_data4 mark. The second clears both marks. The order matters: clearing the marks
     * first would make the delete remove every row. Events are matched by organizer, not by
     * calendar.
     */
    private static void cleanupAfterResync(ContentResolver contentResolver)
            throws OperationApplicationException, RemoteException {
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): START");
        String[] eventSelectionArgs = new String[1];
        String[] calendarSelectionArgs = new String[2];
        calendarSelectionArgs[0] = "com.xiaomi";
        calendarSelectionArgs[1] = account.name;
        eventSelectionArgs[0] = account.name;
        ArrayList operations = new ArrayList();
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): delete unmarked calendars");
        // updateCalendar2 sets cal_sync4=1 on every calendar written during a resync, so a null
        // mark here means the server did not return that calendar.
        operations.add(ContentProviderOperation
                .newDelete(
                        CalendarUtils.appendAccountParams(
                                calendarsUri, account))
                .withSelection("account_type=? AND account_name=? AND cal_sync4 IS NULL",
                        calendarSelectionArgs).build());
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): delete unmarked events");
        operations.add(ContentProviderOperation
                .newDelete(
                        CalendarUtils.appendAccountParams(
                                CalendarEventOps.eventsUri, account))
                .withSelection("organizer=? AND sync_data4 IS NULL", eventSelectionArgs).build());
        if (!operations.isEmpty()) {
            contentResolver.applyBatch("com.android.calendar", operations);
            operations.clear();
        }
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): clean marks of calendars");
        // Marks are cleared only on rows that still carry one, so the next resync starts with
        // every row unmarked.
        ContentValues calendarValues = new ContentValues();
        calendarValues.putNull("cal_sync4");
        operations.add(ContentProviderOperation
                .newUpdate(
                        CalendarUtils.appendAccountParams(
                                calendarsUri, account))
                .withSelection("account_type=? AND account_name=? AND cal_sync4 IS NOT NULL",
                        calendarSelectionArgs)
                .withValues(calendarValues).build());
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): clean marks of events");
        ContentValues eventValues = new ContentValues();
        eventValues.putNull("sync_data4");
        operations.add(ContentProviderOperation
                .newUpdate(
                        CalendarUtils.appendAccountParams(
                                CalendarEventOps.eventsUri, account))
                .withSelection("organizer=? AND sync_data4 IS NOT NULL", eventSelectionArgs)
                .withValues(eventValues).build());
        if (!operations.isEmpty()) {
            contentResolver.applyBatch("com.android.calendar", operations);
            operations.clear();
        }
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "operationAfterReSync(): FINISH");
    }

    /**
     * Copies calendar fields from server JSON into provider columns, renaming keys as it goes, for
     * example maxReminder to maxReminders. Keys absent from the JSON are left out of the values,
     * so an update leaves those columns unchanged. Null input throws IllegalArgumentException, and
     * nothing in this class catches it.
     */
    public static ContentValues toContentValues(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("illegal calendar content");
        }
        ContentValues contentValues = new ContentValues();
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "accountName", "account_name");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "accountType", "account_type");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "name", "name");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "calendarDisplayName", "calendar_displayName");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "calendarColor", "calendar_color");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "calendarAccessLevel", "calendar_access_level");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "visible", "visible");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "calendarLocation", "calendar_location");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "calendarTimeZone", "calendar_timezone");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "ownerAccount", "ownerAccount");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "isPrimary", "isPrimary");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "canOrganizerRespond", "canOrganizerRespond");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "canModifyTimeZone", "canModifyTimeZone");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "canPartiallyUpdate", "canPartiallyUpdate");
        CalendarUtils.putIntFromJsonIfPresent(jsonObject, contentValues
                , "maxReminder", "maxReminders");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "allowedReminder", "allowedReminders");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "allowedAvailability", "allowedAvailability");
        CalendarUtils.putStringFromJsonIfPresent(jsonObject, contentValues
                , "allowedAttendeeType", "allowedAttendeeTypes");
        return contentValues;
    }

    /**
     * Turns one upload item result into a local operation for the given calendar row and returns
     * true only when an operation reflecting the server's record was queued. With no conflict, the
     * uploaded record is used; otherwise the server's record is taken and overwrites the local
     * row. A DELETED record deletes the local row, and a NORMAL record rewrites it with the server
     * content, sync id, eTag and dirty=0.
     */
    private static boolean parseUploadCalendarResult2(Account account,
                                                      SyncRequest.ItemResult itemResult,
                                                      long calendarId, ArrayList operations) {
        if (itemResult.isSuccess()) {
            SyncRecord record;
            ConflictPolicy policy = itemResult.getConflictPolicy();
            if (ConflictPolicy.NONE.equals(policy)) {
                record = itemResult.getUploadedRecord();
            } else {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "parseUploadCalendarResult(): conflict, type: " + policy);
                record = itemResult.getServerRecord();
            }
            CalendarLog.debug("CalSyncV:CalendarSyncer",
                    "parseUploadCalendarResult(): " + CalendarUtils.getRecordLogString2(record));
            String syncId = record.id;
            long eTag = record.eTag;
            RecordStatus status = record.status;
            Uri uri = ContentUris.withAppendedId(calendarsUri, calendarId);
            uri = CalendarUtils.appendAccountParams(uri, account);
            if (RecordStatus.DELETED.equals(status)) {
                CalendarLog.debug("CalSyncD:CalendarSyncer", "parseUploadCalendarResult" +
                        "(): delete calendar " + calendarId + ":" + syncId);
                operations.add(ContentProviderOperation.newDelete(uri).build());
                return true;
            }
            if (RecordStatus.NORMAL.equals(status)) {
                CalendarLog.debug("CalSyncD:CalendarSyncer", "parseUploadCalendarResult(): " +
                        "update calendar " + calendarId + ":" + syncId);
                ContentValues contentValues = toContentValues(record.content);
                // Writing _sync_id, clearing dirty and storing the eTag in cal_sync2 take the row
                // out of the upload query's dirty=1 OR _sync_id IS NULL selection.
                contentValues.put("_sync_id", syncId);
                contentValues.put("dirty", 0);
                contentValues.put("cal_sync2", eTag);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(contentValues).build());
                CalendarLog.debug("CalSyncD:CalendarSyncer", "parseUploadCalendarResult" +
                        "(): update local calendar, " + "calendarId:" + calendarId + ", syncId:" +
                        syncId + ", eTag: " + eTag);
                return true;
            }
            CalendarLog.info("CalSyncD:CalendarSyncer", "empty or invalid status of record: "
                    + CalendarUtils.getRecordLogString2(record));
            // A successful item whose status is neither DELETED nor NORMAL queues nothing, so the
            // row stays dirty and will be picked up on the next pass.
            return false;
        }
        CalendarLog.info("CalSyncD:CalendarSyncer", "parseUploadCalendarResult(): " +
                "fail to upload single calendar: " + CalendarUtils.getResultLogString2(itemResult));
        switch (itemResult.getCode()) {
            // Only an unretriable item is flagged with cal_sync5, which removes it from later
            // upload queries; every other failure leaves the row as it is, so it is retried.
            case UNRETRIABLE_ERROR: {
                markCalendarError(calendarId, operations, true);
                return false;
            }
            case NEED_RESYNC: {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "parseUploadCalendarResult(): need resync");
                return false;
            }
            // Auth failure only logs here and falls through to return false.
            case AUTH_FAILED: {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "parseUploadCalendarResult(): auth failed");
            }
        }
        return false;
    }

    /**
     * Saves the state as version 4.1 JSON holding mode, watermark and token. An existing row is
     * updated when the token is non-empty and deleted when it is empty. With no row, a new one is
     * inserted only when the token is non-empty or the mode is DEDUPLICATION; otherwise nothing is
     * written. A null token throws, and a null cursor saves nothing.
     */
    public static void saveSyncStateData2(ContentResolver resolver,
                                          SyncMode mode,
                                          String syncToken, long watermark) throws JSONException {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = account.name;
        selectionArgs[1] = account.type;
        if (syncToken == null) {
            throw new IllegalArgumentException("syncToken is null when saving.");
        }
        JSONObject syncState = new JSONObject();
        syncState.put("syncStateVersion", "4.1");
        syncState.put("syncType", mode.toString());
        syncState.put("waterMark", watermark);
        // The log line is written before the token is added, so the token never appears in the
        // log.
        CalendarLog.debug("CalSyncD:CalendarSyncer", "saveSyncStateData(): " +
                syncState.toString());
        syncState.put("syncToken", syncToken);
        Cursor cursor = resolver.query(CalendarUtils.appendAccountParams(
                syncStateUri, account),
                new String[]{"_id"},
                "account_name=? AND account_type=?",
                selectionArgs,
                null);
        if (cursor == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            Uri uri = CalendarUtils.appendAccountParams(
                    syncStateUri, account);
            if (cursor.moveToFirst()) {
                if (!TextUtils.isEmpty(syncToken)) {
                    CalendarLog.debug("CalSyncD:CalendarSyncer", "saveSyncStateData" +
                            "(): syncStateData exists in database, update it");
                    values.put("data", syncState.toString());
                    resolver.update(uri,
                            values, "account_name=? AND account_type=?", selectionArgs);
                    return;
                }
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "saveSyncStateData(): sync token is " +
                                "empty, so delete the syncStateData in database");
                // Deleting the row makes later reads fall back to NORMAL mode with an empty token.
                resolver.delete(uri, "account_name=? AND account_type=?", selectionArgs);
                return;

            }
            if (!TextUtils.isEmpty(syncToken) || SyncMode.DEDUPLICATION.equals(mode)) {
                CalendarLog.debug("CalSyncD:CalendarSyncer", "saveSyncStateData" +
                        "(): syncStateData does NOT exist in database, insert one");
                values.put("data", syncState.toString());
                values.put("account_name", account.name);
                values.put("account_type", account.type);
                resolver.insert(uri, values);
                return;

            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Queues an insert or an update for a downloaded calendar record, matched by _sync_id with no
     * account filter. A new calendar is inserted with sync_events=1. An existing one is updated
     * only when the server eTag differs from the stored cal_sync2, or during a resync. In a
     * resync, cal_sync4=1 is also set so cleanupAfterResync keeps the row. Null content throws
     * from toContentValues, and that exception is not caught here.
     */
    private static void updateCalendar2(ContentResolver resolver,
                                        Account account,
                                        String syncId,
                                        long eTag,
                                        List list,
                                        JSONObject calendarContent,
                                        boolean isResync) {
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "updateCalendar(): update calendar " + syncId);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = syncId;
        Cursor cursor = resolver.query(calendarsUri,
                calendarSyncProjection, "_sync_id=?", selectionArgs, null);
        // A null cursor drops the record without queuing anything and without any error.
        if (cursor == null) {
            return;
        }
        try {
            ContentValues calendarContentValues = toContentValues(calendarContent);
            // The server eTag is stored in cal_sync2, and dirty=0 keeps this download from being
            // sent back up as a local change.
            calendarContentValues.put("cal_sync2", eTag);
            calendarContentValues.put("dirty", 0);
            if (isResync) {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "updateCalendar(): calendar " + syncId + " resync");
                calendarContentValues.put("cal_sync4", 1);
            }
            if (!cursor.moveToFirst()) {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "updateCalendar(): new record " + syncId + ", insert it");
                calendarContentValues.put("_sync_id", syncId);
                calendarContentValues.put("sync_events", Integer.valueOf(1));
                ContentProviderOperation insertOp = ContentProviderOperation
                        .newInsert(CalendarUtils.appendAccountParams(calendarsUri, account))
                        .withValues(calendarContentValues).build();
                list.add(insertOp);
                return;
            } else {
                CalendarLog.debug("CalSyncD:CalendarSyncer", "updateCalendar(): calendar " +
                        syncId + " exist, update it");
                // column 4 of calendarSyncProjection is the stored eTag (cal_sync2)
                if (eTag != cursor.getLong(4) || isResync) {
                    // The update targets the first matching row's _id, read with getInt; other
                    // rows sharing the same sync id are not touched.
                    Uri updateUri = ContentUris.withAppendedId(calendarsUri, cursor.getInt(0));
                    updateUri = CalendarUtils.appendAccountParams(updateUri, account);
                    ContentProviderOperation updateOp = ContentProviderOperation
                            .newUpdate(updateUri)
                            .withValues(calendarContentValues).build();
                    list.add(updateOp);
                    return;
                } else {
                    // Equal eTags mean the local row already holds this version, for example
                    // stored 7 and server 7, so nothing is queued.
                    CalendarLog.debug("CalSyncD:CalendarSyncer", "updateCalendar(): local " +
                            "watermark(" + eTag + ") is same with server watermark, skip.");
                    return;
                }
            }
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Uploads pending calendars in passes of up to ten rows until a query finds nothing left, then
     * returns true. Each pass builds one batch and, on success, writes every item result back in
     * one applyBatch. An unretriable error, auth failure, resync request or unknown code returns
     * false. The loop has no pass limit of its own: it advances only as results clear dirty rows
     * or flag them with cal_sync5, and failTimes is only passed through increaseUnsuccessTime2.
     */
    public static boolean uploadCalendar2(ContentResolver resolver)
            throws OperationApplicationException, RemoteException, SyncException {
        CalendarLog.debug("CalSyncD:CalendarSyncer",
                "uploadCalendar(): START");
        // Two account type and display name pairs are selected, the synced pair and the local
        // pair, so calendars created before the account was synced are uploaded too.
        String[] selectionArgs = new String[4];
        selectionArgs[0] = "com.xiaomi";
        selectionArgs[1] = "calendar_displayname_xiaomi";
        selectionArgs[2] = "LOCAL";
        selectionArgs[3] = "calendar_displayname_local";
        ArrayList calendarIds = new ArrayList();
        int failTimes = 0;
        while (true) {
            Cursor cursor = resolver.query(calendarsLimitUri,
                    calendarProjection,
                    "((account_type=? AND calendar_displayName=?) " +
                            "OR (account_type=? AND calendar_displayName=?)) AND" +
                            " (dirty=1 OR _sync_id IS NULL ) AND (cal_sync5 IS NULL)",
                    selectionArgs, null);
            UploadBatch uploadBatch = syncClient.newUploadBatch();
            // Ids are reset on every pass so each position matches the item result of the batch
            // built in that same pass.
            calendarIds.clear();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        boolean appendResult = appendCalendarUploadOperation2
                                (cursor, uploadBatch);
                        if (appendResult) {
                            calendarIds.add(Long.valueOf(cursor.getLong(0)));
                        }
                    }
                } finally {
                    if ((cursor != null) && (!cursor.isClosed())) {
                        cursor.close();
                    }
                }
            }
            // An empty id list, whether from no rows or from every append failing, ends the upload
            // with true.
            if (!calendarIds.isEmpty()) {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "uploadCalendar(): batch uploading, calendars: " + calendarIds);
                UploadBatch.UploadBatchResult uploadResult = uploadBatch.fetchResult();
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "uploadCalendar(): response result: " +
                                CalendarUtils.getResultLogString2(uploadResult));
                if (uploadResult.isSuccess()) {
                    // When counts differ, results cannot be paired with rows, so nothing is
                    // applied; the rows stay dirty and are queried again on the next pass.
                    if (uploadResult.itemCount() != calendarIds.size()) {
                        failTimes = CalendarUtils.increaseUnsuccessTime2(failTimes,
                                "uploadCalendar(): " +
                                        "calendar batch upload response size not equal. " +
                                        "batch size:" + calendarIds.size() +
                                        ", response size" +
                                        uploadResult.itemCount(),
                                10000L);
                    } else {
                        ArrayList operations = new ArrayList();
                        //是否完全上传成功
                        boolean isComplete = true;
                        // Pairs item i with calendarIds[i], which holds because an id is added
                        // only when appendCalendarUploadOperation2 actually appended a request.
                        for (int i = 0; i < calendarIds.size(); i++) {
                            SyncRequest.ItemResult itemResult = uploadResult.getItem(i);
                            long calendarId = ((Long) calendarIds.get(i)).longValue();
                            boolean singResult = parseUploadCalendarResult2(account,
                                    itemResult, calendarId, operations);
                            if (!singResult) {
                                isComplete = false;
                            }
                        }
                        // All write-backs for the pass go in one batch after every item is parsed.
                        if (!operations.isEmpty()) {
                            resolver.applyBatch("com.android.calendar", operations);
                            operations.clear();
                        }
                        // Any failed item counts the whole pass as one failure; a fully successful
                        // pass resets the counter.
                        if (!isComplete) {
                            failTimes = CalendarUtils.increaseUnsuccessTime2
                                    (failTimes, CalendarUtils
                                            .getResultLogString2(uploadResult),
                                            10000L);
                        } else {
                            failTimes = 0;
                        }
                    }
                } else {
                    switch (uploadResult.getCode()) {
                        case UNRETRIABLE_ERROR: {
                            CalendarLog.info("CalSyncD:CalendarSyncer",
                                    "uploadCalendar(): retriable: false, stop. " + CalendarUtils
                                            .getResultLogString2(uploadResult));
                            return false;
                        }
                        case AUTH_FAILED: {
                            CalendarLog.debug("CalSyncD:CalendarSyncer",
                                    "uploadCalendar: auto failed");
                            return false;
                        }
                        // Retriable batch errors pass the server timestamp and then re-query,
                        // which picks up the same pending rows again.
                        case RETRIABLE_ERROR: {
                            long timestamp = uploadResult.getTimestamp();
                            failTimes = CalendarUtils.increaseUnsuccessTime2(failTimes,
                                    CalendarUtils.getResultLogString2(uploadResult),
                                    timestamp);
                            break;
                        }
                        case NEED_RESYNC: {
                            CalendarLog.debug("CalSyncD:CalendarSyncer", "uploadCalendar: need resync");
                            return false;
                        }
                        default:
                            return false;
                    }
                }
            } else {
                CalendarLog.debug("CalSyncD:CalendarSyncer",
                        "uploadCalendar(): nothing to upload");
                CalendarLog.debug("CalSyncD:CalendarSyncer", "uploadCalendar(): FINISH");
                return true;
            }

        }
    }
}
