/*
 * Stand-in for the vendor OS framework's SystemProperties: reads the platform's system properties
 * (Robolectric's, under the test host).
 */
package miuix.core.util;

public class SystemProperties {

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
