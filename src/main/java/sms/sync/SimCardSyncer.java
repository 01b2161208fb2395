/*
 * Registers the device's two SIM slots with a remote bind service, mirrors those bindings into the
 * local sim-cards table, and sends local status changes back to the server. registerSimCards gets
 * a bind id for each slot, either reused from preferences or obtained by posting the slot's ticket
 * and SIM id, and then upserts that slot's row. syncSimCards takes a pair of current bind ids such
 * as registerSimCards returns. It first resets finished rows that match neither id and that no
 * message references. Then, while the wild-message setting is in an initial or upgrade state, it
 * imports the server's bindings as new rows and advances the setting. uploadDirtyStatus sends the
 * status of each row flagged dirty; caught errors elsewhere are logged and tallied in the shared
 * SyncResult stats instead of being thrown.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import miui.cloud.provider.ExtraTelephony.Mms;
import miui.cloud.provider.ExtraTelephony.SimCards;
import miui.cloud.provider.ExtraTelephony.Sms;
import miui.cloud.provider.MiuiSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.media.MiuiUtils;
import app.account.Credentials;
import app.richmedia.error.HttpStatusException;
import http.HttpClient;
import app.util.ByteFormatter;
import sim.SimCardInfo;

public class SimCardSyncer
{
    /**
     * Set by the platform check in the static block; when true, the obsolete-entry query also
     * collects bind ids from the rms table alongside sms and pdu.
     */
    private static final boolean includeRmsBranch;
    private final Account account;
    private final Credentials callbacks;
    private final Context context;
    /**
     * Per-slot phone numbers, indexed 0 and 1 like tickets; registerSimCards writes numbers[i]
     * into that slot's row.
     */
    private final String[] numbers;
    private final ContentResolver resolver;
    /**
     * Shared sync counters: I/O failures raise numIoExceptions, while JSON and cipher failures
     * raise numParseExceptions.
     */
    private final SyncResult syncResult;
    /**
     * Per-slot phone tickets; registerSimCards reads indices 0 and 1, and an empty ticket makes it
     * skip that slot entirely.
     */
    private final String[] tickets;
    
    static {
        includeRmsBranch = MiuiUtils.isMiui();
    }
    
    /**
     * Only stores its arguments; no network or database work happens until a public method runs.
     */
    public SimCardSyncer(final Context context, final ContentResolver resolver, final String[] tickets, final String[] numbers, final Account account, final Credentials callbacks, final SyncResult syncResult) {
        this.context = context;
        this.resolver = resolver;
        this.tickets = tickets;
        this.numbers = numbers;
        this.account = account;
        this.callbacks = callbacks;
        this.syncResult = syncResult;
    }
    
    /**
     * Maps a local SyncStatus code to the string the server uses for bindStatus; any unrecognized
     * code falls back to "active".
     */
    private static String statusName(final int n) {
        if (n == SimCards.SyncStatus.get_ACTIVE()) {
            return "active";
        }
        if (n == SimCards.SyncStatus.get_INACTIVE()) {
            return "inactive";
        }
        if (n == SimCards.SyncStatus.get_CLOSED()) {
            return "closed";
        }
        return "active";
    }
    
    // Resets finished sim-card entries that are neither current nor referenced by any stored message.
    private void deleteObsoleteEntries(final long[] array) {
        // Example: with current ids {5, -1}, a FINISH row bound to 7 that no sms, pdu or rms row
        // references is reset to INIT, while rows bound to 5 or -1 are left alone. The array must
        // hold at least two entries.
        final String string = SimCards.get_BIND_ID() + "!=" + array[0] + " AND " + SimCards.get_BIND_ID() + "!=" + array[1] + " AND " + SimCards.get_DL_STATUS() + "=" + SimCards.DLStatus.get_FINISH() + " AND " + SimCards.get_BIND_ID() + " NOT IN (SELECT DISTINCT " + Sms.get_BIND_ID() + " FROM sms UNION " + (SimCardSyncer.includeRmsBranch ? ("SELECT DISTINCT " + Sms.get_BIND_ID() + " FROM rms UNION ") : "") + "SELECT DISTINCT " + Mms.get_BIND_ID() + " FROM pdu)";
        final ContentValues contentValues = new ContentValues();
        contentValues.put(SimCards.get_DL_STATUS(), SimCards.DLStatus.get_INIT());
        // The selection-args array can be null because every value is inlined into the selection
        // string.
        final int update = this.resolver.update(TelephonyUris.SIM_CARDS_URI, contentValues, string, (String[])null);
        if (update > 0) {
            TaggedLog.debug("registerSimCard: removed " + update + " obsoleted sim-card entries");
        }
    }
    
    public boolean syncSimCards(final long[] array) {
        // The state defaults to INIT when the setting is absent, so a fresh device goes through
        // the import below.
        final int int1 = Settings.System.getInt(this.context.getContentResolver(), MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE(), MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_INIT());
        // Cleanup runs before the state check, so it happens on every call, even when the import
        // is skipped.
        this.deleteObsoleteEntries(array);
        // Only INIT, UPGRADE and UPGRADE_SIM trigger an import. Any other state, such as the
        // DOWNLOAD_PENDING written at the end, means bindings were already imported, and the call
        // reports success.
        if (int1 != MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_INIT() && int1 != MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_UPGRADE() && int1 != MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_UPGRADE_SIM()) {
            return true;
        }
        final JSONArray fetchBindings = this.fetchBindings();
        // Null covers transport, parse and server errors alike; the state is left unchanged, so a
        // later call retries.
        if (fetchBindings == null) {
            return false;
        }
        try {
            for (int i = 0; i < fetchBindings.length(); ++i) {
                final JSONObject jsonObject = fetchBindings.getJSONObject(i);
                final String string = jsonObject.getString("address");
                final long longField = MmsSmsUtils.getLongField(jsonObject, "bindId");
                // optString returns an empty string when bindStatus is missing, and such an entry
                // is treated like an inactive one.
                final String optString = jsonObject.optString("bindStatus");
                if (TextUtils.equals((CharSequence)optString, (CharSequence)"closed")) {
                    TaggedLog.debug("bindId closed, ignore " + longField);
                }
                else {
                    final boolean equals = TextUtils.equals((CharSequence)optString, (CharSequence)"active");
                    final Cursor query = this.resolver.query(TelephonyUris.SIM_CARDS_URI, new String[] { SimCards.get__ID() }, SimCards.get_BIND_ID() + "=" + longField, (String[])null, (String)null);
                    if (query == null) {
                        TaggedLog.error("Failed to access sim-card info in database");
                        final SyncStats stats = this.syncResult.stats;
                        ++stats.numParseExceptions;
                        // Returning here aborts the import partway: rows inserted so far remain,
                        // and the state is not advanced.
                        return false;
                    }
                    try {
                        // A binding already present locally is left untouched; continue still runs
                        // the finally block, which closes the cursor.
                        if (query.moveToFirst()) {
                            continue;
                        }
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(SimCards.get_NUMBER(), string);
                        contentValues.put(SimCards.get_BIND_ID(), longField);
                        // Example: state INIT with "inactive" gives INIT, state UPGRADE with
                        // "inactive" gives NEED, and "active" gives NEED in any state.
                        if (int1 != MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_UPGRADE() && !equals) {
                            contentValues.put(SimCards.get_DL_STATUS(), SimCards.DLStatus.get_INIT());
                        }
                        else {
                            contentValues.put(SimCards.get_DL_STATUS(), SimCards.DLStatus.get_NEED());
                        }
                        int n;
                        if (equals) {
                            n = SimCards.SyncStatus.get_ACTIVE();
                        }
                        else {
                            n = SimCards.SyncStatus.get_INACTIVE();
                        }
                        contentValues.put(SimCards.get_SYNC_ENABLED(), n);
                        this.resolver.insert(TelephonyUris.SIM_CARDS_URI, contentValues);
                    }
                    finally {
                        query.close();
                    }
                }
            }
            // The state moves to DOWNLOAD_PENDING only after the whole array is processed, so
            // later calls skip the import.
            Settings.System.putInt(this.context.getContentResolver(), MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE(), MiuiSettings.System.get_MMS_SYNC_WILD_MSG_STATE_DOWNLOAD_PENDING());
            return true;
        }
        catch (JSONException ex) {
            TaggedLog.logException(ex);
            final SyncStats stats2 = this.syncResult.stats;
            ++stats2.numParseExceptions;
            return false;
        }
    }
    
    /**
     * Fetches the account's bindings from the bind endpoint and returns the data.entries array, or
     * null on any failure.
     */
    public JSONArray fetchBindings() {
        try {
            final String string = TelephonyUris.AUTHORITY + "/mic/sms/v3/user/setting/bind";
            // Level 3 is Log.DEBUG, so this tracing runs only when the tag is loggable at debug
            // level.
            if (Log.isLoggable("SimCardSyncer", 3)) {
                TaggedLog.verbose("by " + string);
            }
            final JSONObject jsonObject = new JSONObject(HttpClient.fetch(string, (Map)new HashMap<String, String>()));
            final String optString = jsonObject.optString("result");
            final int optInt = jsonObject.optInt("code");
            final String optString2 = jsonObject.optString("description");
            if (Log.isLoggable("SimCardSyncer", 3)) {
                TaggedLog.verbose("result=" + optString + " code=" + optInt + " description=" + optString2);
            }
            // A missing result becomes an empty string, which matches neither branch and falls
            // through to null without touching the stats.
            if (optString.equals("ok")) {
                // getJSONObject and getJSONArray throw if data or entries is absent, which lands
                // in the JSONException handler.
                final JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("entries");
                if (Log.isLoggable("SimCardSyncer", 3)) {
                    TaggedLog.verbose("Got " + jsonArray.length() + " phones.");
                }
                return jsonArray;
            }
            if (optString.equals("error")) {
                TaggedLog.warn(jsonObject.optString("reason"));
                return null;
            }
        }
        catch (IllegalBlockSizeException ex) {
            TaggedLog.logException((Throwable)ex);
            final SyncStats stats = this.syncResult.stats;
            ++stats.numParseExceptions;
        }
        catch (BadPaddingException ex2) {
            TaggedLog.logException((Throwable)ex2);
            final SyncStats stats2 = this.syncResult.stats;
            ++stats2.numParseExceptions;
        }
        catch (IOException ex3) {
            TaggedLog.logException((Throwable)ex3);
            final SyncStats stats3 = this.syncResult.stats;
            ++stats3.numIoExceptions;
        }
        catch (JSONException ex4) {
            TaggedLog.logException((Throwable)ex4);
            final SyncStats stats4 = this.syncResult.stats;
            ++stats4.numParseExceptions;
        }
        return null;
    }
    
    /**
     * Returns each slot's registered bind id, with -1 where a slot has no ticket or SIM id, or
     * where its request or database write fails.
     */
    public long[] registerSimCards() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        final String string = defaultSharedPreferences.getString("mmssms_sync_account", (String)null);
        // Index i holds slot i's bind id; -1 marks a slot that could not be registered.
        final long[] array = { -1L, -1L };
        // Exactly two slots are handled, so tickets and numbers must each hold at least two
        // entries.
        for (int i = 0; i <= 1; ++i) {
            if (!TextUtils.isEmpty((CharSequence)this.tickets[i])) {
                // The saved ticket and bind id are keyed per slot by appending the index, e.g.
                // mmssms_sync_ticket0 or mmssms_sync_bindId1.
                final String string2 = defaultSharedPreferences.getString("mmssms_sync_ticket" + i, (String)null);
                long n = defaultSharedPreferences.getLong("mmssms_sync_bindId" + i, -1L);
                if (Log.isLoggable("SimCardSyncer", 3)) {
                    TaggedLog.verbose("ticketChanged=" + !this.tickets[i].equals(string2) + ", savedBindId=" + n);
                }
                final String name = this.account.name;
                Label_0849: {
                    Label_0846: {
                        // The saved id is reused only when the account and this slot's ticket both
                        // match, the id is not -1, and no forced re-request is pending. Any
                        // mismatch goes to the server.
                        if (!name.equals(string) || !this.tickets[i].equals(string2) || n == -1L || MmsSmsUtils.needRequestBindId(this.context)) {
                            TaggedLog.debug("Current ticket doesn't match saved ticket, or saved bind id is invalid.");
                            final String string3 = TelephonyUris.AUTHORITY + "/mic/sms/v3/user/setting/bind";
                            if (Log.isLoggable("SimCardSyncer", 3)) {
                                TaggedLog.verbose("requesting server by " + string3);
                            }
                            try {
                                final HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("phoneTicket", this.tickets[i]);
                                final String simId = SimCardInfo.getIccid(this.context, i);
                                // Without an ICC id, the slot is skipped and keeps -1 in the
                                // result.
                                if (TextUtils.isEmpty((CharSequence)simId)) {
                                    TaggedLog.debug("sim id is null");
                                    continue;
                                }
                                hashMap.put("simId", ByteFormatter.format(simId));
                                final JSONObject jsonObject2 = new JSONObject(HttpClient.post(string3, null, hashMap, null));
                                final String optString = jsonObject2.optString("result");
                                final int optInt = jsonObject2.optInt("code");
                                final String optString2 = jsonObject2.optString("description");
                                if (Log.isLoggable("SimCardSyncer", 3)) {
                                    TaggedLog.verbose("result=" + optString + " code=" + optInt + " description=" + optString2);
                                }
                                if (optString.equals("ok")) {
                                    // Preferences are written only on an ok answer, so a failed
                                    // request leaves the previously saved values in place.
                                    n = MmsSmsUtils.getLongField(jsonObject2.getJSONObject("data"), "bindId");
                                    final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                                    edit.putString("mmssms_sync_account", this.account.name);
                                    edit.putString("mmssms_sync_ticket" + i, this.tickets[i]);
                                    edit.putLong("mmssms_sync_bindId" + i, n);
                                    // commit writes synchronously, so the new id is persisted
                                    // before the database row is touched.
                                    edit.commit();
                                    break Label_0849;
                                }
                                // A server-reported error skips the slot without incrementing any
                                // counter.
                                if (optString.equals("error")) {
                                    TaggedLog.warn(jsonObject2.optString("reason"));
                                    continue;
                                }
                                break Label_0846;
                            }
                            catch (IllegalBlockSizeException ex) {
                                TaggedLog.logException((Throwable)ex);
                                final SyncStats stats = this.syncResult.stats;
                                ++stats.numParseExceptions;
                                continue;
                            }
                            catch (BadPaddingException ex2) {
                                TaggedLog.logException((Throwable)ex2);
                                final SyncStats stats3 = this.syncResult.stats;
                                ++stats3.numParseExceptions;
                                continue;
                            }
                            catch (IOException ex3) {
                                TaggedLog.logException((Throwable)ex3);
                                final SyncStats stats4 = this.syncResult.stats;
                                ++stats4.numIoExceptions;
                                continue;
                            }
                            catch (JSONException ex4) {
                                TaggedLog.logException((Throwable)ex4);
                                final SyncStats stats5 = this.syncResult.stats;
                                ++stats5.numParseExceptions;
                                continue;
                            }
                        }
                        // Reached when the saved id is still valid; it goes straight to the
                        // database step with that id.
                        break Label_0849;
                    }
                    // Server answered neither "ok" nor "error": no valid bind id.
                    n = -1L;
                    break Label_0849;
                }
                // Looks up an existing row for this bind id, so the slot's data is updated in
                // place rather than inserted twice.
                final Cursor query = this.resolver.query(TelephonyUris.SIM_CARDS_URI, new String[] { SimCards.get__ID() }, SimCards.get_BIND_ID() + "=" + n, (String[])null, (String)null);
                if (query == null) {
                    TaggedLog.error("Failed to access sim-card info in database");
                    final SyncStats stats2 = this.syncResult.stats;
                    // A null cursor leaves this slot at -1 but lets the loop continue.
                    ++stats2.numIoExceptions;
                }
                else {
                    try {
                        // The slot's system SIM id is narrowed to int before it is stored.
                        final int n2 = (int)SimCardInfo.getSimId(this.context, i);
                        final ContentValues contentValues = new ContentValues(3);
                        contentValues.put(SimCards.get_NUMBER(), this.numbers[i]);
                        contentValues.put(SimCards.get_BIND_ID(), n);
                        contentValues.put(SimCards.get_SIM_ID(), n2);
                        // Every registered row is set to NEED, whether it is newly inserted or
                        // updated.
                        contentValues.put(SimCards.get_DL_STATUS(), SimCards.DLStatus.get_NEED());
                        if (query.moveToFirst()) {
                            final long long1 = query.getLong(0);
                            if (this.resolver.update(TelephonyUris.SIM_CARDS_URI, contentValues, SimCards.get__ID() + "=" + long1, (String[])null) > 0) {
                                // The result slot is filled only after a write reports success.
                                array[i] = n;
                                continue;
                            }
                            TaggedLog.error("Failed to update sim-card info in database");
                            final SyncStats stats6 = this.syncResult.stats;
                            ++stats6.numIoExceptions;
                        }
                        else if (this.resolver.insert(TelephonyUris.SIM_CARDS_URI, contentValues) == null) {
                            TaggedLog.error("Failed to insert sim-card info in database");
                            final SyncStats stats7 = this.syncResult.stats;
                            ++stats7.numIoExceptions;
                        }
                        else {
                            array[i] = n;
                        }
                    }
                    finally {
                        query.close();
                    }
                }
            }
        }
        // The forced re-request flag is cleared after the loop whatever each slot's outcome was,
        // including slots whose request failed.
        if (MmsSmsUtils.needRequestBindId(this.context)) {
            MmsSmsUtils.setNeedRequestBindId(this.context, false);
        }
        return array;
    }
    
    /**
     * Sends each locally changed status to the server and clears the row's dirty marker once the
     * server accepts it.
     */
    public void uploadDirtyStatus() {
        // Dirty rows are those whose SYNC_ENABLED is at or above DIRTY_MASK.
        final Cursor query = this.resolver.query(TelephonyUris.SIM_CARDS_URI, new String[] { SimCards.get_BIND_ID(), SimCards.get_SYNC_ENABLED() }, SimCards.get_SYNC_ENABLED() + ">=" + SimCards.SyncStatus.get_DIRTY_MASK(), (String[])null, (String)null);
        if (query == null) {
            TaggedLog.error("Failed to access sim-card info in database");
            final SyncStats stats = this.syncResult.stats;
            ++stats.numIoExceptions;
            return;
        }
        // Positions the cursor before the first row, so the first moveToNext lands on it.
        query.moveToPosition(-1);
        try {
            while (query.moveToNext()) {
                final String string = query.getString(0);
                // The stored value is treated as the base status plus DIRTY_MASK. For example, a
                // row holding DIRTY_MASK plus INACTIVE sends "inactive" and is then set back to
                // INACTIVE.
                final int n = query.getInt(1) - SimCards.SyncStatus.get_DIRTY_MASK();
                try {
                    // The bind id is read as a string and reused both in the request and as the
                    // update's selection argument.
                    final String updateBindStatus = MmsSmsUtils.updateBindStatus(this.account.name, string, statusName(n));
                    if (TextUtils.equals((CharSequence)new JSONObject(updateBindStatus).optString("result"), (CharSequence)"ok")) {
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(SimCards.get_SYNC_ENABLED(), n);
                        // Writing back the base value clears the dirty marker on every row with
                        // this bind id.
                        this.resolver.update(TelephonyUris.SIM_CARDS_URI, contentValues, SimCards.get_BIND_ID() + "=?", new String[] { string });
                        continue;
                    }
                    // On a non-ok answer, the row stays dirty and is retried on the next call.
                    TaggedLog.error("failed to update bindStatus " + updateBindStatus);
                }
                catch (BadPaddingException ex) {
                    ex.printStackTrace();
                }
                catch (HttpStatusException ex2) {
                    ex2.printStackTrace();
                }
                catch (IOException ex3) {
                    ex3.printStackTrace();
                }
                catch (IllegalBlockSizeException ex4) {
                    ex4.printStackTrace();
                }
                catch (JSONException ex5) {
                    ex5.printStackTrace();
                }
            }
        }
        finally {
            query.close();
        }
    }
}
