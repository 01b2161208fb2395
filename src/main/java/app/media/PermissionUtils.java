package app.media;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import miui.cloud.os.RuntimePermission;

public abstract class PermissionUtils {

  private static final String TAG = "PermissionUtils";

  /**
   * Return true if there are permissions in the {@param permissions} list which the caller is not
   * allowed.
   */
  public static boolean shouldRequestPermissions(Context context,
      String[] permissions) {
    Log.v(TAG, "shouldRequestPermissions: permissions");
    // A null context or an empty list means nothing needs to be requested.
    if (context == null || permissions.length == 0) {
      return false;
    }
    for (String permission : permissions) {
      // Empty entries are skipped. The loop returns on the first permission that is not held.
      if (!TextUtils.isEmpty(permission)
          && !RuntimePermission.hasPermission(context, permission)) {
        Log.v(TAG, "shouldRequestPermissions: true");
        return true;
      }
    }
    return false;
  }
}
