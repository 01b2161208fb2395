/*
 * Holds the nine parts of a person's structured name plus a local row id, and converts them to and
 * from a JSON object keyed by each part's name. fromJson and toJson undo each other only for
 * non-empty parts: fromJson turns absent or JSON-null keys into null fields, while toJson drops
 * null and empty parts. equals and hashCode compare the nine name parts in the same order and
 * leave the row id out, so two names read from different rows can still be equal.
 */
package app.sync;

import android.text.TextUtils;

import java.util.Objects;

import org.json.JSONObject;

import app.media.CloudSyncLog;

public class PersonName
{
  private final String familyName;
  private final String formatted;
  private final String givenName;
  private final long rowId;
  private final String middleName;
  private final String phoneticFamilyName;
  private final String phoneticGivenName;
  private final String phoneticMiddleName;
  private final String prefix;
  private final String suffix;
  
  /**
   * Parameters run prefix, family, middle, given, suffix, formatted, then phonetic given, middle
   * and family. This differs from the order the fields are declared in, so callers must pass
   * arguments in exactly this sequence.
   */
  public PersonName(long paramLong, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9)
  {
    this.rowId = paramLong;
    this.prefix = paramString1;
    this.familyName = paramString2;
    this.middleName = paramString3;
    this.givenName = paramString4;
    this.suffix = paramString5;
    this.formatted = paramString6;
    this.phoneticGivenName = paramString7;
    this.phoneticMiddleName = paramString8;
    this.phoneticFamilyName = paramString9;
  }
  
  /**
   * Builds a name that has no local row yet by setting the row id to 0.
   */
  public PersonName(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6, String paramString7, String paramString8, String paramString9)
  {
    this(0L, paramString1, paramString2, paramString3, paramString4, paramString5, paramString6, paramString7, paramString8, paramString9);
  }
  
  /**
   * Returns null for a null object, or logs and returns null when any read throws, instead of
   * passing the error on. A key that is missing or holds JSON null becomes a null field, so the
   * object {"givenName":"Ann"} yields a name whose other eight parts are null.
   */
  public static PersonName fromJson(JSONObject paramJSONObject)
  {
    if (paramJSONObject == null) {
      return null;
    }
    try
    {
      String str1 = !paramJSONObject.isNull("prefix") ? paramJSONObject.getString("prefix") : null;
      String str2 = !paramJSONObject.isNull("familyName") ? paramJSONObject.getString("familyName") : null;
      String str3 = !paramJSONObject.isNull("middleName") ? paramJSONObject.getString("middleName") : null;
      String str4 = !paramJSONObject.isNull("givenName") ? paramJSONObject.getString("givenName") : null;
      String str5 = !paramJSONObject.isNull("suffix") ? paramJSONObject.getString("suffix") : null;
      String str6 = !paramJSONObject.isNull("formatted") ? paramJSONObject.getString("formatted") : null;
      String str7 = !paramJSONObject.isNull("phoneticGivenName") ? paramJSONObject.getString("phoneticGivenName") : null;
      String str8 = !paramJSONObject.isNull("phoneticMiddleName") ? paramJSONObject.getString("phoneticMiddleName") : null;
      String str9 = !paramJSONObject.isNull("phoneticFamilyName") ? paramJSONObject.getString("phoneticFamilyName") : null;
      return new PersonName(str1, str2, str3, str4, str5, str6, str7, str8, str9);
    }
    catch (Exception localException)
    {
      CloudSyncLog.logWarnWithThrowable("SyncStructureName", "valueOf(): Error parsing JSON name object", localException);
      return null;
    }
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    // The row id is not compared. TextUtils.equals treats null as equal only to null, so a part
    // that is "" on one side and null on the other makes the two names unequal.
    if ((paramObject instanceof PersonName))
    {
      PersonName localPersonName = (PersonName)paramObject;
      if ((TextUtils.equals(this.formatted, localPersonName.formatted)) && (TextUtils.equals(this.familyName, localPersonName.familyName)) && (TextUtils.equals(this.givenName, localPersonName.givenName)) && (TextUtils.equals(this.middleName, localPersonName.middleName)) && (TextUtils.equals(this.phoneticFamilyName, localPersonName.phoneticFamilyName)) && (TextUtils.equals(this.phoneticGivenName, localPersonName.phoneticGivenName)) && (TextUtils.equals(this.phoneticMiddleName, localPersonName.phoneticMiddleName)) && (TextUtils.equals(this.prefix, localPersonName.prefix)) && (TextUtils.equals(this.suffix, localPersonName.suffix))) {
        return true;
      }
    }
    return false;
  }
  
