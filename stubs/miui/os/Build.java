/*
 * Stand-in for the vendor OS framework's Build flags, read from the platform's system properties
 * when the class loads: a tablet is a device whose ro.build.characteristics says so; this host is
 * never an international or operator-customization build.
 */
package miui.os;

public class Build {
    public static final boolean IS_TABLET = android.os.SystemProperties
            .get("ro.build.characteristics", "").contains("tablet");
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    public static final boolean IS_CM_CUSTOMIZATION_TEST = false;
    public static final boolean IS_CT_CUSTOMIZATION_TEST = false;
    public static final boolean IS_CU_CUSTOMIZATION_TEST = false;

    /** Whether the device is sold in the region: China, as this is no international build. */
    public static boolean checkRegion(String region) {
        return !IS_INTERNATIONAL_BUILD && "CN".equalsIgnoreCase(region);
    }
}
