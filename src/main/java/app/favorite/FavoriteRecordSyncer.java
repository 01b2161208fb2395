/*
 * Keeps local favorite rows in step with a cloud record service in both directions. sync first
 * pushes each table's dirty rows in batches of at most ten and writes back the server ids, tags
 * and conflict outcomes. It then pulls server changes page by page from a stored sync token and
 * turns them into local inserts, updates and deletes. Every helper reads the static context,
 * resolver, request factory and type list, so init must run before sync. sync sets the resolver
 * and rebuilds the type list before anything else uses them.
 */
package app.favorite;

import assistant.QueryConfig;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import app.config.SyncSettings;
import app.media.CloudSyncLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import sync.ChangesRequest;
import sync.ConflictPolicy;
import sync.RecordStatus;
import sync.RequestFactory;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavoriteRecordSyncer {
    private static Context context;
    private static ContentResolver resolver;
    private static RequestFactory syncClient;
    /**
     * Raw list whose entries are QueryConfig objects, cast on each read. It is rebuilt on every
     * sync call, and its order sets the order in which tables are uploaded.
     */
    private static List favoriteTypes;

    public static void init(RequestFactory syncClientInstance, Context contextInstance) {
        syncClient = syncClientInstance;
        context = contextInstance;
    }

    /**
     * Returns the download result, or false when any of the caught exceptions escapes the upload
     * or download steps. Failures are logged rather than rethrown.
     */
    public static boolean sync(ContentResolver contentResolver) {
        resolver = contentResolver;
        initFavoriteTypes();
        try {
            // declares the checked exceptions handled below
            if (false) {
                throw (IOException) null;
            }
            if (false) {
                throw (BadPaddingException) null;
            }
            if (false) {
                throw (IllegalBlockSizeException) null;
            }
            if (false) {
                throw (JSONException) null;
            }
            // Return values of uploadFavoriteRecord are ignored, so an upload stopping early for
            // one table still lets the next table and the download run.
            for (Object type: favoriteTypes) {
                uploadFavoriteRecord((QueryConfig) type);
            }
            return downloadRecords4();
        } catch (IOException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "IOException", e);
        } catch (BadPaddingException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "BadPaddingException", e);
        } catch (IllegalBlockSizeException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "IllegalBlockSizeException", e);
        } catch (JSONException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "JSONException", e);
        } catch (RemoteException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "RemoteException", e);
        } catch (OperationApplicationException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "OperationApplicationException", e);
        } catch (SyncException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "SyncException", e);
        } catch (SQLiteException e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "SQLiteException", e);
        }
        // Reached only after one of the exceptions above was caught and logged.
        return false;
    }

    /**
     * Queues at most one local operation for the row with local id recordId. Returns true when a
     * row was updated or deleted from the result. Returns false when nothing usable came back,
     * which marks the whole batch as unsuccessful in the caller.
     */
    private static boolean parseUploadResult3(QueryConfig favoriteType, SyncRequest.ItemResult itemResult,
                                              long recordId, ArrayList operationList) {
        if (itemResult.isSuccess()) {
            SyncRecord record;
            ConflictPolicy conflictPolicy = itemResult.getConflictPolicy();
            // On any conflict policy other than NONE, the server's copy wins and is written
            // locally in place of what was uploaded.
            if (!ConflictPolicy.NONE.equals(conflictPolicy)) {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "parseUploadResult(): conflict, type: " + conflictPolicy);
                record = itemResult.getServerRecord();
            } else {
                record = itemResult.getUploadedRecord();
            }
            RecordStatus status = record.status;
            // Local changes address the row by its local _id, for example recordUri/42, not by the
            // cloud id.
            Uri newUri = Uri.withAppendedPath(favoriteType.getUri(), String.valueOf(recordId));
            if (RecordStatus.DELETED.equals(status)) {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "parseUploadResult(): delete record " + recordId + ":" + record.id);
                // A record the server reports as deleted is removed locally outright rather than
                // being marked.
                operationList.add(ContentProviderOperation.newDelete(newUri).build());

            } else if (RecordStatus.NORMAL.equals(status)) {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "parseUploadResult(): update record " + recordId + ":" + record.id);
                JSONObject recordContent = record.content;
                ContentValues values = jsonToValues(favoriteType.getName(), recordContent);
                values.put("cid", record.id);
                values.put("ctag", record.eTag);
                // Clearing cdirty and unretriable_error takes the row out of the next upload query
                // until it is edited again.
                values.put("cdirty", 0);
                values.put("unretriable_error", 0);
                operationList.add(ContentProviderOperation.newUpdate(newUri).withValues(values).build());
            } else {
                CloudSyncLog.logError("FavoriteRecordSyncer", "empty or invalid status of record: "
                        + FavoriteRecordUtils.recordToLogString(record));
                return false;
            }
            return true;
        }
        CloudSyncLog.logError("FavoriteRecordSyncer", "parseUploadResult(): fail to upload single favorite: "
                + FavoriteRecordUtils.resultToLogString(itemResult));
        // Only UNRETRIABLE_ERROR queues a local change; auth failures, resync requests and every
        // other code leave the row untouched and dirty.
        switch (itemResult.getCode()) {
            case UNRETRIABLE_ERROR:
                Uri newUri = Uri.withAppendedPath(favoriteType.getUri(), String.valueOf(recordId));
                // The row is re-read in full because the update rewrites all of its converted
                // values, not just the error flag.
                Cursor cursor = resolver.query(newUri, favoriteType.getProjection(), null, null, null);
                try {
                    if (null != cursor && cursor.moveToFirst()) {
                        ContentValues values = cursorToValues(favoriteType.getName(), cursor);
                        if (null != values) {
                            values.put("unretriable_error", 1);
                            // A row with version 5 and unretriable_error 1 fails both branches of
                            // the upload selection, so it is not retried until these values
                            // change.
                            values.put("version", 5);
                            operationList.add(ContentProviderOperation.newUpdate(newUri).withValues(values).build());
                            return true;
                        }
                    }
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
                // The row vanished or could not be converted, so no operation is queued.
                return false;
            case AUTH_FAILED:
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "parseUploadResult(): auth failed");
                return false;
            case NEED_RESYNC:
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "parseUploadResult(): need resync");
                return false;
            default:
                return false;
        }
    }

    /**
     * Repeatedly queries dirty rows, sends up to ten per batch and applies the results locally.
     * The loop runs until no rows remain or the current batch stays unresolved with no further
     * rows. Returns false only when a whole batch fails with a code other than RETRIABLE_ERROR.
     */
    public static boolean uploadFavoriteRecord(QueryConfig favoriteType) throws OperationApplicationException, RemoteException, SyncException {
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "uploadFavoriteRecord: START");

        String uniqKey;

        boolean hasMore = false;
        int unsuccessTime = 0;
        ArrayList<Long> uploadedIds = new ArrayList<>();
        Cursor cursor = null;
        do {
            // Picks rows with cdirty 1 and either version other than 5, or version 5 with no
            // unretriable error. For example, a version 3 row is always picked, but a version 5
            // row with unretriable_error 1 is skipped.
            cursor = resolver.query(favoriteType.getUri(), favoriteType.getProjection(),
                    "cdirty = ? and ((unretriable_error = 0 and version = 5) or (version != 5))",
                    new String[]{String.valueOf(1)},
                    null);

            UploadBatch uploadRequest = syncClient.newUploadBatch();
            // Each pass rebuilds the batch from a fresh query, so ids from an earlier failed pass
            // are replaced by whatever is dirty now.
            uploadedIds.clear();
            if (cursor != null) {
                CloudSyncLog.logInfoFormat("FavoriteRecordSyncer", "cursor_count:", String.valueOf(cursor.getCount()));
                try {
                    // moveToNext runs before the size check. With 11 matching rows, the loop stops
                    // with the cursor on row 11 after ten were added. With exactly 10, moveToNext
                    // returns false and the cursor ends after the last row.
                    while (cursor.moveToNext() && uploadedIds.size() < 10) {
                        uniqKey = cursor.getString(cursor.getColumnIndex("url"));
                        CloudSyncLog.logDebug("FavoriteRecordSyncer", "uniqKey:" + uniqKey);

                        // Rows whose JSON conversion fails are not counted and send nothing, but
                        // they stay dirty for later queries.
                        if (addUploadOperation(favoriteType.getName(), cursor, uploadRequest, uniqKey)) {
                            uploadedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        }
                    }
                    // Being on a row rather than past the end means more rows matched than fit in
                    // this batch.
                    if (!cursor.isAfterLast()) {
                        hasMore = true;
                    } else {
                        hasMore = false;
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
            // An empty id list means nothing matched or every row failed conversion. The loop ends
            // here and the method reports success.
            if (uploadedIds.isEmpty()) {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "uploadFavoriteRecord: nothing to upload!");
                break;
            } else {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "uploadFavoriteRecord: batch uploading: " + uploadedIds);
                UploadBatch.UploadBatchResult batchResult = uploadRequest.fetchResult();
                // Results are matched to rows by position, so item i belongs to uploadedIds[i].
                // Any count mismatch is handled as a batch failure instead.
                if (batchResult.isSuccess() &&
                        batchResult.itemCount() == uploadedIds.size()) {
                    ArrayList operationList = new ArrayList<>();
                    boolean batchSuccess = true;
                    for (int i = 0; i < uploadedIds.size(); i++) {
                        if (!parseUploadResult3(favoriteType, batchResult.getItem(i),
                                (Long) uploadedIds.get(i), operationList)) {
                            batchSuccess = false;
                        }
                    }
                    // Operations from the items that did succeed are applied even when other items
                    // in the batch failed.
                    if (!operationList.isEmpty()) {
                        applyBatch(resolver, operationList);
                        operationList.clear();
                    }
                    if (batchSuccess) {
                        unsuccessTime = 0;
                        uploadedIds.clear();
                    } else {
                        // uploadedIds stays non-empty here, so the while condition runs another
                        // pass over the still-dirty rows. The helper gets the count, a log text
                        // and UPLOAD_BACKOFF, and returns the new count.
                        unsuccessTime = FavoriteRecordUtils.increaseUnsuccessTime3(unsuccessTime,
                            FavoriteRecordUtils.resultToLogString(batchResult), UPLOAD_BACKOFF);
                    }
                }
                else{
                    // Only RETRIABLE_ERROR keeps looping, passing the result's timestamp instead
                    // of the fixed backoff. Every other code ends the upload with false.
                    switch (batchResult.getCode()) {
                        case UNRETRIABLE_ERROR:
                        case AUTH_FAILED:
                        default:
                            return false;

                        case RETRIABLE_ERROR:
                            unsuccessTime = FavoriteRecordUtils.increaseUnsuccessTime3(unsuccessTime,
                                    FavoriteRecordUtils.resultToLogString(batchResult), batchResult.getTimestamp());
                    }
                }
            }
        } while ((!uploadedIds.isEmpty()) || hasMore);
        if(cursor != null)
            cursor.close();
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "uploadFavoriteRecord: FINISH");
        return true;
    }

    /**
     * Fetches pages of changes until the server reports no more, applies each page locally, and
     * saves the final token. Returns true when sync is disabled or all pages were handled. Returns
     * false on an auth failure, unretriable error or unknown code.
     */
    public static boolean downloadRecords4() throws OperationApplicationException, RemoteException, SyncException {
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): START");

        // When sync is disabled, the method returns true without contacting the server and leaves
        // the stored token unchanged.
        if (!SyncSettings.isSyncEnabled(context, "brivator.kit.favorite.default.sync")) {
            CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): should NOT downloadRecords, return");
            return true;
        }
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // An empty token is used when none is stored or reading it fails.
        String syncToken = querySyncToken(resolver);
        boolean hasMore = true;
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation() syncToken: " + syncToken);

        int unsuccessTime = 0;

        do {
            ChangesRequest.ChangesResult result = syncClient.fetchChanges(syncToken);
            CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): " + FavoriteRecordUtils.resultToLogString(result));

            if (!result.isSuccess()) {
                switch (result.getCode()) {
                    // The same token is requested again on the next pass. hasMore keeps its
                    // earlier value, which is true on the first page.
                    case RETRIABLE_ERROR:
                        unsuccessTime = FavoriteRecordUtils.increaseUnsuccessTime3(unsuccessTime,
                                FavoriteRecordUtils.resultToLogString(result), result.getTimestamp());
                        break;
                    case NEED_RESYNC:
                        CloudSyncLog.logError("FavoriteRecordSyncer", "downloadRecords(): sync token is too old, resync.");
                        // An empty token makes the next fetch start over. The loop repeats because
                        // hasMore is unchanged.
                        syncToken = "";
                        break;
                    case AUTH_FAILED:
                        CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadRecords(): auth failed");
                        return false;
                    case UNRETRIABLE_ERROR:
                        CloudSyncLog.logError("FavoriteRecordSyncer", "downloadOperation(): retriable: false, stop. "
                                + FavoriteRecordUtils.resultToLogString(result));
                        return false;
                    default:
                        return false;
                }
            } else {
                String newToken = result.getNextToken();
                // A page that returns the same token would fetch identical data forever, so it
                // aborts with a SyncException, which sync catches.
                if (TextUtils.equals(newToken, syncToken)) {
                    throw new SyncException("syncToken do NOT change between 2 batches, stop");
                }
                syncToken = newToken;
                hasMore = result.isMore();

                CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): result.count = " + result.getRecordCount());
                if (result.getRecordCount() == 0) {
                    CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): get no record in response result");
                }
                // A successful page resets the count before any invalid records on it raise it
                // again.
                unsuccessTime = 0;
                for (int i = 0; i < result.getRecordCount(); i++) {
                    SyncRecord record = result.getRecord(i);
                    long recordWaterMark = record.eTag;
                    String type = record.type;
                    RecordStatus status = record.status;
                    // Records with any status other than NORMAL or DELETED are skipped and only
                    // raise the unsuccess count by DOWNLOAD_BACKOFF.
                    if (!RecordStatus.NORMAL.equals(status) && !RecordStatus.DELETED.equals(status)) {
                        unsuccessTime = FavoriteRecordUtils.increaseUnsuccessTime3(unsuccessTime,
                                "downloadOperation(): empty or invalid status of record", DOWNLOAD_BACKOFF);
                    } else {
                        JSONObject valueJSON = record.content;
                        // Records without content are skipped without logging.
                        if (valueJSON != null) {
                            // The category chooses the table. For example, "shopping" maps to
                            // shoppingUri and shoppingColumns. A missing category gives an empty
                            // string, which matches no type and falls back to the record table.
                            String name = valueJSON.optString("category");
                            Uri uri = getUriForType(name);
                            // Only records of this type are applied; any other type is logged and
                            // skipped.
                            if ("mipocket".equals(type)) {
                                if (RecordStatus.DELETED.equals(status)) {
                                    addLocalDeleteOperation(uri, record.id, operations);
                                } else if (RecordStatus.NORMAL.equals(status)) {
                                    String[] columns = getColumnsForType(name);
                                    updateLocalDBRecord2(uri, columns, record.id, recordWaterMark, operations,valueJSON);
                                }
                            } else {
                                CloudSyncLog.logError("FavoriteRecordSyncer", "downloadOperation(): empty or invalid type of record, skip this record: "
                                        + FavoriteRecordUtils.recordToLogString(record));
                            }
                        }
                    }
                }
                // Each page is written before the next fetch and the list is cleared, so a later
                // failure does not undo earlier pages.
                applyBatch(resolver, operations);
                operations.clear();
            }
        } while (hasMore);

        CloudSyncLog.logInfo("FavoriteRecordSyncer", "downloadOperation(): FINISH");
        // The token is saved only after the last page. A return, exception or restart earlier
        // means the next sync resumes from the previously stored token.
        saveSyncToken(resolver, syncToken);
        return true;
    }

    /**
     * Deletes by cloud id rather than local _id, so it removes any local row carrying that cid and
     * does nothing if none does.
     */
    private static void addLocalDeleteOperation(Uri uri, String dd, List operations) {
        if (operations == null)
            return;
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "deleteLocalDBRecordBySyncId(): delete record " + dd);
        operations.add(ContentProviderOperation.newDelete(uri).withSelection("cid = ? ", new String[]{dd}).build());
    }

    /**
     * Linear search of the configured types by name. Unknown or empty names get the general record
     * columns.
     */
    private static String[] getColumnsForType(String type) {
        if (null != favoriteTypes && favoriteTypes.size() > 0) {
            Iterator iterator = favoriteTypes.iterator();
            while (iterator.hasNext()) {
                QueryConfig cursorProvider = (QueryConfig) iterator.next();
                if (cursorProvider.getName().equals(type)) {
                    return cursorProvider.getProjection();
                }
            }
        }
        return FavoriteContract.recordColumns;
    }

    /**
     * Same lookup as getColumnsForType, returning the table URI and falling back to the record
     * table.
     */
    private static Uri getUriForType(String type) {
        if (null != favoriteTypes && favoriteTypes.size() > 0) {
            Iterator iterator = favoriteTypes.iterator();
            while (iterator.hasNext()) {
                QueryConfig cursorProvider = (QueryConfig) iterator.next();
                if (cursorProvider.getName().equals(type)) {
                    return cursorProvider.getUri();
                }
            }
        }
        return FavoriteContract.recordUri;
    }

    /**
     * The "shopping" tag uses the shopping converter; any other tag, including "record", uses the
     * general one.
     */
    private static JSONObject cursorToJson(String tag, Cursor cursor) throws JSONException {
        JSONObject json = null;
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "cursorToJson tag = " + tag);
        switch (tag) {
            case "shopping":
                json = FavoriteRecordUtils.cursorToShoppingJson(cursor);
                break;
            default:
                json = FavoriteRecordUtils.cursorToJson(cursor);
                break;
        }
        return json;
    }

    /**
     * Returns null when the chosen converter returns null, which parseUploadResult3 treats as
     * nothing to update.
     */
    private static ContentValues cursorToValues(String tag, Cursor cursor) {
        ContentValues values = null;
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "cursorToValues tag = " + tag);
        switch (tag) {
            case "shopping":
                values = FavoriteRecordUtils.cursorToShoppingValues(cursor);
                break;
            default:
                values = FavoriteRecordUtils.cursorToContentValues(cursor);
                break;
        }
        return values;
    }

    private static ContentValues jsonToValues(String tag, JSONObject json) {
        ContentValues values = null;
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "jsonToValues tag = " + tag);
        switch (tag) {
            case "shopping":
                values = FavoriteRecordUtils.jsonToShoppingValues(json);
                break;
            default:
                values = FavoriteRecordUtils.jsonToContentValues(json);
                break;
        }
        return values;
    }

    /**
     * Fixes the two type names to "record" and "shopping", which the converter switches and the
     * category lookups match against.
     */
    private static List initFavoriteTypes() {
        QueryConfig favoriteType = new QueryConfig("record", FavoriteContract.recordUri, FavoriteContract.recordColumns);
        QueryConfig shopping = new QueryConfig("shopping", FavoriteContract.shoppingUri, FavoriteContract.shoppingColumns);
        favoriteTypes = new ArrayList();
        favoriteTypes.add(favoriteType);
        favoriteTypes.add(shopping);
        return favoriteTypes;
    }

    /**
     * Adds one delete, create or update request for the cursor's current row. Returns false only
     * for a null or closed cursor or a JSON conversion failure, so the caller leaves that row out
     * of the batch.
     */
    private static boolean addUploadOperation(String type, Cursor cursor,
                                              UploadBatch uploadRequest, String uniqKey) {
        if (cursor == null || cursor.isClosed())
            return false;
        try {
            // The JSON is built before the branch, so a conversion failure skips even a pending
            // delete.
            JSONObject objValue = cursorToJson(type, cursor);
            String recordId = cursor.getString(cursor.getColumnIndex("cid"));
            long waterMark = cursor.getLong(cursor.getColumnIndex("ctag"));

            // A row flagged for deletion sends only its cloud id and tag; its content is not
            // uploaded.
            if (cursor.getInt(cursor.getColumnIndex("cdelete")) == 1) {
                CloudSyncLog.logInfoFormat("FavoriteRecordSyncer", "delete record", recordId, waterMark);
                uploadRequest.add(syncClient.newDeleteRequest("mipocket", recordId, waterMark));
            } else {
                // a record without a server tag has never been uploaded
                if (cursor.isNull(cursor.getColumnIndex("ctag"))) {
                    CloudSyncLog.logInfo("FavoriteRecordSyncer", "createOp");
                    // The create request carries the url read by the caller as its unique key and
                    // no cloud id, since none has been assigned yet.
                    uploadRequest.add(syncClient.newCreateRequest("mipocket", null,
                            uniqKey, null, objValue));
                } else {
                    CloudSyncLog.logInfo("FavoriteRecordSyncer", "updateOp");
                    uploadRequest.add(syncClient.newUpdateRequest("mipocket", recordId,
                            uniqKey, null, objValue, waterMark));
                }
            }
            return true;
        } catch (JSONException e) {
            CloudSyncLog.logError("FavoriteRecordSyncer", "JSONException:" + e.toString());
            return false;
        }
    }


    /**
     * Queues an update, an insert or nothing for one downloaded record, keyed by its cloud id. The
     * query finds the local copy; values come from the record content plus the server id and tag,
     * with cdirty cleared.
     */
    private static void updateLocalDBRecord2(Uri uri, String[] columns, String dd, long waterMark,
                                             List operations, JSONObject objectValue) {
        CloudSyncLog.logInfo("FavoriteRecordSyncer", "updateLocalDBRecord(): update record " + dd);
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, columns, "cid = ? ", new String[]{dd}, null);
            // A null cursor queues nothing, so the record is neither inserted nor updated.
            if (cursor == null)
                return;
            // Values are converted by the content's category, the same string the caller used to
            // choose uri and columns.
            ContentValues values = jsonToValues(objectValue.optString("category"), objectValue);
            values.put("cid", dd);
            values.put("ctag", waterMark);
            values.put("cdirty", 0);
            if (cursor.moveToFirst()) {
                Uri newUri = Uri.withAppendedPath(uri, String.valueOf(cursor.getInt(cursor
                        .getColumnIndex("_id"))));
                long backupStamp = cursor.getLong(cursor.getColumnIndex("ctag"));
                // An equal tag means the local row already holds this server version, so no write
                // is queued.
                if (waterMark != backupStamp) {
                    operations.add(ContentProviderOperation.newUpdate(newUri).withValues(values).build());
                } else {
                    CloudSyncLog.logInfo("FavoriteRecordSyncer", "updateLocalDBRecord(): local " +
                            "watermark(" + waterMark + ") is same with server watermark, " +
                            "skip.");
                }
            } else {
                CloudSyncLog.logInfo("FavoriteRecordSyncer", "updateLocalDBRecord(): new record " + dd + ", insert it");
                // No local row has this cid, so the record is inserted as a new row.
                operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
            }
            return;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * The provider is asked with the literal selection "FAVORITE_SYNCTOKEN" and the column of that
     * name is read from the first row. An empty string is returned when there is no row or any
     * exception occurs.
     */
    private static String querySyncToken(ContentResolver resolver) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(FavoriteContract.recordUri, null, "FAVORITE_SYNCTOKEN", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String cursor_str = cursor.getString(cursor.getColumnIndex("FAVORITE_SYNCTOKEN"));
                return cursor_str;
            }
            return "";
        } catch (Exception e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "Exception", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Uses the same literal selection as querySyncToken. A failed write is logged and ignored, so
     * the next sync starts from the old token.
     */
    private static void saveSyncToken(ContentResolver resolver,String syncToken) {
        try {
            ContentValues values = new ContentValues();
            values.put("FAVORITE_SYNCTOKEN", syncToken);
            resolver.update(FavoriteContract.recordUri,values,"FAVORITE_SYNCTOKEN",null);
        }  catch (Exception e) {
            CloudSyncLog.logErrorWithThrowable("FavoriteRecordSyncer", "Exception", e);
        }
    }

    /**
     * Sends all queued operations to the "favorite" provider in one call and releases the client
     * even when the batch throws. A missing provider raises RemoteException, which sync catches.
     */
    private static void applyBatch(ContentResolver resolver, ArrayList operations) throws OperationApplicationException, RemoteException {
        ContentProviderClient client = resolver.acquireContentProviderClient("favorite");
        if (client != null) {
            try {
                client.applyBatch(operations);
            } finally {
                client.release();
            }
        } else {
            throw new RemoteException("Current process died");
        }
    }

    /**
     * 10 * 1000 = 10000, passed to increaseUnsuccessTime3 for failed upload batches, where
     * retriable errors pass the result's timestamp instead.
     */
    private final static long UPLOAD_BACKOFF = 10 * 1000;
    /**
     * Same 10000 value, passed for each downloaded record with an invalid status.
     */
    private final static long DOWNLOAD_BACKOFF = 10 * 1000;
}
