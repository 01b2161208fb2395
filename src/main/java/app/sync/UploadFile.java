/*
 * Typed text item that adds a type string to TextValue's id and value. fromJson rejects objects
 * with no value, and toJson emits only a non-empty type and value. equals and hashCode combine the
 * parent result with type. ContactPoint builds on this class.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Base class for typed contact data items.
 */
public class UploadFile extends TextValue {

  /**
   * Protected so subclasses such as ContactPoint can read it in their own toJson.
   */
  protected final String type;

  public UploadFile(long id, String type, String value) {
    super(id, value);
    this.type = type;
  }

  public UploadFile(String type, String value) {
    this(0, type, value);
  }

  public static UploadFile fromJson(JSONObject from) {
    if (from == null)
      return null;
    try {
      String type = null, value = null;
      if (!from.isNull("type"))
        type = from.getString("type");
      if (!from.isNull("value"))
        value = from.getString("value");
      // A missing or JSON-null value gives a logged null; type is optional.
      if (value == null) {
        CloudSyncLog.logWarn("SyncData", "valueOf(): JSON data missing required 'value' fields");
        return null;
      }
      return new UploadFile(type, value);
    } catch (Exception e) {
      CloudSyncLog.logWarnWithThrowable("SyncData", "valueOf(): Error parsing JSON data object", e);
    }
    return null;
  }

  @Override
  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      if (!TextUtils.isEmpty(type))
        data.put("type", type);
      if (!TextUtils.isEmpty(value))
        data.put("value", value);
    } catch (Exception e) {
      CloudSyncLog.logWarnWithThrowable("SyncData",
          "toJSONObject(): Error converting data to JSONObject", e);
    }
    return data;
  }

  public String getType() {
    return type;
  }

  @Override
  public boolean equals(Object obj) {
    // The parent check runs before the type comparison, and two null types compare equal.
    return (obj instanceof UploadFile) && super.equals(obj)
        && TextUtils.equals(type, ((UploadFile) obj).type);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    return super.hashCode() * prime + (type == null ? 0 : type.hashCode());
  }
}
