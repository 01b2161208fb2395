/*
 * Reports the privacy permission as always granted and does nothing when told that privacy was
 * denied.
 */
package brivator.compat.independent.sync;

import android.content.Context;

public class GdprUtilsCompatInternal implements IGdprUtilsCompat {
    @Override
    public boolean isGdprPermissionGranted(Context context) {
        return true;
    }

    @Override
    public void notifyPrivacyDenied(Context context) {

    }
}
