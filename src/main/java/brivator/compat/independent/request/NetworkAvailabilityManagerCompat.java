/*
 * Holds one static INetworkAvailabilityManagerCompat. Setting it again replaces the earlier one,
 * and passing null clears it.
 */
package brivator.compat.independent.request;

/**
 * Holds the implementation BrivaTorLib installs.
 */
public abstract class NetworkAvailabilityManagerCompat {
    private static INetworkAvailabilityManagerCompat impl;

    public static void setNetworkAvailabilityManagerCompatImpl(INetworkAvailabilityManagerCompat compat) {
        impl = compat;
    }
}
