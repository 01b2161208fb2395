package app.media;

import android.content.Context;

import app.config.SyncSettings;

/**
 * When full-size contact photos may travel: on an unmetered network, or anywhere when the user
 * has not limited contact photos to Wi-Fi.
 */
public abstract class PhotoSyncPolicy {

    public static boolean isBigPhotoSyncAllowed(Context context) {
        return SyncSettings.isContactPhotoSyncAllowed(context);
    }
}
