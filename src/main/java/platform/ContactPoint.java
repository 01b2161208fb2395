package platform;

import android.os.Build;

/**
 * Levels the version-specific compat classes choose their implementation by.
 */
public abstract class ContactPoint {
    /** Android API level of the device. */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    /**
     * Level of the vendor cloud SDK in the OS framework. The stand-ins in stubs/ answer every
     * call up to level 38.
     */
    public static final int sdkVersion = 38;
}
