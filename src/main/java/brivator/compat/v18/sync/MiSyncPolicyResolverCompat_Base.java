/*
 * Handles platform versions below 38. Every method accepts an authority but drops it, so pause
 * time, strategy and resume act on the whole account. For example, setting a strategy for one
 * authority changes what is read back for any other authority on that account.
 */
package brivator.compat.v18.sync;

import android.accounts.Account;

import miui.cloud.content.MiSyncPolicyResolver;

public class MiSyncPolicyResolverCompat_Base implements IMiSyncPolicyResolverCompat {
    @Override
    public long getMiSyncPauseToTime(Account account, String authority) {
        return MiSyncPolicyResolver.getMiSyncPauseToTime(account);
    }

    @Override
    public int getMiSyncStrategy(Account account, String authority) {
        return MiSyncPolicyResolver.getMiSyncStrategy(account);
    }

    @Override
    public void setMiSyncPauseToTime(Account account, String authority, long pauseToTime) {
        MiSyncPolicyResolver.setMiSyncPauseToTime(account, pauseToTime);
    }

    @Override
    public void setMiSyncResume(Account account, String authority) {
        MiSyncPolicyResolver.setMiSyncResume(account);
    }

    @Override
    public void setMiSyncStrategy(Account account, String authority, int strategy) {
        MiSyncPolicyResolver.setMiSyncStrategy(account, strategy);
    }
}
