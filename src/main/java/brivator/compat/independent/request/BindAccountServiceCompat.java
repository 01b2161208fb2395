/*
 * Keeps one static IBindAccountServiceCompat, and each set call replaces the previous one.
 */
package brivator.compat.independent.request;

/**
 * Holds the implementation BrivaTorLib installs.
 */
public abstract class BindAccountServiceCompat {
    private static IBindAccountServiceCompat impl;

    public static void setBindAccountServiceImpl(IBindAccountServiceCompat compat) {
        impl = compat;
    }
}
