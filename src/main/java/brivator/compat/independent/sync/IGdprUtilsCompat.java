/*
 * Checks whether privacy permission is granted, and reports a denial.
 */
package brivator.compat.independent.sync;

import android.content.Context;

public interface IGdprUtilsCompat {
    boolean isGdprPermissionGranted(Context context);

    void notifyPrivacyDenied(Context context);
}
