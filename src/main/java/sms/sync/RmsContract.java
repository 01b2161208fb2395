/*
 * Holds the content URIs of the rms provider and its rms_log table.
 */
package sms.sync;

import android.net.Uri;

public abstract class RmsContract {
    public static final Uri rmsUri = Uri.parse("content://rms");
    public static final Uri rmsLogUri = Uri.parse("content://rms/rms_log");
}
