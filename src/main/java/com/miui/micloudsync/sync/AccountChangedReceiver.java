/*
 * Reacts to account-change broadcasts, but only when the sender is the Xiaomi account app or the
 * backup app. The sender is read only on MIUI, so elsewhere nothing is done. Before an account
 * change with update type 1 and a wipe-data option, it deletes phone-list entries and resets
 * phone-record sync state. After a change that leaves no Xiaomi account, it clears cloud card sync
 * states on a worker thread while the broadcast is held open.
 */
package com.miui.micloudsync.sync;

import antispam.PhoneListSync;
import antispam.PhoneRecordHelper;

import app.media.MiuiUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import sync.PdcSyncer;

import miui.accounts.ExtraAccountManager;
import miui.os.Build;

public class AccountChangedReceiver extends BroadcastReceiver {
    /**
     * Shared by every receiver instance, so at most three clear jobs run at once.
     */
    private static final Executor executor = Executors.newFixedThreadPool(3);

    private void clearCloudCardCache(final Context context) {
        // goAsync keeps the broadcast pending while the worker runs; finish must be called after
        // clearing to release it.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        executor.execute(new Runnable() {
            public void run() {
                new PdcSyncer(context).clearSyncStates("cloudcard", new String[]{"mycard", "message", "relation"});
                pendingResult.finish();
            }
        });
    }

    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // With an empty sender neither check below matches, so the receiver does nothing off MIUI.
        String sender = MiuiUtils.isMiui() ? miui.cloud.content.Intent.getSender(intent) : "";
        Log.d("AccountChangedReceiver", "onReceive sender:" + sender);
        boolean sameClassName = TextUtils.equals(sender, "com.xiaomi.account");
        String action = intent.getAction();
        int type = intent.getIntExtra("extra_update_type", -1);
        if (sameClassName || TextUtils.equals(sender, "com.miui.backup")) {
            if ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED".equals(action) && type == 1) {
                Bundle options = (Bundle) intent.getParcelableExtra("extra_bundle");
                // Proceeds only when options exist, extra_wipe_data is true and the device is not
                // a tablet.
                if (!(options == null || !options.getBoolean("extra_wipe_data", false) || Build.IS_TABLET)) {
                    // A missing extra_wipe_synced_data counts as true and removes only synced
                    // entries; an explicit false removes all entries.
                    if (options.getBoolean("extra_wipe_synced_data", true)) {
                        PhoneListSync.deleteSynced(context);
                    } else {
                        PhoneListSync.deleteAll(context);
                    }
                    PhoneRecordHelper.resetSyncState(context);
                }
            }
            // Checked after the change, so clearing happens only once no Xiaomi account remains.
            if ("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED".equals(action) && ExtraAccountManager.getXiaomiAccount(context) == null) {
                Log.i("AccountChangedReceiver", "onReceive remove account clear sync tag for miprofile");
                clearCloudCardCache(context);
            }
        }
    }
}
