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

    /** The cards kept: one row per card (sid) and kind (type), with the card's json. */
    public static final Uri PROFILE_URI = Uri.parse("content://com.android.contacts/miprofile");

    /** The cards as the worker reads them. */
    public static final Uri CONTENT_URI = PROFILE_URI;

    /** The numbers of the cards kept; read back, each row also carries its card's type and status. */
    public static final Uri NUMBER_URI = Uri.parse("content://com.android.contacts/miprofile_number");

    public static boolean isSupported() {
        return MiuiUtils.isMiui();
    }

    /** Whether the card syncs through the record engine; it does wherever cards are supported. */
    public static boolean isEnabled() {
        return isSupported();
    }
}
