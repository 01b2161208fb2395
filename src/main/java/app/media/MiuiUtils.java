/*
 * Detects the vendor OS and its international builds from system properties and build flags, and
 * checks whether a package is installed.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import miuix.core.util.SystemProperties;

public abstract class MiuiUtils {
  public static final boolean isMiui() {
    // Either version property counts when it is set; an unset property reads as the empty default.
    return !TextUtils.isEmpty(SystemProperties.get("ro.mi.os.version.code", ""))
        || !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.code", ""));
  }

  /** True on the vendor OS's international builds. */
  public static boolean isGlobalMiui() {
    return isMiui() && miui.os.Build.IS_INTERNATIONAL_BUILD;
  }

  /**
   * The package counts as installed when the package manager can look it up; NameNotFoundException
   * maps to false.
   */
  public static boolean isPackageInstalled(Context context, String packageName) {
    try {
      PackageManager packageManager = context.getPackageManager();
      packageManager.getApplicationInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }
}
