package brivator.compat.independent.request;

/**
 * Holds the implementation BrivaTorLib installs; build() asks it, and gives null while none is set.
 */
public abstract class RequestEnvBuilderCompat {
    private static IRequestEnvBuilderCompat impl;

    public static void setRequestEnvBuilderCompatImpl(IRequestEnvBuilderCompat compat) {
        impl = compat;
    }

    public static RequestEnv build() {
        return impl == null ? null : impl.build();
    }
}
