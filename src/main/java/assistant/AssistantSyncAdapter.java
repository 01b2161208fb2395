/*
 * Sync adapter that, for an account, runs the assistant card sync and then a second record sync,
 * each with a RequestFactory built for its own named server adapter. A volatile canceled flag, set
 * by onSyncCanceled possibly from another thread, is checked before each of the two syncs. A
 * cancel therefore skips a sync that has not yet started but does not stop one already running.
 */
package assistant;

import android.content.Context;
import android.os.Bundle;

import stat.provider.AbstractSyncAdapter;

import sync.RequestFactory;
import sync.adapter.SyncServerAdapter;

import app.favorite.FavoriteRecordSyncer;
import app.media.CloudSyncLog;

public class AssistantSyncAdapter extends AbstractSyncAdapter {
    private Context context;
    private volatile boolean canceled = false;

    public AssistantSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
        this.context = context;
    }

    @Override
    public void onSyncCanceled() {
        CloudSyncLog.logInfo("AssistantSyncAdapter", "sync CANCELED.");
        super.onSyncCanceled();
        canceled = true;
    }

    @Override
    protected void performSync(Bundle bundle) {
        if (account == null) {
            CloudSyncLog.logInfo("AssistantSyncAdapter", "Fail to get account");
            return;
        }
        // Reset at the start of each run so that a cancel from an earlier run does not skip this
        // one.
        canceled = false;

        // PA数据同步
        AssistantRecordSync.init(new RequestFactory(new SyncServerAdapter("personalassistant", "default")), getContext());
        if (!canceled) {
            AssistantRecordSync.sync(context.getContentResolver());
        }

        // mipocket 数据同步
        FavoriteRecordSyncer.init(new RequestFactory(new SyncServerAdapter("mipocket", "default")), getContext());
        if (!canceled) {
            FavoriteRecordSyncer.sync(context.getContentResolver());
        }

        CloudSyncLog.logInfo("AssistantSyncAdapter", "perform brivaTor sync FINISH");
    }
}
