/*
 * Wraps one non-empty string with a local row id and converts it to and from a JSON object under
 * the key "value". Equality and hashing use only the string and ignore the row id.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

public class TextValue
{
  protected final long rowId;
  protected final String value;
  
  public TextValue(long paramLong, String paramString)
  {
    // Null or empty text is rejected here, so every instance holds a non-empty value.
    if (TextUtils.isEmpty(paramString)) {
      throw new IllegalArgumentException("the value must not be empty");
    }
    this.rowId = paramLong;
    this.value = paramString;
  }
  
  public TextValue(String paramString)
  {
    this(0L, paramString);
  }
  
  /**
   * Returns null instead of throwing when the argument is null, when the key is missing, null or
   * empty, or when reading fails. Any object it returns has row id 0.
   */
  public static TextValue fromJson(JSONObject paramJSONObject)
  {
    if (paramJSONObject == null) {
      return null;
    }
    try
    {
      String str;
      if (!paramJSONObject.isNull("value")) {
        str = paramJSONObject.getString("value");
      } else {
        str = null;
      }
      if (TextUtils.isEmpty(str))
      {
        CloudSyncLog.logWarn("SyncUnTypeData", "valueOf(): JSON data missing required 'value' fields");
        return null;
      }
      return new TextValue(str);
    }
    catch (Exception localException)
    {
      CloudSyncLog.logWarnWithThrowable("SyncUnTypeData", "valueOf(): Error parsing JSON data object", localException);
      return null;
    }
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    return ((paramObject instanceof TextValue)) && (TextUtils.equals(this.value, ((TextValue)paramObject).value));
  }
  
  public long getRowId()
  {
    return this.rowId;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  @Override
  public int hashCode()
  {
    // 527 is 17 times 31, and the row id is left out to match equals.
    return 527 + (this.value == null ? 0 : this.value.hashCode());
  }
  
  public JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      if (!TextUtils.isEmpty(this.value)) {
        localJSONObject.put("value", this.value);
      }
    }
    catch (Exception localException)
    {
      CloudSyncLog.logWarnWithThrowable("SyncUnTypeData", "toJSONObject(): error converting UnTypeData to JSONObject", localException);
    }
    return localJSONObject;
  }
}
