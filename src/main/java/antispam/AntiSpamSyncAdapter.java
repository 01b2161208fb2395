/*
 * Runs one block-list sync pass against a cloud server. performSync first filters out excluded
 * builds and push triggers that are not newer than what is stored. It resets local sync state when
 * the account's line number has changed, then builds a fresh AntiSpamSyncer and calls runSync.
 * runSync downloads server changes, uploads locally dirty phone-list rows in batches, and
 * downloads again. The volatile canceled flag is set by onSyncCanceled and checked between those
 * three steps. Failures are logged and counted in the sync result stats, and only an
 * HttpStatusException leaves performSync.
 */
package antispam;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import app.richmedia.error.HttpStatusException;
import R.E2eeException;
import R.E2eeManager;
import stat.provider.AbstractSyncAdapter;
import sync.SyncException;
import report.ErrorLogger;

import miui.cloud.provider.ExtraTelephony;
import miui.os.Build;

import org.json.JSONException;

public class AntiSpamSyncAdapter extends AbstractSyncAdapter {

    /**
     * Largest number of rows handed to one uploadChanges call.
     */
    private final int batchSize = 10;
    /**
     * Replaced with a new instance on every performSync before runSync uses it, so it is null
     * until the first performSync.
     */
    private AntiSpamSyncer syncer;
    /**
     * Reset to false at the start of each performSync and set to true by onSyncCanceled.
     */
    private volatile boolean canceled = false;

    /**
     * Instantiates a new AntiSpamSyncAdapter.
     *
     * @param context the Application Context
     * @param autoInitialize the auto initialize
     */
    public AntiSpamSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
    }

    /**
     * Delegates to the syncer, which writes server changes into the local phone list and stores
     * the new sync token and watermark.
     */
    private void downloadRecords() throws SyncException {
        syncer.downloadChanges(context);
    }

    /**
     * Each step is skipped once canceled is true, but a step that is already running is not
     * stopped. The second download fetches whatever the server holds after the upload, including
     * changes made since the first download.
     */
    private void runSync() throws SyncException, JSONException, URISyntaxException, IOException,
            E2eeException, InterruptedException {
        Log.i("AntiSpamSyncAdapter", "start sync !");

        if (!canceled) {
            downloadRecords();
        }
        if (!canceled) {
            uploadDirtyRecords();
        }
        if (!canceled) {
            downloadRecords();
        }
    }

    /**
     * Gathers every phone-list row whose sync-dirty value differs from the synced marker and whose
     * type is below 4. Rows that do not parse or have an empty number are dropped, and the rest go
     * to the syncer in slices of batchSize.
     */
    private void uploadDirtyRecords() {
        ArrayList<PhoneRecord> phonelistToUpload = new ArrayList<PhoneRecord>();

        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    ExtraTelephony.Phonelist.get_CONTENT_URI(), null,
                    ExtraTelephony.Phonelist.get_SYNC_DIRTY() + " <> ? AND "
                            + ExtraTelephony.Phonelist.get_TYPE() + " < 4",
                    new String[] { String.valueOf(ExtraTelephony.Phonelist
                            .SyncDirty.get_SYNCED()) }, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PhoneRecord record = PhoneRecord.fromCursor(cursor);
                    if (record != null
                            && !TextUtils.isEmpty(record.getNumber())) {
                        phonelistToUpload.add(record);
                    }
                }

                if (phonelistToUpload.size() > 0) { // Upload the dirty items in batches.
                    // Ceiling division. With 25 rows, (25 - 1) / 10 + 1 gives 3 rounds; with 10
                    // rows it gives 1; with 11 rows it gives 2.
                    int round = (phonelistToUpload.size() - 1) / batchSize + 1;
                    for (int rd = 0; rd <= round - 1; rd++) {
                        int fromIndex = rd * batchSize;
                        int toIndex = (rd + 1) * batchSize;
                        // Clamps the last slice to the end of the list. For 25 rows, round 2
                        // covers indices 20 to 25 instead of 20 to 30.
                        if (toIndex > phonelistToUpload.size()) {
                            toIndex = phonelistToUpload.size();
                        }
                        syncer.uploadChanges(context,
                                phonelistToUpload.subList(fromIndex, toIndex));
                    }
                }
            }
        } finally {
            // Closes the cursor even when the query, the parsing or an upload throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();

        // runSync reads this between its steps.
        canceled = true;
    }

    /**
     * Called for each sync. Returns at once on international builds, and on tablets where
     * PhoneRecordHelper.isNoRil is true.
     */
    @Override
    protected void performSync(Bundle extras) throws HttpStatusException {
        // Don't use cloud server sync in International build.
        if (Build.IS_INTERNATIONAL_BUILD || (Build.IS_TABLET && PhoneRecordHelper.isNoRil())) {
            return;
        }

        // A push trigger carries a watermark as text. If it is not newer than the stored one, the
        // pass ends before any network work. With a stored value of 500, a push of "500" returns
        // here, while "501" continues.
        if (extras != null && extras.containsKey("pushData")) {
            long watermark = Long.parseLong(extras.getString("pushData"));
            if (watermark <= AntiSpamSettings.getWaterMark(context)) {
                return;
            }
        }

        // When the recorded line number for this account differs, the new number is saved and
        // local sync state is reset before the download starts.
        if (PhoneRecordHelper.isLineNumberChanged(context, account.name)) {
            PhoneRecordHelper.saveLineNumber(context, account.name);
            PhoneRecordHelper.resetSyncState(context);
        }

        canceled = false;
        syncer = new AntiSpamSyncer();

        // Specific checked exceptions are sent through ErrorLogger. JSON and URI errors count as
        // parse exceptions; IO, E2ee and interrupt errors count as IO exceptions.
        try {
            runSync();
        } catch (JSONException e)  {
            new ErrorLogger().log("AntiSpamSyncAdapter", "JSONException", e).send(context, null);
            syncResult.stats.numParseExceptions ++;
        } catch (URISyntaxException e) {
            new ErrorLogger().log("AntiSpamSyncAdapter", "URISyntaxException", e).send(context, null);
            syncResult.stats.numParseExceptions ++;
        } catch (IOException e) {
            new ErrorLogger().log("AntiSpamSyncAdapter", "IOException", e).send(context, null);
            syncResult.stats.numIoExceptions ++;
        } catch (E2eeException e) {
            new ErrorLogger().log("AntiSpamSyncAdapter", "E2EEException", e).send(context, null);
            syncResult.stats.numIoExceptions ++;
        } catch (InterruptedException e) {
            new ErrorLogger().log("AntiSpamSyncAdapter", "InterruptedException", e).send(context, null);
            syncResult.stats.numIoExceptions ++;
        } catch (Exception e) {
            // The catch-all counts an IO exception and rethrows HttpStatusException, the only
            // checked exception performSync declares.
            syncResult.stats.numIoExceptions ++;
            Log.e("AntiSpamSyncAdapter", "Exception when run onPerformBrivaTorSync", e);
            if (e instanceof HttpStatusException) {
                throw (HttpStatusException) e;
            }
        } finally {
            // Runs on every exit from the try block, including the rethrow. It does not run for
            // the early returns above the try.
            E2eeManager.getInstance().release();
        }
    }
}
