/*
 * Sync adapter that runs message-related sync stages after a series of guard checks. performSync
 * checks permissions, device support, secure space and phone info. It then runs the sticky-thread
 * and private-address stages (on MIUI only) before the SMS/MMS stage, picking stages from the
 * pushData, pushName and local sync name extras. Cancellation is shared through a volatile flag
 * that is checked between stages and forwarded to the running MmsSmsSyncManager, and every failure
 * leaves performSync as an undeclared throwable.
 */
package sms.sync;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import app.media.CloudSyncLog;
import app.media.MiStatTracker;
import app.media.MiuiUtils;
import app.media.PermissionUtils;
import app.config.SyncSettings;
import app.richmedia.error.ErrorCodeException;
import calllog.sync.CallLogSyncLog;
import cloudsync.PhoneInfoSyncAdapterBase;
import miui.cloud.provider.ExtraTelephony;
import miui.cloud.provider.MiuiSettings;
import reflect.ReflectUtils;
import support.VoiceSupport;

public class SmsSyncAdapter extends PhoneInfoSyncAdapterBase {

    /**
     * Evaluated once at class load; it gates the app-op change, the secure-space check and the two
     * MIUI-only stages.
     */
    private static final boolean IS_MIUI = MiuiUtils.isMiui();
    /**
     * Written by onSyncCanceled from another thread and read between stages, hence volatile.
     */
    private volatile boolean canceled;
    /**
     * Holds the manager of the current SMS stage so that a cancel can reach it mid-sync.
     */
    private volatile MmsSmsSyncManager mmsSmsTask;

