/*
 * Package-private contract for reading and changing sync pause time and strategy per account and
 * authority, implemented once per platform version.
 */
package brivator.compat.v18.sync;

import android.accounts.Account;

interface IMiSyncPolicyResolverCompat {
    long getMiSyncPauseToTime(Account account, String authority);

    int getMiSyncStrategy(Account account, String authority);

    void setMiSyncPauseToTime(Account account, String authority, long pauseToTime);

    void setMiSyncResume(Account account, String authority);

    void setMiSyncStrategy(Account account, String authority, int strategy);
}
