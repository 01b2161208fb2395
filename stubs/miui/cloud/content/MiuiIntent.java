/*
 * Stand-in for the vendor OS framework's intent actions: the notice that saved networks changed
 * through the sync.
 */
package miui.cloud.content;

public class MiuiIntent {
    private static final String ACTION_WIFI_SYNC = "com.cloud.action.WIFI_SYNC";

    public static String get_ACTION_WIFI_SYNC() {
        return ACTION_WIFI_SYNC;
    }
}
