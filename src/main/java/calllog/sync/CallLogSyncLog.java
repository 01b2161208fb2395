/*
 * Static logging helpers over android.util.Log and MpLog. The ...IfEnabled methods and logVerbose
 * print only when their tag passes isLoggableTag. logDebug, logError, logErrorWithThrowable and
 * logInfo always print, the last three through MpLog.
 */
package calllog.sync;

import android.util.Log;

import com.miui.micloudsync.miprofile.MpLog;

public abstract class CallLogSyncLog {
    public CallLogSyncLog() {
    }

    public static void logDebug(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    public static void logErrorIfEnabled(String TAG, String msg) {
        if (isLoggableTag(TAG)) {
            Log.e(TAG, msg);
        }

    }

    public static void logInfoIfEnabled(String TAG, String msg) {
        if (isLoggableTag(TAG)) {
            Log.i(TAG, msg);
        }

    }

    /**
     * Any tag containing "CallLogSync" is gated by Log.isLoggable("CallLogSync", 2), where 2 is
     * VERBOSE; any other tag always passes.
     */
    private static boolean isLoggableTag(String TAG) {
        return TAG.contains("CallLogSync") ? Log.isLoggable("CallLogSync", 2) : true;
    }

    public static void logError(String TAG, String msg) {
        MpLog.e(TAG, msg);
    }

    public static void logErrorWithThrowable(String TAG, String msg, Throwable tr) {
        MpLog.e(TAG, msg, tr);
    }

    public static void logInfo(String TAG, String msg) {
        MpLog.i(TAG, msg);
    }

    public static void logDebugIfEnabled(String TAG, String msg) {
        if (isLoggableTag(TAG)) {
            Log.d(TAG, msg);
        }

    }

    public static void logWarnIfEnabled(String TAG, String msg) {
        if (isLoggableTag(TAG)) {
            Log.w(TAG, msg);
        }

    }

    public static void logVerbose(String TAG, String msg) {
        if (isLoggableTag(TAG)) {
            Log.v(TAG, msg);
        }
    }
}
