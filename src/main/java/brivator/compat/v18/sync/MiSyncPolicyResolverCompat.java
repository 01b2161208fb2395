/*
 * Exposes static sync policy operations whose implementation is chosen once, when the class loads,
 * from the platform SDK version. Callers always pass an authority, but only the V38 implementation
 * uses it.
 */
package brivator.compat.v18.sync;

import android.accounts.Account;

import platform.ContactPoint;

public class MiSyncPolicyResolverCompat {
    private static IMiSyncPolicyResolverCompat sMiSyncPolicyResolverImpl;

    static {
        // Version 38 or higher selects V38, and anything lower selects Base; for example, 37
        // selects Base.
        if (ContactPoint.sdkVersion >= 38) {
            sMiSyncPolicyResolverImpl = new MiSyncPolicyResolverCompat_V38();
        } else {
            sMiSyncPolicyResolverImpl = new MiSyncPolicyResolverCompat_Base();
        }
    }

    public static long getMiSyncPauseToTime(Account account, String authority) {
        return sMiSyncPolicyResolverImpl.getMiSyncPauseToTime(account, authority);
    }

    public static int getMiSyncStrategy(Account account, String authority) {
        return sMiSyncPolicyResolverImpl.getMiSyncStrategy(account, authority);
    }

    /**
     * Uses the same version-38 threshold as the static selection, so this returns true exactly
     * when the V38 implementation is active.
     */
    public static boolean isSingleControlSupport() {
        return ContactPoint.sdkVersion >= 38;
    }

    public static void setMiSyncPauseToTime(Account account, String authority, long pauseToTime) {
        sMiSyncPolicyResolverImpl.setMiSyncPauseToTime(account, authority, pauseToTime);
    }

    public static void setMiSyncResume(Account account, String authority) {
        sMiSyncPolicyResolverImpl.setMiSyncResume(account, authority);
    }

    public static void setMiSyncStrategy(Account account, String authority, int strategy) {
        sMiSyncPolicyResolverImpl.setMiSyncStrategy(account, authority, strategy);
    }
}
