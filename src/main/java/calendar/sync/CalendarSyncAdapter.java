/*
 * Runs one calendar sync pass for the current account. It first initializes CalendarSyncer and
 * CalendarEventOps with one shared request factory and the account, then skips the pass if the
 * push data matches the stored water mark. Otherwise it clears sync tags, uploads calendars,
 * optionally deduplicates events, uploads events and downloads records, in that order.
 * onSyncCanceled sets a flag that is checked only between these step groups, so a step already
 * running finishes first. The caught exceptions are logged and counted in syncResult stats instead
 * of being rethrown.
 */
package calendar.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import cloudsync.PhoneInfoSyncAdapterBase;
import sync.RequestFactory;
import sync.SyncException;
import sync.adapter.SyncServerAdapter;

import org.apache.http.ParseException;
import org.json.JSONException;

/**
 * 日历数据同步主类.
 *
 */
public class CalendarSyncAdapter extends PhoneInfoSyncAdapterBase {
    /**
     * Written by onSyncCanceled while performSync reads it. Volatile makes the write
     * visible at the next check between steps.
     */
    private volatile boolean canceled = false;
    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize, "brivator");
    }

    @Override
    public void onSyncCanceled() {
        CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "sync CANCELED.");
        super.onSyncCanceled();
        // Set after the base class handles the cancel; performSync reads it only at its three
        // checks, never in the middle of a step.
        canceled = true;
    }

    @Override
    protected void performSync(Bundle extras) {
        CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "perform brivaTor sync START");
        // This check sits outside the try block, so this IllegalArgumentException reaches the
        // caller instead of being counted in the stats.
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }

        try {
            // Cleared at the start so that a cancel from an earlier pass does not stop this one.
            canceled = false;
            boolean needDeduplicateEvent; // 是否需要去除重复日程
            RequestFactory requestFactory = new RequestFactory(new SyncServerAdapter("calendar", "default"));
            // Both helpers get the same request factory and account before any other call to them
            // in this pass.
            CalendarSyncer.initialize(requestFactory, account);
            CalendarEventOps.initializeEvents(requestFactory, account);

            long waterMark = CalendarSyncer.getWaterMark2(context, account);
            String pushData = extras.getString("pushData");

            CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync " + "waterMark:" + waterMark + " pushData:" + pushData);
            // A push whose data equals the stored water mark needs no sync. For example, with
            // water mark 42 and pushData "42" the pass returns at once. Missing or empty pushData
            // never skips the pass.
            if (!TextUtils.isEmpty(pushData) && TextUtils.equals(String.valueOf(waterMark), pushData)) {
                CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "pushData equals to waterMark, return");
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "resolver is null, return");
                return;
            }

            // Either source can turn on deduplication: the event check or a stored sync type of
            // DEDUPLICATION.
            needDeduplicateEvent = CalendarEventOps.isDeduplicationNeeded(resolver) ||
                    SyncMode.DEDUPLICATION.equals(CalendarSyncer.getSyncType2(resolver));
            CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync " + "mCanceled:" + canceled + " shouldDeduplicateEvent:" + needDeduplicateEvent);
            CalendarSyncer.cleanSyncTag2(resolver);

            if(!canceled) {
                CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync uploadCalendar");
                CalendarSyncer.uploadCalendar2(resolver);
            }
            if(!canceled) {
                // Duplicates are removed before the event upload in the same cancel check.
                if (needDeduplicateEvent) {
                    CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync deduplicateEvent");
                    CalendarEventOps.deduplicateEvents(resolver);
                }
                CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync uploadEvents");
                CalendarEventOps.uploadEvents(resolver, context);
            }
            if(!canceled) {
                CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "onPerformBrivaTorSync downloadRecords");
                CalendarSyncer.downloadRecords2(context);
            }
        } catch (IOException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "IOException()", e);
            syncResult.stats.numIoExceptions++;
        } catch (ParseException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "ParseException()", e);
            syncResult.stats.numParseExceptions++;
        } catch (JSONException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "JSONException()", e);
            syncResult.stats.numParseExceptions++;
        } catch (IllegalArgumentException e) {
            // Only an IllegalArgumentException thrown inside the try lands here, and it is counted
            // as a parse error.
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "IllegalArgumentException()", e);
            syncResult.stats.numParseExceptions++;
        } catch (IllegalBlockSizeException  e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "IllegalBlockSizeException()", e);
            syncResult.stats.numIoExceptions++;
        } catch (BadPaddingException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "BadPaddingException()", e);
            syncResult.stats.numIoExceptions++;
        } catch (OperationApplicationException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "OperationApplicationException()", e);
            syncResult.stats.numIoExceptions++;
        } catch (SyncException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "SyncException()", e);
            syncResult.stats.numParseExceptions++;
        } catch (RemoteException e) {
            CalendarLog.error("CalSyncD:CalendarSyncAdapter", "RemoteException()", e);
            syncResult.stats.numIoExceptions++;
        }

        // Also logged after a caught exception. It is not logged after the early returns for a
        // matching water mark or a null resolver.
        CalendarLog.debug("CalSyncD:CalendarSyncAdapter", "perform brivaTor sync FINISH");
    }
}
