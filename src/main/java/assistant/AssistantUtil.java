/*
 * Helpers shared by the assistant sync: converting between cursor rows, JSON payloads and
 * ContentValues, building log strings, and counting retries with a sleep between them.
 */
package assistant;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.media.CloudSyncLog;

import sync.BaseResult;
import sync.RecordStatus;
import sync.SyncException;
import sync.SyncRecord;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AssistantUtil {
    /**
     * Writes the camelCase keys cardId, cardName and cardSettings; toContentValues maps the same
     * keys back to the snake_case columns, so the two must be changed together.
     */
    public static JSONObject cursorToJson(Cursor c) throws JSONException {
        JSONObject ja = new JSONObject();
        ja.put("cardId", c.getString(c.getColumnIndex("card_id")));
        ja.put("cardName", c.getString(c.getColumnIndex("card_name")));
        ja.put("cardSettings", c.getString(c.getColumnIndex("card_settings")));
        return ja;
    }

    /**
     * A null record, status or type raises NullPointerException, which is caught and returned as a
     * message, so a malformed record can still be logged.
     */
    public static String recordToLogString(SyncRecord record) {
        try {
            if (record.status.equals(RecordStatus.DELETED)) {
                return "record:DELETED";
            } else if (record.type.equals("personalassistant")) {
                return "record:type:" + record.type
                        + ", id:" + record.id
                        + ", eTag:" + record.eTag
                        + ", uniqueKey:" + record.uniqueKey
                        + ", status:" + record.status;
            } else {
                return "record:type:" + record.type
                        + ", id:" + record.id
                        + ", eTag:" + record.eTag
                        + ", parentId:" + record.parentId
                        + ", status:" + record.status;
            }
        } catch (NullPointerException e) {
            return "getRecordLogString():Exception:" + e;
        }
    }

    public static String resultToLogString(BaseResult result) {
        try {
            return "isSuccess:" + result.isSuccess()
                    + ", result:" + result.getReason()
                    + ", errorType:" + result.getCode() //ErrorType
                    + ", description:" + result.getDescription()
                    + ", isRetriable:" + result.isRetriable();
        } catch (NullPointerException e) {
            return "getResultLogString():Exception:" + e;
        }
    }

    /**
     * Returns retried + 1 after sleeping waitTime milliseconds, or throws SyncException without
     * sleeping when that count would pass 2. For example, inputs 0 and 1 sleep and return 1 and 2,
     * and input 2 throws. An interrupt during the sleep is only logged, and the count is still
     * returned.
     */
    public static int retryWait(int retried, String verbose, long waitTime) throws SyncException {
        if (!TextUtils.isEmpty(verbose)) {
            CloudSyncLog.logError("AssistantUtil", "Unsuccess: " + verbose);
        }
        // 重试2次仍不行，直接退出
        int res = retried + 1;
        if (res > 2) {
            throw new SyncException("retry more than 2 time(s), stop");
        }
        CloudSyncLog.logError("AssistantUtil", "increaseUnsuccessTime(): wait and retry for the " + res + " time(s)");
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
            CloudSyncLog.logError("AssistantUtil", "InterruptedException: " + e.toString());
        }
        return res;
    }

    /**
     * Keys that are missing or JSON null are left out, so an update built from these values leaves
     * the matching columns unchanged.
     */
    public static ContentValues toContentValues(JSONObject record) {
        ContentValues cv = new ContentValues();
        putIfPresent(record, cv, "cardId", "card_id");
        putIfPresent(record, cv, "cardName", "card_name");
        putIfPresent(record, cv, "cardSettings", "card_settings");
        return cv;
    }

    /**
     * A JSONException is logged and that key skipped, so one bad field does not stop the others
     * from being copied.
     */
    public static void putIfPresent(JSONObject fromObject, ContentValues toValues, String fromKey, String toKey) {
        try {
            if (fromObject != null && !fromObject.isNull(fromKey)) {
                toValues.put(toKey, fromObject.getString(fromKey));
            }
        } catch (JSONException e) {
            CloudSyncLog.logErrorWithThrowable("AssistantUtil", "JSONException", e);
        }
    }
}
