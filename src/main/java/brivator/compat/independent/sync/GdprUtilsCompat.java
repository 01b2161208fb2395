/*
 * Keeps the IGdprUtilsCompat most recently passed to setGdprUtilsCompatImpl in a static field.
 */
package brivator.compat.independent.sync;

/**
 * Holds the implementation BrivaTorLib installs.
 */
public abstract class GdprUtilsCompat {
    private static IGdprUtilsCompat impl;

    public static void setGdprUtilsCompatImpl(IGdprUtilsCompat compat) {
        impl = compat;
    }
}
