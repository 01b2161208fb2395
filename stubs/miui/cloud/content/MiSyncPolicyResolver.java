/*
 * Stand-in for the vendor OS framework's sync policy store: for an account, or an account and one
 * authority, the time syncing is paused until and the sync strategy. Kept for the life of the
 * process; nothing set reads 0.
 */
package miui.cloud.content;

import android.accounts.Account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MiSyncPolicyResolver {
    private static final Map<String, Long> PAUSE_TO_TIME = new ConcurrentHashMap<>();
    private static final Map<String, Integer> STRATEGY = new ConcurrentHashMap<>();

    private static String key(Account account, String authority) {
        return account.type + "/" + account.name + "/" + authority;
    }

    public static long getMiSyncPauseToTime(Account account) {
        return getMiSyncPauseToTime(account, null);
    }

    public static long getMiSyncPauseToTime(Account account, String authority) {
        return PAUSE_TO_TIME.getOrDefault(key(account, authority), 0L);
    }

    public static void setMiSyncPauseToTime(Account account, long pauseToTime) {
        setMiSyncPauseToTime(account, null, pauseToTime);
    }

    public static void setMiSyncPauseToTime(Account account, String authority, long pauseToTime) {
        PAUSE_TO_TIME.put(key(account, authority), pauseToTime);
    }

    /** Ends a pause. */
    public static void setMiSyncResume(Account account) {
        setMiSyncResume(account, null);
    }

    public static void setMiSyncResume(Account account, String authority) {
        PAUSE_TO_TIME.remove(key(account, authority));
    }

    public static int getMiSyncStrategy(Account account) {
        return getMiSyncStrategy(account, null);
    }

    public static int getMiSyncStrategy(Account account, String authority) {
        return STRATEGY.getOrDefault(key(account, authority), 0);
    }

    public static void setMiSyncStrategy(Account account, int strategy) {
        setMiSyncStrategy(account, null, strategy);
    }

    public static void setMiSyncStrategy(Account account, String authority, int strategy) {
        STRATEGY.put(key(account, authority), strategy);
    }
}
