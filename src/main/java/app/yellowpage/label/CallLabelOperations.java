/*
 * Reads and writes number label rows in the yellow page provider. A static flag set by
 * checkSupport gates every other method. While it is false, writes do nothing or return 0 or null
 * and queries return null or an empty list, so checkSupport must run first. Queries and inserts go
 * through the label view URI and become CallLabel objects through CallLabel.fromCursor with the
 * shared projection. Deletes and batch updates target the antispam number content URI by local
 * _id.
 */
package app.yellowpage.label;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import miui.provider.BatchOperation;
import miui.yellowpage.YellowPageContract;

import app.media.CloudSyncLog;

public abstract class CallLabelOperations
{
  /**
   * Static and shared by all callers, so one checkSupport result holds for the whole process until
   * checkSupport is called again.
   */
  private static boolean supported;
  /**
   * These are the column names fromCursor reads; it looks them up by name, so their order here
   * does not matter.
   */
  public static String[] projection = { "_id", "source_id", "names", "mark_delete", "number", "dirty", "version", "water_mark", "time_stamp", "cid" };
  
  /**
   * Queues the delete rather than running it; the caller must execute the batch.
   */
  public static void addDeleteToBatch(BatchOperation paramBatchOperation, long paramLong)
  {
    if ((paramBatchOperation != null) && (supported)) {
      paramBatchOperation.add(ContentProviderOperation.newDelete(YellowPageContract.AntispamNumber.CONTENT_URI).withSelection("_id=?", new String[] { String.valueOf(paramLong) }).build());
    }
  }
  
  /**
   * The first label picks the row by its local id, and the second supplies source_id and
   * water_mark, which are always written. The last flag also clears dirty. Nothing is queued if
   * the batch or either label is null.
   */
  public static void addUpdateToBatch(BatchOperation paramBatchOperation, CallLabel paramCallLabel1, CallLabel paramCallLabel2, boolean paramBoolean1, boolean paramBoolean2)
  {
    if ((paramBatchOperation == null) || (paramCallLabel1 == null) || (paramCallLabel2 == null) || (!supported)) {
      return;
    }
    ContentValues localContentValues = new ContentValues();
    if (paramBoolean1) {
      localContentValues.put("source_id", paramCallLabel2.getId());
    }
    if (paramBoolean2) {
      localContentValues.put("dirty", Integer.valueOf(0));
    }
    localContentValues.put("source_id", paramCallLabel2.getId());
    localContentValues.put("water_mark", paramCallLabel2.getWaterMark());
    paramBatchOperation.add(ContentProviderOperation.newUpdate(YellowPageContract.AntispamNumber.CONTENT_URI).withSelection("_id=?", new String[] { String.valueOf(paramCallLabel1.getLocalId()) }).withValues(localContentValues).build());
  }
  
