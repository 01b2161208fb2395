/*
 * Typed phone number or mail address with an extra primary flag, built on UploadFile's type and
 * value. fromJson requires a value and defaults primary to false. toJson writes the primary key
 * only when it is true, so a non-primary item round-trips with no primary key at all. equals and
 * hashCode extend the UploadFile versions with the flag.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Data object for phone and mail contact data with a primary flag.
 */
public class ContactPoint extends UploadFile {
  private boolean primary;

  public ContactPoint(long id, String type, String value, boolean primary) {
    super(id, type, value);
    this.primary = primary;
  }

  public ContactPoint(String type, String value, boolean primary) {
    this(0, type, value, primary);
  }

  /**
   * Delegates to the (id, type, value) constructor with id 0, which in turn sets primary to false.
   */
  public ContactPoint(String type, String value) {
    this(0, type, value);
  }

  public ContactPoint(long id, String type, String value) {
    this(id, type, value, false);
  }

  public static ContactPoint fromJson(JSONObject from) {
    if (from == null)
      return null;
    try {
      String type = null, value = null;
      boolean primary = false;
      if (!from.isNull("type"))
        type = from.getString("type");
      if (!from.isNull("value"))
        value = from.getString("value");
      // getBoolean also accepts the strings "true" and "false"; any other value throws and ends in
      // the catch, which returns null.
      if (!from.isNull("primary"))
        primary = from.getBoolean("primary");
      // Only a null value is rejected; an empty string passes here, though toJson would later omit
      // it.
      if (value == null) {
        CloudSyncLog.logError("SyncDataWithPrimary",
            "valueOf(): JSON phone or mail missing required 'value' fields");
        return null;
      }
      return new ContactPoint(type, value, primary);
    } catch (Exception e) {
      CloudSyncLog.logErrorWithThrowable("SyncDataWithPrimary",
          "valueOf(): Error parsing JSON phone or mail object", e);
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
      if (primary)
        data.put("primary", true);
    } catch (Exception e) {
      CloudSyncLog.logErrorWithThrowable("SyncDataWithPrimary",
          "toJSONObject(): Error converting Phone or mail to JSONObject", e);
    }
    return data;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof ContactPoint) && super.equals(obj)
        && primary == ((ContactPoint) obj).primary;
  }

  public boolean isPrimary() {
    return primary;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Extends the parent hash by one step: primary adds 1, so the same type and value hash
    // differently when the item is primary.
    return super.hashCode() * prime + (primary ? 1 : 0);
  }

}
