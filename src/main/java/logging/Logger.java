/*
 * Routes every log call through one print step. That step sends to a replaceable sink printer or,
 * while none is set, straight to logcat. The formatted variants build their message first and
 * never throw on a bad pattern.
 */
package logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Process-wide log front. Messages go to the sink set by setSink, or to logcat while none is set.
 */
public abstract class Logger {
    /**
     * Volatile so a printer set on one thread is seen by loggers on others; null means logcat.
     */
    private static volatile Printer sink;

    /**
     * Receives every message; a file logger and the console printer both take this shape.
     */
    public interface Printer {
        void println(int priority, String tag, String msg);
    }

    public static void setSink(Printer printer) {
        sink = printer;
    }

    private static void print(int priority, String tag, String msg) {
        // Read once into a local, so a setSink(null) racing with this call cannot null it between
        // the check and the call.
        Printer printer = sink;
        if (printer != null) {
            printer.println(priority, tag, msg);
        } else {
            Log.println(priority, tag, msg);
        }
    }

    private static String format(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A bad pattern or mismatched arguments, such as "%d" with "x", logs the raw pattern
            // instead of throwing.
            return format;
        }
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void info(String tag, String format, Object... args) {
        print(Log.INFO, tag, format(format, args));
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        // The stack trace goes into the same message after a newline, so a sink receives one
        // entry.
        print(Log.WARN, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        print(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(t));
    }

    public static void error(String tag, String format, Object... args) {
        print(Log.ERROR, tag, format(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        print(Log.INFO, tag, format(format, args));
    }

    public static void logInfo(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void logInfo(String tag, String msg, String detail) {
        print(Log.INFO, tag, msg + " " + detail);
    }

    public static void logDebug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    /**
     * Fixed tag "Logger"; callers give only the text.
     */
    public static void logWarning(String msg) {
        print(Log.WARN, "Logger", msg);
    }

    public static void logError(String msg) {
        print(Log.ERROR, "Logger", msg);
    }
}