  // labels are supported only when the yellow page provider exposes the view
  public static void checkSupport(Context paramContext)
  {
    Cursor localCursor = null;
    try
    {
      // Support means this query returned a cursor. A null cursor or any exception clears the
      // flag, and the cursor is closed in every case.
      localCursor = paramContext.getContentResolver().query(getContentUri(), null, null, null, null, null);
      if (localCursor != null) {
        supported = true;
      } else {
        supported = false;
      }
      CloudSyncLog.logInfo("CallLabelOperations", "IS_SUPPORT_LABEL = " + supported);
    }
    catch (Exception localException)
    {
      supported = false;
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
  }
  
  public static int deleteLabel(Context paramContext, long paramLong)
  {
    if ((paramContext == null) || (!supported)) {
      return 0;
    }
    // Deletes at once, not through a batch, and returns the provider's count of removed rows.
    return paramContext.getContentResolver().delete(YellowPageContract.AntispamNumber.CONTENT_URI, "_id=?", new String[] { String.valueOf(paramLong) });
  }
  
  public static Uri getContentUri()
  {
    return CallLabel.AntispamNumberView.viewUri;
  }
  
  /**
   * A time stamp of 0 or less, which is what getTimeStamp returns for a missing or unreadable
   * note, is replaced with the current time in milliseconds. The version comes from getCkeyLow,
   * and dirty is stored as 1 or 0.
   */
  public static Uri insertLabel(Context paramContext, CallLabel paramCallLabel)
  {
    if ((paramContext == null) || (!supported)) {
      return null;
    }
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("source_id", paramCallLabel.getId());
    localContentValues.put("names", paramCallLabel.getDisplayName());
    localContentValues.put("antispam_number_view_type", Integer.valueOf(3));
    localContentValues.put("number", paramCallLabel.getNumber());
    localContentValues.put("water_mark", paramCallLabel.getWaterMark());
    localContentValues.put("version", Long.valueOf(paramCallLabel.getCkeyLow()));
    localContentValues.put("dirty", Integer.valueOf(paramCallLabel.isDirty() ? 1 : 0));
    localContentValues.put("antispam_category_type", Integer.valueOf(1));
    if (paramCallLabel.getTimeStamp() <= 0L)
    {
      localContentValues.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
      return paramContext.getContentResolver().insert(getContentUri(), localContentValues);
    }
    localContentValues.put("time_stamp", Long.valueOf(paramCallLabel.getTimeStamp()));
    return paramContext.getContentResolver().insert(getContentUri(), localContentValues);
  }
  
  /**
   * When several rows share the number and view type, only the first matching row is returned.
   */
  public static CallLabel queryByNumberAndType(Context paramContext, String paramString, int paramInt)
  {
    if ((TextUtils.isEmpty(paramString)) || (!supported)) {
      return null;
    }
    CallLabel localCallLabel = null;
    Cursor localCursor = null;
    try
    {
      localCursor = paramContext.getContentResolver().query(getContentUri(), projection, "number=? AND antispam_number_view_type = ?", new String[] { paramString, String.valueOf(paramInt) }, null);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        localCallLabel = CallLabel.fromCursor(localCursor);
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return localCallLabel;
  }
  
  /**
   * Works like the lookup above but leaves out the row with the given _id, so it finds a different
   * row holding the same number and view type.
   */
  public static CallLabel queryByNumberExcludingId(Context paramContext, String paramString, int paramInt, long paramLong)
  {
    if ((TextUtils.isEmpty(paramString)) || (!supported)) {
      return null;
    }
    CallLabel localCallLabel = null;
    Cursor localCursor = null;
    try
    {
      localCursor = paramContext.getContentResolver().query(getContentUri(), projection, "number=? and _id !=? AND antispam_number_view_type = ?", new String[] { paramString, String.valueOf(paramLong), String.valueOf(paramInt) }, null);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        localCallLabel = CallLabel.fromCursor(localCursor);
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return localCallLabel;
  }
  
  /**
   * Ids of 0 or less return null without a query, which covers labels built with the default row
   * id of 0.
   */
  public static CallLabel queryById(Context paramContext, long paramLong)
  {
    if ((paramLong <= 0L) || (!supported)) {
      return null;
    }
    CallLabel localCallLabel = null;
    Cursor localCursor = null;
    try
    {
      localCursor = paramContext.getContentResolver().query(getContentUri(), projection, "_id=?", new String[] { Long.toString(paramLong) }, null);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        localCallLabel = CallLabel.fromCursor(localCursor);
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return localCallLabel;
  }
  
  /**
   * A null or empty source id returns null without a query.
   */
  public static CallLabel queryBySourceId(Context paramContext, String paramString)
  {
    if ((TextUtils.isEmpty(paramString)) || (!supported)) {
      return null;
    }
    CallLabel localCallLabel = null;
    Cursor localCursor = null;
    try
    {
      localCursor = paramContext.getContentResolver().query(CallLabel.AntispamNumberView.viewUri, projection, "source_id=?", new String[] { paramString }, null);
      if ((localCursor != null) && (localCursor.getCount() > 0))
      {
        localCursor.moveToFirst();
        localCallLabel = CallLabel.fromCursor(localCursor);
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return localCallLabel;
  }
  
  /**
   * Selects rows whose dirty equals 1 and whose cid is at least 10000. moveToNext from the
   * cursor's starting position visits every row, so the list keeps the provider's order. Returns
   * an empty list, never null, when labels are unsupported or nothing matches.
   */
  public static ArrayList<CallLabel> queryDirty(Context paramContext)
  {
    ArrayList<CallLabel> localArrayList = new ArrayList<>();
    if (!supported) {
      return localArrayList;
    }
    Cursor localCursor = null;
    try
    {
      localCursor = paramContext.getContentResolver().query(getContentUri(), projection, "dirty=1 and cid>=10000", null, null);
      if ((localCursor != null) && (localCursor.getCount() > 0)) {
        while (localCursor.moveToNext()) {
          localArrayList.add(CallLabel.fromCursor(localCursor));
        }
      }
    }
    finally
    {
      if (localCursor != null) {
        localCursor.close();
      }
    }
    return localArrayList;
  }
}
