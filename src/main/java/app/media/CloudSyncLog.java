/*
 * Writes sync log messages to the Android log under tags of the form CloudServiceSync.<tag>, and
 * mirrors each one to Logger unless the build is flagged as one of three customization test
 * builds. Every logging method builds the prefixed tag, formats the message where needed, logs
 * locally and then logs remotely if enabled. getErrorInfoFromException instead returns a
 * throwable's stack trace as text for use inside a message.
 */
package app.media;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import logging.Logger;

import miui.os.Build;

public abstract class CloudSyncLog {
    /**
     * Evaluated once at class load. It is true only when none of the three customization-test
     * flags is set, so on those builds messages reach only the Android log.
     */
    private static final boolean sEnableRemoteLog = !Build.IS_CM_CUSTOMIZATION_TEST
            && !Build.IS_CT_CUSTOMIZATION_TEST && !Build.IS_CU_CUSTOMIZATION_TEST;

    public static void logBegin(String tag, String method) {
        // For tag "FavoriteConstants" and method "sync", this logs "sync(): begin..." under the
        // tag CloudServiceSync.FavoriteConstants.
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        String message = String.format("%s(): begin...", method);
        Log.d(tagInfo, message);
        if (sEnableRemoteLog) {
            Logger.debug(tagInfo, message);
        }
    }

    public static void logDebug(String tag, String msg) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.d(tagInfo, msg);
        if (sEnableRemoteLog) {
            Logger.debug(tagInfo, msg);
        }
    }

    /**
     * Formats the caller's provided message and prints it to the log as a
     * debug message.
     *
     * @param tag    The log tag, prefixed with "CloudServiceSync".
     * @param format The format string.
     * @param args   The format arguments.
     */
    public static void logDebugFormat(String tag, String format, Object... args) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        // If the format does not match args, the exception from String.format reaches the caller
        // before anything is logged.
        String logMessage = String.format(format, args);
        Log.d(tagInfo, logMessage);
        if (sEnableRemoteLog) {
            Logger.debug(tagInfo, logMessage);
        }
    }

    public static void logError(String tag, String msg) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.e(tagInfo, msg);
        if (sEnableRemoteLog) {
            Logger.error(tagInfo, msg);
        }
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable e) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.e(tagInfo, msg, e);
        if (sEnableRemoteLog) {
            Logger.error(tagInfo, msg, e);
        }
    }

    /**
     * Gives the "...(): end..." line that pairs with logBegin for the same tag and method.
     */
    public static void logEnd(String tag, String method) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        String message = String.format("%s(): end...", method);
        Log.d(tagInfo, message);
        if (sEnableRemoteLog) {
            Logger.debug(tagInfo, message);
        }
    }

    /**
     * Renders e's full stack trace, with a newline before and after it. If anything fails,
     * including a null e, a fixed fallback text is returned instead of an exception.
     */
    public static String getErrorInfoFromException(Throwable e) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String message = "\n" + sw.toString() + "\n";
            pw.close();
            sw.close();
            return message;
        } catch (Exception e2) {
            return "bad getErrorInfoFromException";
        }
    }

    public static void logInfo(String tag, String info) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.i(tagInfo, info);
        if (sEnableRemoteLog) {
            Logger.info(tagInfo, info);
        }
    }

    public static void logInfoFormat(String tag, String format, Object... args) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        String logMessage = String.format(format, args);
        Log.i(tagInfo, logMessage);
        if (sEnableRemoteLog) {
            Logger.info(tagInfo, logMessage);
        }
    }

    public static void logWarn(String tag, String msg) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.w(tagInfo, msg);
        if (sEnableRemoteLog) {
            Logger.warn(tagInfo, msg);
        }
    }

    public static void logWarnWithThrowable(String tag, String msg, Throwable e) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        Log.w(tagInfo, msg, e);
        if (sEnableRemoteLog) {
            Logger.warn(tagInfo, msg, e);
        }
    }

    public static void logWarnFormat(String tag, String format, Object... args) {
        String tagInfo = String.format("%s.%s", "CloudServiceSync", tag);
        String logMessage = String.format(format, args);
        Log.w(tagInfo, logMessage);
        if (sEnableRemoteLog) {
            Logger.warn(tagInfo, logMessage);
        }
    }
}
