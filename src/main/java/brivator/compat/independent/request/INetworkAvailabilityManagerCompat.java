/*
 * Gets and sets a flag for whether the network counts as available.
 */
package brivator.compat.independent.request;

import android.content.Context;

public interface INetworkAvailabilityManagerCompat {
    boolean getAvailability(Context context);

    void setAvailability(Context context, boolean availability);
}
