/*
 * Forwards to Android's Log under "MiProfile." plus the caller's tag, such as
 * "MiProfile.MiProfileJoiner". v takes no tag and logs under the bare prefix.
 */
package com.miui.micloudsync.miprofile;

import android.util.Log;

/**
 * Log calls of the profile card code, all under one tag prefix.
 */
public abstract class MpLog {
    private static final String TAG = "MiProfile";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(TAG + "." + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG + "." + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG + "." + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG + "." + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(TAG + "." + tag, msg, t);
    }
}
