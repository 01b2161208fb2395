package support;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What the device's telephony can do, which decides whether call log and message sync run.
 */
public abstract class VoiceSupport {
    /** True when the device can make voice calls. */
    public static boolean isVoiceSupported(Context context) {
        return context.getSystemService(TelephonyManager.class).isVoiceCapable();
    }

    /** True when the device can send and receive SMS. */
    public static boolean isSupported(Context context) {
        return context.getSystemService(TelephonyManager.class).isSmsCapable();
    }
}
