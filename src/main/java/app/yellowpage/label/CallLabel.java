/*
 * Represents one number label as a profile record by placing its fields into the profile's slots.
 * The number becomes a single mobile contact point, the time stamp is stored as note text, and the
 * local row id and version are passed as the last two constructor arguments. Instances come either
 * from a provider cursor row or from a label JSON object returned by the server, and the getters
 * read these values back out of the profile slots.
 */
package app.yellowpage.label;

import app.sync.ContactPoint;
import sync.RawProfile;
import app.sync.TextValue;
import app.media.CloudSyncLog;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.yellowpage.YellowPageContract;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLabel extends RawProfile
{
  /**
   * Only the cursor path sets this; labels built from JSON keep 0.
   */
  private int cid = 0;
  
  public CallLabel(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, boolean paramBoolean2, ArrayList paramArrayList, String paramString4, long paramLong1, long paramLong2, long paramLong3, int paramInt)
  {
    this(paramString1, paramString2, paramString3, paramBoolean1, paramBoolean2, paramArrayList, paramString4, paramLong1, paramLong2, paramLong3);
    this.cid = paramInt;
  }
  
  public CallLabel(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, boolean paramBoolean2, ArrayList paramArrayList, String paramString4, long paramLong1, long paramLong2, long paramLong3)
  {
    // The note TextValue takes the local row id as its row id and the time stamp in decimal as its
    // text. Because the decimal text is never empty, TextValue's check always passes.
    super(paramString1, paramString2, null, paramString3, null, paramBoolean1, paramBoolean2, false, paramArrayList, buildPhoneList(paramString4), null, null, null, null, null, null, null, null, new TextValue(paramLong2, String.valueOf(paramLong1)), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, paramLong2, paramLong3);
  }
  
  /**
   * Wraps the number in a one-item list under the type "mobile".
   */
  public static ArrayList buildPhoneList(String paramString)
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.add(new ContactPoint("mobile", paramString));
    return localArrayList;
  }
  
  /**
   * Copies every column of the current row into a map by name, so column order does not matter,
   * and missing columns fall back to 0, empty or null. A number carrying the delete marker is cut
   * back to the text before it: "5551234" followed by the marker becomes "5551234", while a number
   * that starts with the marker becomes null. mark_delete and dirty count as true only when they
   * equal 1. The cursor must already be positioned on a row.
   */
  public static CallLabel fromCursor(Cursor paramCursor)
  {
    if (paramCursor == null) {
      return null;
    }
    Map<String, String> localHashMap = new HashMap<>();
    String[] arrayOfString = paramCursor.getColumnNames();
    for (int i = 0; i < arrayOfString.length; i++) {
      localHashMap.put(arrayOfString[i], paramCursor.getString(i));
    }
    long localId = localHashMap.containsKey("_id") ? Long.parseLong(localHashMap.get("_id")) : 0L;
    String names = localHashMap.containsKey("names") ? localHashMap.get("names") : "";
    String sourceId = localHashMap.containsKey("source_id") ? localHashMap.get("source_id") : null;
    int markDelete = localHashMap.containsKey("mark_delete") ? Integer.parseInt(localHashMap.get("mark_delete")) : 0;
    String number = localHashMap.containsKey("number") ? localHashMap.get("number") : "";
    String strippedNumber = number.contains(MarkDeleteUtils.DELETE_MARKER) ? MarkDeleteUtils.stripDeleteMarker(number) : number;
    int dirty = localHashMap.containsKey("dirty") ? Integer.parseInt(localHashMap.get("dirty")) : 0;
    int version = localHashMap.containsKey("version") ? Integer.parseInt(localHashMap.get("version")) : 0;
    String waterMark = localHashMap.containsKey("water_mark") ? localHashMap.get("water_mark") : null;
    long timeStamp = localHashMap.containsKey("time_stamp") ? Long.parseLong(localHashMap.get("time_stamp")) : 0L;
    int cidValue = localHashMap.containsKey("cid") ? Integer.parseInt(localHashMap.get("cid")) : 0;
    String id = TextUtils.isEmpty(sourceId) ? null : sourceId;
    String tag = TextUtils.isEmpty(waterMark) ? null : waterMark;
    return new CallLabel(id, tag, names, markDelete == 1, dirty == 1, null, strippedNumber, timeStamp, localId, version, cidValue);
  }
  
  /**
   * Reads the server id, tag, display name, status and the first phone number. Status "deleted"
   * marks the label deleted, and dirty is always false. The required "note" long supplies the time
   * stamp, so a missing note makes getLong throw and the method logs and returns null.
   */
  public static CallLabel fromLabelJson(JSONObject paramJSONObject)
  {
    try
    {
      String str1 = readString(paramJSONObject, "id");
      String str2 = readString(paramJSONObject, "tag");
      ArrayList localArrayList1 = parseContactPoints(paramJSONObject, "phoneNumbers");
      String str3 = (localArrayList1 != null) && (localArrayList1.size() > 0) ? ((ContactPoint)localArrayList1.get(0)).getValue() : null;
      String str4 = readString(paramJSONObject, "displayName");
      ArrayList localArrayList2 = parseTexts(paramJSONObject, "xiaomiId");
      boolean bool = "deleted".equals(readString(paramJSONObject, "status"));
      return new CallLabel(str1, str2, str4, bool, false, localArrayList2, str3, paramJSONObject.getLong("note"), defaultCkeyHigh, defaultCkeyLow);
    }
    catch (JSONException localJSONException)
    {
      CloudSyncLog.logWarnWithThrowable("SyncCallLabel", "valueOf(): Error parsing JSON raw json object", localJSONException);
      return null;
    }
  }
  
  public int getCid()
  {
    return this.cid;
  }
  
  public long getLocalId()
  {
    return getCkeyHigh();
  }
  
  public String getNumber()
  {
    List localList = getPhoneNumbers();
    if ((localList == null) || (localList.size() == 0)) {
      return null;
    }
    return ((ContactPoint)localList.get(0)).getValue();
  }
  
  // the time stamp is stored in the note field
  public long getTimeStamp()
  {
    // Falls back to 0 when the note is absent, empty or not a decimal long, so callers such as
    // insertLabel can treat 0 or less as unset.
    if ((getNote() == null) || (TextUtils.isEmpty(getNote().getValue()))) {
      return 0L;
    }
    long l;
    try
    {
      l = Long.parseLong(getNote().getValue());
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return 0L;
    }
    return l;
  }
  
  public String getWaterMark()
  {
    return getTag();
  }
  
  public static abstract interface AntispamNumberView
    extends YellowPageContract.AntispamNumber
  {
    public static Uri viewUri = Uri.parse("content://miui.yellowpage/antispam_number_view");
  }
}
