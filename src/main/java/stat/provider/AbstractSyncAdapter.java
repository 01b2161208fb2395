package stat.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import app.account.Credentials;
import app.richmedia.error.HttpStatusException;

/**
 * Base of the cloud sync adapters. Each run stores its account, authority and result, gets the
 * account's token for the service id given at construction, and calls performSync. What escapes
 * the hook is counted in the SyncResult: 401 and 403 as auth errors (the token is invalidated),
 * anything else as an I/O error.
 */
public abstract class AbstractSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "AbstractSyncAdapter";

    protected Context context;
    protected Account account;
    protected String authority;
    protected SyncResult syncResult;
    protected Credentials credentials;
    protected ContentResolver contentResolver;
    /** Per SIM slot, filled by PhoneInfoSyncAdapterBase.loadPhoneInfo. */
    protected String[] phoneTickets = new String[2];
    protected String[] phoneNumbers = new String[2];

    private final String sid;

    public AbstractSyncAdapter(Context context, boolean autoInitialize, String sid) {
        super(context, autoInitialize);
        this.context = context;
        this.sid = sid;
    }

    /** The sync itself, run on the sync thread once the token is in credentials. */
    protected abstract void performSync(Bundle extras) throws HttpStatusException;

    /** Whether this run may ignore the user's Wi-Fi-only settings; the base keeps them. */
    protected boolean shouldIgnoreWifiSettings() {
        return false;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        this.account = account;
        this.authority = authority;
        this.syncResult = syncResult;
        this.contentResolver = context.getContentResolver();
        AccountManager accountManager = AccountManager.get(context);
        String token = null;
        try {
            token = accountManager.blockingGetAuthToken(account, sid, true);
        } catch (Exception e) {
            Log.e(TAG, "getAuthToken failed", e);
        }
        credentials = Credentials.parse(token);
        if (credentials == null) {
            syncResult.stats.numAuthExceptions++;
            return;
        }
        try {
            performSync(extras);
        } catch (HttpStatusException e) {
            Log.e(TAG, "sync failed with status " + e.getStatusCode(), e);
            if (e.getStatusCode() == 401 || e.getStatusCode() == 403) {
                accountManager.invalidateAuthToken(account.type, token);
                syncResult.stats.numAuthExceptions++;
            } else {
                syncResult.stats.numIoExceptions++;
            }
        } catch (Throwable t) {
            Log.e(TAG, "sync failed", t);
            syncResult.stats.numIoExceptions++;
        }
    }
}
