package calendar.sync;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import sync.BaseResult;
import sync.RecordStatus;
import sync.SyncException;
import sync.SyncRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用工具方法.
 *
 */
public abstract class CalendarUtils {
    /**
     * Writes the value of cursor as integer to JSON object under the key
     * of the content values key.
     * @param cursor The cursor.
     * @param jsonObject The JSON object.
     * @param cursorKey The index of the cursor key.
     * @param contentValuesKey The key of the content values.
     */
    public static void putIntIfNotNull(Cursor cursor, JSONObject jsonObject,
                                       int cursorKey, String contentValuesKey) {
        // A SQL NULL leaves the key out of the JSON instead of writing a default 0.
        try {
            if (!cursor.isNull(cursorKey)) {
                jsonObject.put(contentValuesKey, cursor.getInt(cursorKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "cursorIntToJSONObjectIfValueNotNull()", e);
        }
    }

    /**
     * Writes the value of cursor as long to JSON object under the key
     * of the content values key.
     * @param cursor The cursor.
     * @param jsonObject The JSON object.
     * @param cursorKey The index of the cursor key.
     * @param contentValuesKey The key of the content values.
     */
    public static void putLongIfNotNull(Cursor cursor, JSONObject jsonObject,
                                        int cursorKey, String contentValuesKey) {
        // As with the int version, a NULL column leaves the key absent.
        try {
            if (!cursor.isNull(cursorKey)) {
                jsonObject.put(contentValuesKey, cursor.getLong(cursorKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "cursorLongToJSONObjectIfValueNotNull()", e);
        }
    }

    /**
     * Writes the value of cursor as string to JSON object under the key
     * of the content values key.
     * @param cursor The cursor.
     * @param jsonObject The JSON object.
     * @param cursorKey The index of the cursor key.
     * @param contentValuesKey The key of the content values.
     */
    public static void putStringIfNotNull(Cursor cursor, JSONObject jsonObject,
                                          int cursorKey, String contentValuesKey) {
        // A NULL column is skipped, not written as an empty string.
        try {
            if (!cursor.isNull(cursorKey)) {
                jsonObject.put(contentValuesKey, cursor.getString(cursorKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "cursorStringToJSONObjectIfValueNotNull()", e);
        }
    }

    /**
     * Gets the log string of a record.
     * @param record The record.
     * @return The log string.
     */
    public static String getRecordLogString2(SyncRecord record) {
        // Logging a record never throws. A null record, status, type or content ends in this catch
        // and comes back as a message string.
        try {
            // Deleted records print only their status and no content.
            if (record.status.equals(RecordStatus.DELETED)) {
                return "record:DELETED";
            } else if (record.type.equals("calendar")) {
                return "record:type:" + record.type
                        + ", id:" + record.id
                        + ", eTag:" + record.eTag
                        + ", uniqueKey:" + record.uniqueKey
                        + ", status:" + record.status
                        + ", content:" + record.content.toString();
            } else {
                return "record:type:" + record.type
                        + ", id:" + record.id
                        + ", eTag:" + record.eTag
                        + ", parentId:" + record.parentId
                        + ", status:" + record.status
                        + ", content:" + record.content.toString();
            }
        } catch (NullPointerException e) {
            return "getRecordLogString():Exception:" + e;
        }
    }

    /**
     * Gets the log string of a result.
     * @param result The result.
     * @return The log string.
     */
    public static String getResultLogString2(BaseResult result) {
        // A null result gives an error string instead of an exception.
        try {
            return "isSuccess:" + result.isSuccess()
                    + ", result:" + result.getReason()
                    + ", errorType:" + result.getCode()
                    + ", description:" + result.getDescription()
                    + ", isRetriable:" + result.isRetriable();
        } catch (NullPointerException e) {
            return "getResultLogString():Exception:" + e;
        }
    }

    /**
     * 在URI上附加账户名和账户类型参数.
     * @param uri The base calendar URI.
     * @param account The account to be appended.
     * @return A URI with account name and account type, or null if the uri is null.
     */
    public static Uri appendAccountParams(Uri uri, Account account) {
        // A null uri returns null. The account must not be null.
        if (uri == null) {
            return null;
        }
        return uri
                .buildUpon()
                .appendQueryParameter(
                        CalendarContract
                                .Calendars.ACCOUNT_NAME,
                        account.name
                )
                .appendQueryParameter(
                        CalendarContract.Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * 记录失败原因，增加重试次数，并等待后重试.
     *
     * @param retryTimes 已重试次数
     * @param result 失败原因
     * @param intervalMills 等待间隔
     * @return 增加后的重试次数
     * @throws SyncException 重试次数超过5次
     */
    public static int increaseUnsuccessTime2(int retryTimes, String result, long intervalMills)
            throws SyncException {
        // An empty reason is not logged, but the attempt is still counted.
        if(!TextUtils.isEmpty(result)) {
            CalendarLog.info("CalSyncD:CalendarUtils", "Unsuccess: " + result);
        }
        // The count is raised before the check. Calls made with 0 to 4 sleep and return 1 to 5; a
        // call made with 5 throws.
        ++retryTimes;
        if (retryTimes > 5) {
            throw new SyncException(
                    "retry more than 5 time(s), stop");
        } else {
            CalendarLog.info("CalSyncD:CalendarUtils",
                    "increaseUnsuccessTime(): wait and retry for the "
                            + retryTimes + " time(s)");
            try {
                // An interrupt cuts the wait short, keeps the interrupt flag set and stops the
                // retries.
                Thread.sleep(intervalMills);
            } catch (InterruptedException e) {
                CalendarLog.error("CalSyncD:CalendarUtils", "InterruptedException()", e);
                Thread.currentThread().interrupt();
                throw new SyncException("interrupted while waiting to retry, stop");
            }
        }
        return retryTimes;
    }

    /**
     * If the key has a non-null value in the json object, put the int value
     * of the json object into the content values.
     * @param jsonObject The json object.
     * @param contentValues The content values.
     * @param jsonKey The json key of the json object.
     * @param contentValuesKey The key of the content values.
     */
    public static void putIntFromJsonIfPresent(JSONObject jsonObject,
                                               ContentValues contentValues,
                                               String jsonKey, String contentValuesKey) {
        try {
            // isNull is true for a missing key and for JSON null, so neither one writes to or
            // overwrites contentValues.
            if (!jsonObject.isNull(jsonKey)) {
                // getInt also accepts numeric strings. A value it cannot convert throws, is
                // logged, and the key is left out.
                contentValues.put(contentValuesKey, jsonObject.getInt(jsonKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "jsonObjectIntToContentValuesIfPresent()", e);
        }
    }

    /**
     * If the key has a non-null value in the json object, put the long value
     * of the json object into the content values.
     * @param jsonObject The json object.
     * @param contentValues The content values.
     * @param jsonKey The json key of the json object.
     * @param contentValuesKey The key of the content values.
     */
    public static void putLongFromJsonIfPresent(JSONObject jsonObject,
                                                ContentValues contentValues,
                                                String jsonKey, String contentValuesKey) {
        try {
            // A missing or null key leaves contentValues unchanged. A value that cannot be
            // converted is logged and skipped.
            if (!jsonObject.isNull(jsonKey)) {
                contentValues.put(contentValuesKey, jsonObject.getLong(jsonKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "jsonObjectLongToContentValuesIfPresent()", e);
        }
    }

    /**
     * If the key has a non-null value in the json object, put the string value
     * of the json object into the content values.
     * @param jsonObject The json object.
     * @param contentValues The content values.
     * @param jsonKey The json key of the json object.
     * @param contentValuesKey The key of the content values.
     */
    public static void putStringFromJsonIfPresent(JSONObject jsonObject,
                                                  ContentValues contentValues,
                                                  String jsonKey, String contentValuesKey) {
        try {
            if (!jsonObject.isNull(jsonKey)) {
                // getString also returns numbers and booleans as their text form.
                contentValues.put(contentValuesKey, jsonObject.getString(jsonKey));
            }
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarUtils", "jsonObjectStringToContentValuesIfPresent()", e);
        }
    }
}
