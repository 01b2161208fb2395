/*
 * Performs a one-time reset of sync-state rows in the contacts provider, gated by a flag in global
 * settings and by the installed version code of another package. clearWaterIfNeeded is the public
 * entry point. It reads the flag and the version, and only when the flag is unset and the version
 * is high enough does it call clearWater and then store the flag. clearWater queries the SyncState
 * table for one account type and overwrites the data of each matching row.
 */
package app.yellowpage.label;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.SyncState;
import android.provider.Settings.Global;
import android.text.TextUtils;
import android.util.Log;

public abstract class SyncWaterCleaner {
    /**
     * Column order matters: clearWater reads the row id at index 0 and the data blob at index 1.
     */
    private static final String[] PROJECTION = {
            SyncState._ID,
            SyncState.DATA
    };

    public SyncWaterCleaner() {
    }

    // Resets the stored sync state data of com.xiaomi accounts whose data is longer than one character.
    private static void clearWater(Context context) {
        Cursor c = null;
        ContentProviderClient yellowpageProvider = null;
        try {
            Log.i("SyncWater", "start clear water");
            // The cursor and client are closed and released in the finally block whether the query
            // and updates succeed or throw.
            yellowpageProvider = context.getContentResolver()
                    .acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
            c = yellowpageProvider.query(SyncState.CONTENT_URI, PROJECTION,
                    SyncState.ACCOUNT_TYPE + "=?", new String[]{"com.xiaomi"},
                    null);
            // A single ContentValues is built before the loop and reused for every update,
            // replacing the data with the one byte of "0".
            ContentValues values = new ContentValues();
            values.put(SyncState.DATA, "0".getBytes());
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String value = new String(c.getBlob(1));
                    // A reset value has length 1, so cleared rows are skipped: data "0" is left
                    // alone while "12345" is overwritten.
                    if (!TextUtils.isEmpty(value) && value.length() > 1) {
                        int count = yellowpageProvider
                                .update(SyncState.CONTENT_URI, values, "_id=?", new String[]{id});
                        Log.i("SyncWater", "water cleared,count = " + count);
                    }
                }
            } else {
                Log.i("SyncWater", "no water clear");
            }
        } catch (Exception e) {
            // Failures are only logged, so clearWaterIfNeeded still sets its flag after a failed
            // attempt.
            e.printStackTrace();
            Log.i("SyncWater", "clear water exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (yellowpageProvider != null) {
                yellowpageProvider.release();
            }
        }

    }

    public static void clearWaterIfNeeded(Context context) {
        boolean isWaterCleared = false;
        if (Global.getInt(context.getContentResolver(), "pref_is_water_cleared", 0) == 1) {
            isWaterCleared = true;
        }
        Log.i("SyncWater", "iswatercleared = " + isWaterCleared + ",versioncode = "
                + getYellowpageVersionCode(context));
        // A missing package yields version 0, which is below the threshold, so nothing runs and
        // the flag stays unset for a later call.
        if (!isWaterCleared && getYellowpageVersionCode(context) >= 201912120) {
            clearWater(context);
            // The flag is written after any attempt, so clearing never repeats while the setting
            // stays 1, even if no rows changed.
            Global.putInt(context.getContentResolver(), "pref_is_water_cleared", 1);
        }
    }

    /**
     * Any exception from the lookup, such as the package not being installed, is logged and 0 is
     * returned.
     */
    private static int getYellowpageVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode =
                    packageManager.getPackageInfo("com.miui.yellowpage", 0).versionCode;
        } catch (Exception e) {
            Log.i("SyncWater", "get Yellowpage versioncode error", e);
        }

        return versionCode;
    }
}
