/*
 * Content URIs for three tables of one stat provider authority: phone sync state, sync results and
 * sync time consumption.
 */
package stat.provider;

import android.net.Uri;

public abstract class StatProviderUris {
    public static final Uri syncPhoneStateUri = Uri.parse("content://com.miui.cloudservice.StatProvider/open_sync_phone_state");
    public static final Uri syncResultUri = Uri.parse("content://com.miui.cloudservice.StatProvider/open_sync_result");
    public static final Uri syncTimeConsumeUri = Uri.parse("content://com.miui.cloudservice.StatProvider/open_sync_time_consume");
}
