package app.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Debug log of the file service's requests and replies, and the app's version name they report.
 */
public abstract class CallLogJsonCodec {

    static void log(String msg) {
        if (Log.isLoggable("BrivaTorFileRequest", Log.DEBUG)) {
            Log.d("BrivaTorFileRequest", msg);
        }
    }

    /** The installed app's version name; "" when the package manager does not know it. */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