  public String getFamilyName()
  {
    return this.familyName;
  }
  
  public String getFormatted()
  {
    return this.formatted;
  }
  
  public String getGivenName()
  {
    return this.givenName;
  }
  
  public long getRowId()
  {
    return this.rowId;
  }
  
  public String getMiddleName()
  {
    return this.middleName;
  }
  
  public String getPhoneticFamilyName()
  {
    return this.phoneticFamilyName;
  }
  
  public String getPhoneticGivenName()
  {
    return this.phoneticGivenName;
  }
  
  public String getPhoneticMiddleName()
  {
    return this.phoneticMiddleName;
  }
  
  public String getPrefix()
  {
    return this.prefix;
  }
  
  public String getSuffix()
  {
    return this.suffix;
  }
  
  /**
   * Only non-empty parts are written, so a name whose suffix is "" comes back from fromJson with a
   * null suffix and is then not equal to the original. Errors from put are logged, and the partly
   * filled object is still returned.
   */
  public JSONObject toJson()
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      String str;
      if (!TextUtils.isEmpty(this.prefix)) {
        localJSONObject.put("prefix", this.prefix);
      }
      if (!TextUtils.isEmpty(this.familyName)) {
        localJSONObject.put("familyName", this.familyName);
      }
      if (!TextUtils.isEmpty(this.middleName)) {
        localJSONObject.put("middleName", this.middleName);
      }
      if (!TextUtils.isEmpty(this.givenName)) {
        localJSONObject.put("givenName", this.givenName);
      }
      if (!TextUtils.isEmpty(this.suffix)) {
        localJSONObject.put("suffix", this.suffix);
      }
      if (!TextUtils.isEmpty(this.formatted)) {
        localJSONObject.put("formatted", this.formatted);
      }
      if (!TextUtils.isEmpty(this.phoneticGivenName))
      {
        str = "phoneticGivenName";
        localJSONObject.put(str, this.phoneticGivenName);
      }
      if (!TextUtils.isEmpty(this.phoneticMiddleName))
      {
        str = "phoneticMiddleName";
        localJSONObject.put(str, this.phoneticMiddleName);
      }
      if (!TextUtils.isEmpty(this.phoneticFamilyName))
      {
        str = "phoneticFamilyName";
        localJSONObject.put(str, this.phoneticFamilyName);
      }
    }
    catch (Exception localException)
    {
      CloudSyncLog.logWarnWithThrowable("SyncStructureName", "toJSONObject(): Error converting StructuredName to JSONObject", localException);
    }
    return localJSONObject;
  }
  
  @Override
  public int hashCode()
  {
    // Combines the same nine parts in the same order as equals, so equal names get equal hashes.
    // It starts from 527 (17 times 31) and multiplies by 31 before adding each part's hash;
    // Objects.hashCode gives 0 for a null part.
    return 31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (527 + Objects.hashCode(this.formatted)) + Objects.hashCode(this.familyName)) + Objects.hashCode(this.givenName)) + Objects.hashCode(this.middleName)) + Objects.hashCode(this.phoneticFamilyName)) + Objects.hashCode(this.phoneticGivenName)) + Objects.hashCode(this.phoneticMiddleName)) + Objects.hashCode(this.prefix)) + Objects.hashCode(this.suffix);
  }
}
