/*
 * Handles platform version 38 and above. Every method passes the authority through to the
 * resolver, so pause time, strategy and resume are kept separately for each account and authority
 * pair. Values set for one authority therefore do not affect another authority on the same
 * account.
 */
package brivator.compat.v18.sync;

import android.accounts.Account;

import miui.cloud.content.MiSyncPolicyResolver;

public class MiSyncPolicyResolverCompat_V38 implements IMiSyncPolicyResolverCompat {
    @Override
    public long getMiSyncPauseToTime(Account account, String authority) {
        return MiSyncPolicyResolver.getMiSyncPauseToTime(account, authority);
    }

    @Override
    public int getMiSyncStrategy(Account account, String authority) {
        return MiSyncPolicyResolver.getMiSyncStrategy(account, authority);
    }

    @Override
    public void setMiSyncPauseToTime(Account account, String authority, long pauseToTime) {
        MiSyncPolicyResolver.setMiSyncPauseToTime(account, authority, pauseToTime);
    }

    @Override
    public void setMiSyncResume(Account account, String authority) {
        MiSyncPolicyResolver.setMiSyncResume(account, authority);
    }

    @Override
    public void setMiSyncStrategy(Account account, String authority, int strategy) {
        MiSyncPolicyResolver.setMiSyncStrategy(account, authority, strategy);
    }
}
