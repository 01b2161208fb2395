/*
 * Helpers for Wi-Fi sync: read per-account sync state from the Wifi provider, send fetch and
 * upload requests through HttpClient, and log debug messages only when allowed. The network
 * helpers count failures in the SyncResult stats and return null instead of throwing.
 */
package wifi.sync;

import app.account.Credentials;
import http.HttpClient;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.provider.Wifi;

public abstract class WifiUtils {
   public static String getSyncExtraInfo(Context context, Account account) {
      // Only the first matching row is read; the result is null when the cursor is null or empty.
      Cursor cursor = context.getContentResolver().query(Wifi.SyncState.CONTENT_URI, null, "account_name=?", new String[]{account.name}, null);
      String extraInfo = null;
      if (cursor != null) {
         if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            extraInfo = cursor.getString(cursor.getColumnIndex("sync_extra_info"));
         }

         cursor.close();
      }

      return extraInfo;
   }

   /**
    * Returns the server response, or null after IllegalBlockSizeException or BadPaddingException
    * (counted as parse errors) or IOException (counted as I/O errors).
    */
   public static String fetchWithSyncTag(String extraInfo, Account account, Credentials credential, SyncResult syncResult, long syncTag) {
      Map<String, String> args = new HashMap();
      args.put("syncTag", String.valueOf(syncTag));
      // A null extraInfo throws NullPointerException here, before any request is made.
      Log.v("WifiUtils", "getSyncExtraInfo " + extraInfo.toString());

      try {
         return HttpClient.fetch(extraInfo, args);
      } catch (IllegalBlockSizeException e) {
         Log.e("WifiUtils", "getSyncExtraInfo", e);
         ++syncResult.stats.numParseExceptions;
      } catch (BadPaddingException e) {
         Log.e("WifiUtils", "getSyncExtraInfo", e);
         ++syncResult.stats.numParseExceptions;
      } catch (IOException e) {
         Log.e("WifiUtils", "getSyncExtraInfo", e);
         ++syncResult.stats.numIoExceptions;
      }

      return null;
   }

   public static long getMarker(Context context, Account account) {
      Cursor cursor = context.getContentResolver().query(Wifi.SyncState.CONTENT_URI, null, "account_name=?", new String[]{account.name}, null);
      // Defaults to 0 when no row exists; WifiSyncAdapter compares this value with the pushed
      // marker.
      long marker = 0L;
      if (cursor != null) {
         if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            marker = cursor.getLong(cursor.getColumnIndex("marker"));
         }

         cursor.close();
      }

      return marker;
   }

   public static void logDebug(String tag, String message) {
      // Gated on the fixed tag WifiCloudSync at level 2 (Log.VERBOSE), whatever tag the message
      // itself is logged under.
      if (Log.isLoggable("WifiCloudSync", 2)) {
         Log.d(tag, message);
      }

   }

   /**
    * Sends dirtyWifi as the batchContent argument; errors are counted as in fetchWithSyncTag and
    * null is returned.
    */
   public static String uploadDirtyWifi(String extraInfo, Account account, Credentials credential, SyncResult syncResult, String dirtyWifi) {
      try {
         // This line is inside the try, but a NullPointerException from a null extraInfo is not
         // one of the caught types and propagates.
         Log.v("WifiUtils", "sendUpdateRequestAndParse: Uploading dirty Wifi by " + extraInfo.toString());
         Map<String, String> args = new HashMap();
         args.put("batchContent", dirtyWifi);
         return HttpClient.post(extraInfo, null, args, null);
      } catch (IllegalBlockSizeException e) {
         Log.e("WifiUtils", "sendUpdateRequestAndParse", e);
         ++syncResult.stats.numParseExceptions;
      } catch (BadPaddingException e) {
         Log.e("WifiUtils", "sendUpdateRequestAndParse", e);
         ++syncResult.stats.numParseExceptions;
      } catch (IOException e) {
         Log.e("WifiUtils", "sendUpdateRequestAndParse", e);
         ++syncResult.stats.numIoExceptions;
      }

      return null;
   }
}
