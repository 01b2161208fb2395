package support;

import android.net.Uri;

import app.media.MiuiUtils;

/**
 * Whether the device's contacts provider keeps profile cards, and where. The card cache exists on
 * the vendor OS only.
 */
public abstract class SyncSupport {
    /** Card message rows, one per card and number. */
    public static final Uri messageUri = Uri.parse("content://com.android.contacts/miprofile_message");

    public static boolean isSupported() {
        return MiuiUtils.isMiui();
    }

    /** Whether the card syncs through the record engine; it does wherever cards are supported. */
    public static boolean isEnabled() {
        return isSupported();
    }
}
