package calendar.sync;

import android.util.Log;

import logging.Logger;

/**
 * Provides debug logging methods.
 *
 */
public abstract class CalendarLog {

    /**
     * Prints log with lower severity if config makes it possible.
     * @param tag Tag of the log.
     * @param msg Log message.
     */
    public static void info(String tag, String msg) {
        if (isLogEnabled(tag)) {
            Logger.logInfo(tag, msg);
        }
    }

    /**
     * Prints the message together with the throwable's description if config makes it possible.
     * @param tag Tag of the log.
     * @param msg Log message.
     * @param t The throwable to be described.
     */
    public static void error(String tag, String msg, Throwable t) {
        if (isLogEnabled(tag)) {
            // Errors go out at info level and carry only t.toString(), with no stack trace. t must
            // not be null.
            Logger.logInfo(tag, msg, t.toString());
        }
    }

    /**
     * Prints debug log if config makes it possible.
     * @param tag Tag of the log.
     * @param msg Log message.
     */
    public static void debug(String tag, String msg) {
        if (isLogEnabled(tag)) {
            Logger.logDebug(tag, msg);
        }
    }

    /**
     * Tells whether this log switch can print the given tag.
     * @param tag Tag to be check.
     * @return True if the log tag can be printed.
     */
    private static boolean isLogEnabled(String tag) {
        // Only tags containing "CalSyncV" depend on the verbose loggable setting, always checked
        // under the fixed "CalSyncV" tag. Every other tag always prints.
        if (tag.contains("CalSyncV")) {
            return Log.isLoggable("CalSyncV", Log.VERBOSE);
        } else {
            return true;
        }
    }
}
