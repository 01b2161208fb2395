package app.config;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import util.DeviceUtils;

public abstract class SyncSettings
{
    private static final String TAG = "SyncSettingsHelper";
    private static final Uri SYNC_SETTINGS_URI = Uri.parse("content://com.miui.brivator/sync_settings");
    
    public static boolean isContactPhotoSyncAllowed(Context context)
    {
    	// True whenever isSyncAllowed is true. Otherwise it is true only when the stored setting
    	// is 0.
    	return DeviceUtils.isSyncAllowed(context) || querySyncSettings(context, "com.android.contacts", "contact_photo_wifi_only") == 0;
    }
    
    public static boolean isSmsSyncAllowed(Context context)
    {
    	return DeviceUtils.isSyncAllowed(context) || querySyncSettings(context, "sms", "sms_mms_wifi_only") == 0;
    }
    
    public static int querySyncSettings(Context context, String authority, String name)
    {
        Log.d(TAG, (new StringBuilder()).append("querySyncSettings: authority: ").append(authority).toString());
        String values[] = {
            authority, name
        };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        // 1 is returned whenever the cursor is null or empty or the query throws.
        int value = 1;
        try
        {
            // No selection string is given, and the authority and name are passed only as
            // selection arguments.
            cursor = cr.query(SYNC_SETTINGS_URI, null, null, values, null);
            if(cursor != null && cursor.moveToFirst())
            {
                value = cursor.getInt(0);
            } else
            {
                Log.e(TAG, "querySyncSettings: error cursor is null or query fail");
            }
        }
        catch(RuntimeException e)
        {
            Log.e(TAG, e.toString());
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return value;
    }

    /**
     * Sync switches and saved sync tags live in their own preferences. A switch that was never
     * written counts as on, so a first run may pull.
     */
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE);
    }

    /** Whether pulling for this sync key is switched on. */
    public static boolean isSyncEnabled(Context context, String key)
    {
        return prefs(context).getBoolean(key + "_enabled", true);
    }

    /** Whether pulling for this sync key is switched on; one switch covers every bound SIM. */
    public static boolean isSyncEnabled(Context context, String key, long bindId, int mode)
    {
        return isSyncEnabled(context, key);
    }

    /** Saves the tag a finished pull reached for this sync key. */
    public static void saveSyncTag(Context context, long tag, String key)
    {
        prefs(context).edit().putLong(key, tag).commit();
    }

    /** Saves the tag a finished pull reached for one bound SIM and mode. */
    public static void saveSyncTag(Context context, long tag, String key, long bindId, int mode)
    {
        prefs(context).edit().putLong(key + "_" + bindId + "_" + mode, tag).commit();
    }

    /** Whether the SIM in this slot takes part in the authority's sync; on unless switched off. */
    public static boolean isSimSyncEnabled(Context context, Account account, String authority, int slot)
    {
        return prefs(context).getBoolean(authority + "_sim" + slot + "_enabled", true);
    }
}
