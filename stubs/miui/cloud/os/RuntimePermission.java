/*
 * Stand-in for the vendor OS framework's runtime permission check: whether the app holds a
 * permission right now.
 */
package miui.cloud.os;

import android.content.Context;
import android.content.pm.PackageManager;

public class RuntimePermission {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
