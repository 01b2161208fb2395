package logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each message to log files in the resolved directory and hands it on to the next printer.
 * When the current file passes maxBytes it is renamed to the next number and a new one is started;
 * at most fileCount files are kept.
 */
public class FileLogger implements Logger.Printer {
    private static final String FILE_NAME = "log.txt";

    /**
     * Picks the log directory; it may return null, and then nothing is written to file.
     */
    public interface DirResolver {
        File resolveDir(Context context);
    }

    private final Context context;
    private final DirResolver dirResolver;
    private final long maxBytes;
    private final int fileCount;
    private final Logger.Printer next;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(Context context, DirResolver dirResolver, int maxBytes, int fileCount,
            Logger.Printer next) {
        this.context = context;
        this.dirResolver = dirResolver;
        this.maxBytes = maxBytes;
        this.fileCount = fileCount;
        this.next = next;
    }

    @Override
    public void println(int priority, String tag, String msg) {
        if (next != null) {
            next.println(priority, tag, msg);
        }
        write(priority, tag, msg);
    }

    private synchronized void write(int priority, String tag, String msg) {
        File dir = dirResolver.resolveDir(context);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return;
        }
        File file = new File(dir, FILE_NAME);
        if (file.length() >= maxBytes) {
            rotate(dir);
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(dateFormat.format(new Date()) + " " + priority + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("FileLogger", "write failed", e);
        }
    }

    /** log.txt becomes log.txt.1, log.txt.1 becomes log.txt.2, and the oldest is dropped. */
    private void rotate(File dir) {
        for (int i = fileCount - 1; i >= 1; i--) {
            File from = new File(dir, i == 1 ? FILE_NAME : FILE_NAME + "." + (i - 1));
            File to = new File(dir, FILE_NAME + "." + i);
            to.delete();
            from.renameTo(to);
        }
        new File(dir, FILE_NAME).delete();
    }
}
