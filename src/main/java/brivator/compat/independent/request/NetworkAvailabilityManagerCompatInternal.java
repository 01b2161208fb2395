/*
 * Network availability stub that always reports the network available.
 */
package brivator.compat.independent.request;

import android.content.Context;

public class NetworkAvailabilityManagerCompatInternal implements INetworkAvailabilityManagerCompat {
    @Override
    public boolean getAvailability(Context context) {
        return true;
    }

    @Override
    public void setAvailability(Context context, boolean availability) {
        // do nothing
    }
}
