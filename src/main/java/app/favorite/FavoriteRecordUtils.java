/*
 * Converts favorite records between three shapes: cursor rows, ContentValues keyed by column
 * names, and JSON keyed by camelCase names (column style_activity becomes styleActivity, and
 * column favorite becomes key favourite). cursorToJson and jsonToContentValues use the same key
 * pairs in opposite directions, so a row serialized by one is restored column by column by the
 * other. The shopping variants do the same for a smaller column set, with the price nested in an
 * "extra" JSON string. The class also formats sync records and results for logs, and counts failed
 * attempts with a pause before each retry.
 */
package app.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.media.CloudSyncLog;

import sync.RecordStatus;
import sync.SyncException;
import sync.BaseResult;
import sync.SyncRecord;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FavoriteRecordUtils {

  /**
   * Copies the current row as strings into values keyed by the same column names. The cursor must
   * already be positioned on a row, and its projection must include all 21 of these columns. A
   * null column value is stored as null.
   */
  public static ContentValues cursorToContentValues(Cursor cursor) {
    ContentValues values = new ContentValues();
    values.put("url", cursor.getString(cursor.getColumnIndex("url")));
    values.put("urlHash", cursor.getString(cursor.getColumnIndex("urlHash")));
    values.put("title", cursor.getString(cursor.getColumnIndex("title")));
    values.put("author", cursor.getString(cursor.getColumnIndex("author")));
    values.put("ptime", cursor.getString(cursor.getColumnIndex("ptime")));
    values.put("summary", cursor.getString(cursor.getColumnIndex("summary")));
    values.put("source", cursor.getString(cursor.getColumnIndex("source")));
    values.put("sourceIcon", cursor.getString(cursor.getColumnIndex("sourceIcon")));
    values.put("ctime", cursor.getString(cursor.getColumnIndex("ctime")));
    values.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
    values.put("favorite", cursor.getString(cursor.getColumnIndex("favorite")));
    values.put("mark", cursor.getString(cursor.getColumnIndex("mark")));
    values.put("categories", cursor.getString(cursor.getColumnIndex("categories")));
    values.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
    values.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
    values.put("style_activity", cursor.getString(cursor.getColumnIndex("style_activity")));
    values.put("original_uri", cursor.getString(cursor.getColumnIndex("original_uri")));
    values.put("component_name", cursor.getString(cursor.getColumnIndex("component_name")));
    values.put("intent_action", cursor.getString(cursor.getColumnIndex("intent_action")));
    values.put("category", cursor.getString(cursor.getColumnIndex("category")));
    values.put("isPartner", cursor.getString(cursor.getColumnIndex("isPartner")));
    return values;
  }

  /**
   * A null column value leaves its key out, because JSONObject.put with a null value removes the
   * key.
   */
  public static JSONObject cursorToJson(Cursor cursor)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put("url", cursor.getString(cursor.getColumnIndex("url")));
    json.put("urlHash", cursor.getString(cursor.getColumnIndex("urlHash")));
    json.put("title", cursor.getString(cursor.getColumnIndex("title")));
    json.put("author", cursor.getString(cursor.getColumnIndex("author")));
    json.put("ptime", cursor.getString(cursor.getColumnIndex("ptime")));
    json.put("summary", cursor.getString(cursor.getColumnIndex("summary")));
    json.put("source", cursor.getString(cursor.getColumnIndex("source")));
    json.put("sourceIcon", cursor.getString(cursor.getColumnIndex("sourceIcon")));
    json.put("ctime", cursor.getString(cursor.getColumnIndex("ctime")));
    json.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
    json.put("favourite", cursor.getString(cursor.getColumnIndex("favorite")));
    json.put("mark", cursor.getString(cursor.getColumnIndex("mark")));
    json.put("categories", cursor.getString(cursor.getColumnIndex("categories")));
    json.put("tags", cursor.getString(cursor.getColumnIndex("tags")));
    json.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
    json.put("styleActivity", cursor.getString(cursor.getColumnIndex("style_activity")));
    json.put("originalUri", cursor.getString(cursor.getColumnIndex("original_uri")));
    json.put("componentName", cursor.getString(cursor.getColumnIndex("component_name")));
    json.put("intentAction", cursor.getString(cursor.getColumnIndex("intent_action")));
    json.put("category", cursor.getString(cursor.getColumnIndex("category")));
    json.put("isPartner", cursor.getString(cursor.getColumnIndex("isPartner")));
    return json;
  }

  /**
   * Deleted records reduce to a fixed marker. Records of type "mipocket" show their uniqueKey, and
   * all other types show their parentId in that position. A null record, status or type throws
   * NullPointerException inside the try, and that exception is returned as text instead of
   * propagating.
   */
  public static String recordToLogString(SyncRecord record) {
    try {
      if (record.status.equals(RecordStatus.DELETED)) {
        return "record:DELETED";
      }
      if (record.type.equals("mipocket")) {
        return "record:type:" + record.type + ", id:" + record.id +
        ", eTag:" + record.eTag + ", uniqueKey:" + record.uniqueKey +
        ", status:" + record.status;
      }
      return "record:type:" + record.type + ", id:" + record.id +
      ", eTag:" + record.eTag + ", parentId:" + record.parentId +
      ", status:" + record.status;
    } catch (NullPointerException e) {
      return "getRecordLogString():Exception:" + e;
    }
  }

  /**
   * A null result is turned into an error string here instead of throwing out of a logging call.
   */
  public static String resultToLogString(BaseResult result) {
    try {
      return "isSuccess:" + result.isSuccess() +
          ", result:" + result.getReason() +
          ", errorType:" + result.getCode() +
          ", description:" + result.getDescription() +
          ", isRetriable:" + result.isRetriable();
    } catch (NullPointerException e) {
      return "getResultLogString():Exception:" + e;
    }
  }

  /**
   * Counts one more failed attempt and either waits or gives up. Starting from 0, the first call
   * returns 1 after sleeping sleepTime milliseconds, and the second returns 2 after sleeping. The
   * third call, which receives 2, throws SyncException without sleeping. The caller must keep the
   * returned count and pass it back on its next failure.
   */
  public static int increaseUnsuccessTime3(int unsuccessTime, String result, long sleepTime)
      throws SyncException {
    if (!TextUtils.isEmpty(result)) {
      CloudSyncLog.logError("FavoriteConstants", "Unsuccess: " + result);
    }
    unsuccessTime++;
    if (unsuccessTime <= 2) {
      CloudSyncLog
          .logError("FavoriteConstants",
              "increaseUnsuccessTime(): wait and retry for the " + unsuccessTime + " time(s)");
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        // An interruption ends the wait early. It is logged, and the incremented count is still
        // returned.
        CloudSyncLog.logError("FavoriteConstants", "InterruptedException: " + e.toString());
      }
    } else {
      throw new SyncException("retry more than 2 time(s), stop");
    }
    return unsuccessTime;
  }

  /**
   * Keys that are missing or JSON null are left out of the values rather than stored as null. A
   * null json yields empty values.
   */
  public static ContentValues jsonToContentValues(JSONObject json) {
    ContentValues values = new ContentValues();
    putJsonString(json, values, "url", "url");
    putJsonString(json, values, "urlHash", "urlHash");
    putJsonString(json, values, "title", "title");
    putJsonString(json, values, "author", "author");
    putJsonString(json, values, "ptime", "ptime");
    putJsonString(json, values, "summary", "summary");
    putJsonString(json, values, "source", "source");
    putJsonString(json, values, "sourceIcon", "sourceIcon");
    putJsonString(json, values, "categories", "categories");
    putJsonString(json, values, "tags", "tags");
    putJsonString(json, values, "thumbnail", "thumbnail");
    putJsonString(json, values, "ctime", "ctime");
    putJsonString(json, values, "favourite", "favorite");
    putJsonString(json, values, "mark", "mark");
    putJsonString(json, values, "appName", "appName");
    putJsonString(json, values, "styleActivity", "style_activity");
    putJsonString(json, values, "originalUri", "original_uri");
    putJsonString(json, values, "componentName", "component_name");
    putJsonString(json, values, "intentAction", "intent_action");
    putJsonString(json, values, "category", "category");
    putJsonString(json, values, "isPartner", "isPartner");
    return values;
  }

  /**
   * getString converts non-string values, such as numbers, to their text form.
   */
  public static void putJsonString(JSONObject json, ContentValues values, String jsonKeyName,
      String columnName) {
    try {
      if ((json != null) && (!json.isNull(jsonKeyName))) {
        values.put(columnName, json.getString(jsonKeyName));
      }
    } catch (JSONException e) {
      // The exception is logged and swallowed, so only this one column is absent from the result.
      CloudSyncLog.logErrorWithThrowable("FavoriteConstants", "JSONException", e);
    }
  }

  /**
   * The row must be positioned, and all nine columns, including price, must be in the projection.
   */
  public static ContentValues cursorToShoppingValues(Cursor cursor) {
    ContentValues values = new ContentValues();
    values.put("url", cursor.getString(cursor.getColumnIndex("url")));
    values.put("title", cursor.getString(cursor.getColumnIndex("title")));
    values.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
    values.put("component_name", cursor.getString(cursor.getColumnIndex("component_name")));
    values.put("source", cursor.getString(cursor.getColumnIndex("source")));
    values.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
    values.put("original_uri", cursor.getString(cursor.getColumnIndex("original_uri")));
    values.put("intent_action", cursor.getString(cursor.getColumnIndex("intent_action")));
    values.put("price", cursor.getString(cursor.getColumnIndex("price")));
    return values;
  }

  /**
   * The category is always "shopping", and price is not stored at the top level.
   */
  public static JSONObject cursorToShoppingJson(Cursor cursor)
      throws JSONException {
    JSONObject json = new JSONObject();
    json.put("url", cursor.getString(cursor.getColumnIndex("url")));
    json.put("title", cursor.getString(cursor.getColumnIndex("title")));
    json.put("appName", cursor.getString(cursor.getColumnIndex("appName")));
    json.put("componentName", cursor.getString(cursor.getColumnIndex("component_name")));
    json.put("source", cursor.getString(cursor.getColumnIndex("source")));
    json.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
    json.put("originalUri", cursor.getString(cursor.getColumnIndex("original_uri")));
    json.put("intentAction", cursor.getString(cursor.getColumnIndex("intent_action")));
    json.put("category", "shopping");
    String price = cursor.getString(cursor.getColumnIndex("price"));
    JSONObject extra = new JSONObject();
    extra.put("price", price);
    // A price of "9.9" gives the extra string {"price":"9.9"}. A null price gives "{}", because
    // the put removes the key.
    json.put("extra", extra.toString());
    return json;
  }

  /**
   * Reads back eight plain keys, then takes price out of the nested extra string. The fixed
   * category is not copied into the values.
   */
  public static ContentValues jsonToShoppingValues(JSONObject json) {
    ContentValues values = new ContentValues();
    putJsonString(json, values, "url", "url");
    putJsonString(json, values, "title", "title");
    putJsonString(json, values, "appName", "appName");
    putJsonString(json, values, "componentName", "component_name");
    putJsonString(json, values, "source", "source");
    putJsonString(json, values, "thumbnail", "thumbnail");
    putJsonString(json, values, "originalUri", "original_uri");
    putJsonString(json, values, "intentAction", "intent_action");
    try {
      // optString returns an empty string when extra is absent, and parsing it throws
      // JSONException. That case and a malformed extra are both logged, and only price is left
      // out.
      JSONObject child = new JSONObject(json.optString("extra"));
      putJsonString(child, values, "price", "price");
    } catch (JSONException e) {
      CloudSyncLog.logErrorWithThrowable("FavoriteConstants", "JSONException", e);
    }
    return values;
  }
}
