package feature;

/**
 * Feature switches of the host OS.
 */
public abstract class SmsProviderUris {
    /** True when the OS turns the named feature on; this host turns none on. */
    public static boolean isFeatureEnabled(String name) {
        return false;
    }
}
