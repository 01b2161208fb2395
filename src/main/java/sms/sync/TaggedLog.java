/*
 * Wraps the platform log so each message is tagged with the fully qualified class of the calling
 * code and prefixed with that caller's file name and line. Every public method first calls
 * getCallerTag, which reads the current thread's stack, and then writes at its own priority.
 */
package sms.sync;

import android.util.Log;
import android.util.Pair;

import org.apache.http.conn.HttpHostConnectException;

public abstract class TaggedLog
{
    public static void debug(String message)
    {
        Pair<String, String> tag = getCallerTag();
        Log.d(tag.first, tag.second + message);
    }

    public static void error(String message)
    {
        Pair<String, String> tag = getCallerTag();
        Log.e(tag.first, tag.second + message);
    }

    public static void logException(Throwable e)
    {
        Pair<String, String> tag = getCallerTag();
        // A failed host connection is logged by name only, without a stack trace. Any other
        // throwable, including null, goes to error with the throwable attached.
        if ((e != null) && ((e instanceof HttpHostConnectException)))
        {
            // Logged as a warning under the caller's tag.
            Log.w(tag.first, tag.second + "HttpHostConnectException");
        }
        else
        {
            Log.e(tag.first, tag.second + "Caught exception", e);
        }
    }

    // Tag and prefix taken from the stack frame of the code that called the logging method.
    private static Pair<String, String> getCallerTag()
    {
        // Index 4 skips the stack-walk frames, getCallerTag and the public method. getCallerTag
        // must therefore be called directly from a public method, or the wrong frame is tagged.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return Pair.create(caller.getClassName(), caller.getFileName() + '(' + caller.getLineNumber() + "): ");
    }

    public static void verbose(String message)
    {
        Pair<String, String> tag = getCallerTag();
        Log.v(tag.first, tag.second + message);
    }

    public static void warn(String message)
    {
        Pair<String, String> tag = getCallerTag();
        Log.w(tag.first, tag.second + message);
    }
}
