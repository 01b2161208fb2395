/*
 * Stand-in for the vendor OS framework's NotificationChannelAdapter: creates the channel through
 * the platform NotificationManager.
 */
package miui.cloud.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationChannelAdapter {

    public static void createNotificationChannel(Context context, String channelId,
            String channelName, String description, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(description);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