    /**
     * Also stores the context in the inherited field that the sync stages read.
     */
    public SmsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
        canceled = false;
        this.context = context;
    }

    /**
     * True when settings do not allow SMS sync; the manager receives this as its wifi-only flag.
     */
    private boolean shouldSyncMmsOnWifiOnly(Context context) {
        return !SyncSettings.isSmsSyncAllowed(context);
    }

    /**
     * Through reflection, reads the app-op mode for this uid and package, and sets it to
     * MODE_ALLOWED if it is anything else. Does nothing off MIUI.
     */
    private void checkAndSetAppOp(Context context, int op) {
        if (!IS_MIUI) return;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int result = (Integer) ReflectUtils.invokeMethod(
            appOps,
            "checkOpNoThrow",
            new Class[]{int.class, int.class, String.class},
            op,
            Process.myUid(),
            context.getPackageName()
        );
        TaggedLog.debug("requesting checkOps " + result);

        if (result != android.app.AppOpsManager.MODE_ALLOWED) {
            TaggedLog.debug("requesting op " + op);
            ReflectUtils.invokeMethod(
                appOps,
                "setMode",
                new Class[]{int.class, int.class, String.class, int.class},
                op,
                Process.myUid(),
                context.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED
            );
        }
    }

    /**
     * Returns whatever PermissionUtils.shouldRequestPermissions reports for READ_SMS and
     * WRITE_SMS; performSync stops with code 1002 when this is true.
     */
    private boolean hasSmsPermission(Context context) {
        return PermissionUtils.shouldRequestPermissions(
            context,
            new String[]{
                "android.permission.READ_SMS",
                "android.permission.WRITE_SMS"
            }
        );
    }

    /**
     * The base cancellation runs first. The flag then stops later stages, and a running manager is
     * told directly.
     */
    @Override
    public void onSyncCanceled() {
        CloudSyncLog.logInfo("CloudServerSyncAdapterBase", "onSyncCanceled");
        super.onSyncCanceled();
        canceled = true;

        if (mmsSmsTask != null) {
            mmsSmsTask.setCanceled(true);
        }
    }

    @Override
    public void performSync(Bundle extras) {
        try {
            long start;

            if (hasSmsPermission(context)) {
                TaggedLog.debug("No permission! Sync stops!");
                throw new ErrorCodeException(1002);
            }

            if (IS_MIUI) {
                checkAndSetAppOp(context, 15);
            }

            // An unsupported device ends the sync quietly instead of with an error code.
            if (!VoiceSupport.isSupported(context)) {
                CallLogSyncLog.logWarnIfEnabled("CloudServerSyncAdapterBase", "End!!! not support sms");
                return;
            }

            // Clears any flag left over from an earlier cancelled run so that it does not stop
            // this one.
            canceled = false;

            if (IS_MIUI) {
                ContentResolver contentResolver = context.getContentResolver();
                if (MiuiSettings.Secure.isSecureSpace(contentResolver)) {
                    TaggedLog.debug("is secure space, ignore mms-sms sync");
                    throw new ErrorCodeException(1003);
                }
            }

            boolean needCheckWifi = shouldSyncMmsOnWifiOnly(getContext());
            TaggedLog.debug("onlySyncMmsOnWifi=" + needCheckWifi);

            // A base-class override lifts the wifi-only restriction.
            if (shouldIgnoreWifiSettings()) {
                TaggedLog.debug("ignoreWifiSettings");
                needCheckWifi = false;
            }

            if (!loadPhoneInfo()) {
                TaggedLog.verbose("Failed to get phone info. Bail");
                throw new ErrorCodeException(1001);
            }

            // At least one of the two phone tickets filled by loadPhoneInfo must be present.
            if (phoneTickets[0] == null && phoneTickets[1] == null) {
                TaggedLog.verbose("Neither of the phone info is available. Bail");
                throw new ErrorCodeException(1001);
            }

            String pushData = extras.getString("pushData");
            String pushName = extras.getString("pushName");
            String localSyncName = extras.getString(ExtraTelephony.get_LOCAL_SYNC_NAME());
            // True only when both push extras are absent. An empty local sync name then lets every
            // stage run, while a named one runs only its own stage.
            boolean isPushOrOthers = (pushData == null) && (pushName == null);

            if (IS_MIUI) {
                if (canceled) {
                    TaggedLog.warn("Current sync is canceled");
                    return;
                }

                boolean isSticky = TextUtils.isEmpty(localSyncName)
                    || (ExtraTelephony.get_LOCAL_STICKY_THREAD_SYNC().equals(localSyncName));

                if (isPushOrOthers && isSticky) {
                    StickyThreadSync stickyThreadSync = new StickyThreadSync(
                        context,
                        context.getContentResolver(),
                        account,
                        credentials,
                        syncResult
                    );
                    // Sticky threads are downloaded only after the local changes upload
                    // successfully.
                    if (stickyThreadSync.uploadDirtyThreads()) {
                        stickyThreadSync.syncStickyThreads();
                    }
                } else if ("brivator.stkthrd.sync".equals(pushName)) {
                    String markerValue = Settings.System.getString(
                        context.getContentResolver(),
                        MiuiSettings.System.get_MMS_THREAD_MARKER()
                    );
                    StickyThreadSync stickyThreadSync = new StickyThreadSync(
                        context,
                        context.getContentResolver(),
                        account,
                        credentials,
                        syncResult
                    );
                    if (stickyThreadSync.uploadDirtyThreads()
                        && !TextUtils.equals(markerValue, pushData)) {
                        stickyThreadSync.syncStickyThreads();
                    }
                    return;
                }

                if (canceled) {
                    TaggedLog.warn("Current sync is canceled");
                    return;
                }

                boolean isPrivateAddr = TextUtils.isEmpty(localSyncName)
                    || (ExtraTelephony.get_LOCAL_PRIVATE_ADDRESS_SYNC().equals(localSyncName));

                if (isPushOrOthers && isPrivateAddr) {
                    PrivateAddressSync privateAddressSync = new PrivateAddressSync(
                        context,
                        context.getContentResolver(),
                        account,
                        credentials,
                        syncResult
                    );
                    if (privateAddressSync.upload()) {
                        privateAddressSync.sync();
                    }
                } else if ("brivator.priaddr.sync".equals(pushName)) {
                    String markerValue = Settings.System.getString(
                        context.getContentResolver(),
                        MiuiSettings.System.get_MMS_PRIVATE_ADDRESS_MARKER()
                    );
                    PrivateAddressSync privateAddressSync = new PrivateAddressSync(
                        context,
                        context.getContentResolver(),
                        account,
                        credentials,
                        syncResult
                    );
                    if (privateAddressSync.upload()
                        && !TextUtils.equals(markerValue, pushData)) {
                        privateAddressSync.sync();
                    }
                    return;
                }
            }

            if (canceled) {
                TaggedLog.warn("Current sync is canceled");
                return;
            }

            boolean isSmsSync = (TextUtils.isEmpty(localSyncName)
                || (ExtraTelephony.get_LOCAL_SMS_SYNC().equals(localSyncName)));

            // A push with any other name, or a named local sync meant for another stage, runs
            // nothing here.
            if ((isPushOrOthers && isSmsSync) || ("brivator.sms.sync".equals(pushName))) {
                // This local boolean shadows the inherited syncResult, which is why the manager
                // gets this.syncResult.
                boolean syncResult;

                MiStatTracker.getInstance().initContext(context);
                start = System.currentTimeMillis();
                CloudSyncLog.logInfo("CloudServerSyncAdapterBase", "MmsSms sync started");

                mmsSmsTask = new MmsSmsSyncManager(
                    context,
                    account,
                    phoneNumbers,
                    phoneTickets,
                    credentials,
                    needCheckWifi,
                    this.syncResult
                );

                // Blocks until the manager finishes; onSyncCanceled can flag it meanwhile through
                // mmsSmsTask.
                syncResult = mmsSmsTask.sync();

                CloudSyncLog.logInfo(
                    "CloudServerSyncAdapterBase",
                    String.format(
                        "MmsSms sync finished, takes over %d ms, result=%s",
                        System.currentTimeMillis() - start,
                        syncResult
                    )
                );
            }
        } catch (Throwable thrown) {
            // Every failure, including each ErrorCodeException above, leaves through here
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is and the
        // declared RuntimeException is never returned.
        throw (T) thrown;
    }
}
