/*
 * Stores the single IRequestInjectorCompat set through setRequestInjectorCompat, replacing any one
 * set before.
 */
package brivator.compat.independent.request;

/**
 * Holds the implementation BrivaTorLib installs.
 */
public abstract class RequestInjectorCompat {
    private static IRequestInjectorCompat impl;

    public static void setRequestInjectorCompat(IRequestInjectorCompat compat) {
        impl = compat;
    }
}
