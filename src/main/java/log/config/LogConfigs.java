/*
 * Builds two logging back ends: a printer that passes every line straight to the platform log, and
 * a FileLogger whose directory is chosen by a resolver. createFileLogger takes a printer from its
 * caller and hands it to the FileLogger together with fixed numeric settings.
 */
package log.config;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;

import logging.FileLogger;
import logging.Logger;

public abstract class LogConfigs
{
    public static Logger.Printer createConsoleLogger()
    {
        Logger.Printer printer = new Logger.Printer()
        {
            @Override
            public void println(int priority, String tag, String msg)
            {
                Log.println(priority, tag, msg);
            }
        };
        return printer;
    }

    public static FileLogger createFileLogger(Context context, Logger.Printer printer)
    {
        FileLogger.DirResolver dirResolver = new FileLogger.DirResolver()
        {
            @Override
            public File resolveDir(Context context)
            {
                // From API 30 onward logs go to app-private internal storage under dump/log, so no
                // external storage is needed.
                if (Build.VERSION.SDK_INT >= 30) {
                    File file = context.getFilesDir();
                    return new File(file, "dump/log");
                }

                // Below API 30 the app-specific external directory is used. It is null when shared
                // storage is unavailable, and the resolver then returns null.
                File dir = context.getExternalFilesDir(null);

                if (null == dir)
                {
                    return null;
                }
                else
                {
                    return new File(dir, "dump");
                }
            }
        };
        // The third argument works out to 2,621,440 (256 × 1024 × 10).
        FileLogger fileLogger = new FileLogger(context, dirResolver, 256 * 1024 * 10, 2, printer);
        return fileLogger;
    }

}
