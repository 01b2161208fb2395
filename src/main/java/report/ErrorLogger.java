package report;

import android.content.Context;
import android.util.Log;

/**
 * Collects a sync error and reports it; reporting writes it to the log.
 */
public class ErrorLogger {
    private String tag;
    private String kind;
    private Throwable error;

    public ErrorLogger log(String tag, String kind, Throwable error) {
        this.tag = tag;
        this.kind = kind;
        this.error = error;
        return this;
    }

    public void send(Context context, Object extra) {
        Log.e(tag, kind, error);
    }
}
