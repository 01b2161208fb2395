package app.util;

import android.util.Log;

/**
 * Log lines of the file transfer requests.
 */
public abstract class Log2 {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
