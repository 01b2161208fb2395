/*
 * Exercises the call log sync service against call log and contacts provider stubs, a seeded SIM
 * and an in-memory server. boot builds the Host and registers both providers; sync runs the
 * service once and returns its SyncResult. call and entry build local rows and server entries,
 * rows reads the call table keyed by number, state writes a stored water mark into the contacts
 * provider's account_sync_state table, and server lists the phonecall records under one bind id.
 * Tests cover push, pull, paging, state recovery, bind id caching and encrypted numbers.
 */
package calllog.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.miui.micloudsync.calllog.CallLogSyncService;
import com.miui.micloudsync.start.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.CallLogProvider;
import providerstub.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class CallLogSyncTest {
    private static final Uri CALLS = Uri.parse("content://call_log/calls");
    /** One SIM in slot 0 (subscription 1) that the server knows as bind id 101. */
    private static final String SIM = "sims:[{slot:0,subId:1,iccid:'8986001',number:'13800000001',ticket:'t1'}],";
    /**
     * Server bind record mapping the SIM's number to bind id 101, under which its calls are
     * listed.
     */
    private static final String BIND = "'sms/bind':[{id:'101',address:'13800000001',bindStatus:'active'}]";
    private Host host;

    private Host boot(String input) throws Exception {
        host = new Host(new JSONObject(input));
        host.provider(CallLogProvider.class, "call_log");
        host.provider(ContactsProvider.class, "com.android.contacts");
        return host;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Tests read stats.numIoExceptions from the result to tell a stopped run from a completed one.
     */
    private SyncResult sync() throws Exception {
        return host.sync(CallLogSyncService.class, "call_log");
    }

    /**
     * subscription_id 1 matches the SIM's subId; more is appended as is, so it must start with a
     * comma.
     */
    private static String call(String number, int type, long date, String more) {
        return "{number:'" + number + "',type:" + type + ",date:" + date + ",duration:10,subscription_id:'1'"
                + more + "}";
    }

    /**
     * Every entry is incoming with duration 10; more adds fields such as status and must start
     * with a comma.
     */
    private static String entry(String id, String number, long date, String more) {
        return "{id:'" + id + "',number:'" + number + "',type:'incoming',date:" + date + ",duration:10" + more + "}";
    }

    /** number -> [source_id, sync1, my_number] of each local row; a repeated number fails. */
    private Map<String, String[]> rows() {
        Map<String, String[]> rows = new HashMap<>();
        try (Cursor c = host.app.getContentResolver().query(CALLS, null, null, null, "_id")) {
            while (c.moveToNext()) {
                String[] row = {c.getString(c.getColumnIndex("source_id")), c.getString(c.getColumnIndex("sync1")),
                        c.getString(c.getColumnIndex("my_number"))};
                assertNull("duplicate row", rows.put(c.getString(c.getColumnIndex("number")), row));
            }
        }
        return rows;
    }

    /** Stores the sync state of bind id 101 as the app does, as bytes. */
    private void state(String value) {
        ContentValues values = new ContentValues();
        values.put("account_name", host.account.name);
        values.put("account_type", host.account.type);
        values.put("phone_number", "101");
        // Stored as bytes: either JSON holding syncTag, syncExtraInfo and version, or a bare tag
        // as in the upgrade test.
        values.put("water_mark", value.getBytes());
        host.app.getContentResolver().insert(Uri.parse("content://com.android.contacts/account_sync_state"), values);
    }

    private List<JSONObject> server(String bindId) {
        return host.server.records().list("phonecall", bindId);
    }

    private static JSONObject byNumber(List<JSONObject> entries, String number) {
        for (JSONObject entry : entries) {
            if (number.equals(entry.optString("number"))) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void syncPushesNewCallsPullsServerEntriesAndDeletesMarkedOnes() throws Exception {
        // 111, 222 and 333 are new; 444 is synced as c4 and marked deleted; 555 is local without
        // ids and also on the server as c5; 666 is marked deleted and never synced.
        boot("{" + SIM + "providers:{call_log:{calls:["
                + call("111", 1, 1001, "") + "," + call("222", 2, 1002, "") + "," + call("333", 3, 1003, "") + ","
                + call("444", 1, 1004, ",source_id:'c4',my_number:101,mark_deleted:1") + ","
                + call("555", 1, 1005, "") + ","
                + call("666", 1, 1006, ",mark_deleted:1") + "]}},"
                + "server:{records:{" + BIND + ",'phonecall/101':["
                + entry("c4", "444", 1004, "") + "," + entry("c5", "555", 1005, "") + "]}}}");
        assertEquals(0, sync().stats.numIoExceptions);

        Map<String, String[]> rows = rows();
        List<JSONObject> server = server("101");
        for (String number : new String[] {"111", "222", "333"}) {
            JSONObject pushed = byNumber(server, number);
            assertEquals("normal", pushed.getString("status"));
            assertEquals(pushed.getString("id"), rows.get(number)[0]);
            assertEquals(pushed.getString("eTag"), rows.get(number)[1]);
            assertEquals("101", rows.get(number)[2]);
        }
        // 555 is matched to c5 rather than pushed again.
        assertEquals("c5", rows.get("555")[0]);
        assertEquals("deleted", byNumber(server, "444").getString("status"));
        assertEquals(null, rows.get("444"));
        assertEquals(null, rows.get("666"));
        assertEquals(null, byNumber(server, "666"));
        // Five entries: 111, 222, 333, c4 now deleted, and c5; 666 never reached the server, and
        // four rows remain locally.
        assertEquals(5, server.size());
        assertEquals(4, rows.size());

        // A second run changes nothing, so nothing is pushed or pulled twice.
        sync();
        assertEquals(4, rows().size());
        assertEquals(5, server("101").size());
    }

    @Test
    public void withoutCallLogPermissionSyncStopsAndChangesNothing() throws Exception {
        boot("{denied:['android.permission.READ_CALL_LOG']," + SIM + "providers:{call_log:{calls:["
                + call("111", 1, 1001, "") + "]}},server:{records:{" + BIND + ",'phonecall/101':["
                + entry("c5", "555", 1005, "") + "]}}}");
        // The run stops with one IO exception: 111 keeps no source_id or my_number and c5 is not
        // pulled.
        assertEquals(1, sync().stats.numIoExceptions);
        Map<String, String[]> rows = rows();
        assertEquals(1, rows.size());
        assertNull(rows.get("111")[0]);
        assertNull(rows.get("111")[2]);
        assertEquals(1, server("101").size());
    }

    @Test
    public void pushUnderABindIdTheServerRejectsClearsTheCachedBindId() throws Exception {
        // Preferences cache bind id 555 for slot 0 with the current account and ticket, while the
        // server has no bind record at all.
        boot("{" + SIM + "prefs:{'com.miui.micloudsync_preferences':{call_log_account:'10001',"
                + "call_log_ticket0:'t1',call_log_bindId0:555}},"
                + "providers:{call_log:{calls:[" + call("111", 1, 1001, "") + "]}}}");
        sync();
        // The rejected push resets the cached bind id to -1 and leaves 111 unsynced.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(host.app).getLong("call_log_bindId0", 0));
        assertNull(rows().get("111")[0]);
        assertTrue(server("555").isEmpty());

        sync();
        // The next run binds anew, caching 1001 and leaving exactly one sms/bind record.
        assertEquals(1001, PreferenceManager.getDefaultSharedPreferences(host.app).getLong("call_log_bindId0", 0));
        assertEquals(1, host.server.records().list("sms", "bind").size());
    }

    @Test
    public void pushesEveryDirtyCallInBatchesAndCallsOfAbsentSimsUnderTheFirstBoundSim() throws Exception {
        JSONArray calls = new JSONArray();
        // 45 dirty calls in all; the test expects every one to arrive however the push is split.
        for (int i = 0; i < 44; i++) {
            calls.put(new JSONObject(call("1000" + i, 2, 2000 + i, "")));
        }
        // Subscription 9 matches no seeded SIM, so this call is expected under bind 101 of the
        // first bound SIM.
        calls.put(new JSONObject(call("999", 2, 3000, "").replace("subscription_id:'1'", "subscription_id:'9'")));
        boot("{" + SIM + "providers:{call_log:{calls:" + calls + "}},server:{records:{" + BIND + "}}}");
        sync();
        assertEquals(45, server("101").size());
        for (String[] row : rows().values()) {
            assertEquals("101", row[2]);
            assertTrue(row[0] != null);
        }
    }

    @Test
    public void pullPagesThroughEveryServerEntry() throws Exception {
        JSONArray entries = new JSONArray();
        // 120 entries, so the pull has to keep following its tag to reach the end.
        for (int i = 0; i < 120; i++) {
            entries.put(new JSONObject(entry("c" + i, "2000" + i, 5000 + i, "")));
        }
        boot("{" + SIM + "server:{records:{" + BIND + ",'phonecall/101':" + entries + "}}}");
        sync();
        Map<String, String[]> rows = rows();
        assertEquals(120, rows.size());
        assertEquals("c119", rows.get("2000119")[0]);
        // the last page's tag is stored, so the next run goes on from it
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://com.android.contacts/account_sync_state"),
                new String[] {"water_mark"}, "phone_number=?", new String[] {"101"}, null)) {
            assertTrue(c.moveToFirst());
            // The stored syncTag equals the eTag of the last entry, c119.
            assertEquals(byNumber(server("101"), "2000119").getString("eTag"),
                    new JSONObject(new String(c.getBlob(0))).getString("syncTag"));
        }
    }

    @Test
    public void stateTheServerCannotContinueFromResyncsAndDropsSyncedCallsItNoLongerHas() throws Exception {
        // 777 is synced as gone, which the server lacks, and the state set next holds syncTag 999
        // with version 3.
        boot("{" + SIM + "providers:{call_log:{calls:[" + call("777", 1, 1007, ",source_id:'gone',sync1:'2',"
                + "sync2:'1',my_number:101") + "]}},"
                + "server:{records:{" + BIND + ",'phonecall/101':[" + entry("c1", "111", 1001, "") + "]}}}");
        // Written after boot, since state needs the host's resolver and account.
        state("{\"syncTag\":\"999\",\"syncExtraInfo\":\"v3\",\"version\":3}");
        sync();
        Map<String, String[]> rows = rows();
        // The run starts over: 777 is removed and c1 is pulled.
        assertEquals(1, rows.size());
        assertEquals("c1", rows.get("111")[0]);
    }

    @Test
    public void oldStateIsUpgradedAndPullGoesOnFromItsTag() throws Exception {
        boot("{" + SIM + "providers:{call_log:{calls:[" + call("555", 1, 1005, ",source_id:'c5',sync1:'3',"
                + "sync2:'1',my_number:101") + "]}},"
                + "server:{records:{" + BIND + ",'phonecall/101':[" + entry("c2", "222", 1002, "") + ","
                + entry("c3", "333", 1003, "") + "," + entry("c4", "444", 1004, "") + ","
                + entry("c5", "555", 1005, ",status:'deleted'") + "]}}}");
        // A bare 3 is expected to be upgraded and used as the tag: c2 and c3 are skipped, c4 is
        // pulled and c5's deletion removes local 555.
        state("3");
        sync();
        Map<String, String[]> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("c4", rows.get("444")[0]);
    }

    @Test
    public void withE2eeNumbersTravelEncryptedWithOneThreadIdPerNumberAndComeBackPlain() throws Exception {
        // Encryption is on; 111 appears twice and 222 once.
        boot("{e2ee:true," + SIM + "providers:{call_log:{calls:[" + call("111", 1, 1001, "") + ","
                + call("111", 2, 1002, "") + "," + call("222", 1, 1003, "") + "]}},server:{records:{" + BIND + "}}}");
        sync();
        List<JSONObject> server = server("101");
        assertEquals(3, server.size());
        for (JSONObject pushed : server) {
            assertTrue(pushed.has("encryptInfo"));
            // Each pushed number carries encryptInfo and does not begin with the plain digits.
            assertTrue(!pushed.getString("number").startsWith("111") && !pushed.getString("number").startsWith("222"));
        }
        // Both 111 calls share a threadId and the 222 call gets another; this relies on list order
        // following push order.
        assertEquals(server.get(0).getLong("threadId"), server.get(1).getLong("threadId"));
        assertNotEquals(server.get(0).getLong("threadId"), server.get(2).getLong("threadId"));

        // Clearing local calls makes the next run pull all three back.
        host.app.getContentResolver().delete(CALLS, null, null);
        sync();
        try (Cursor c = host.app.getContentResolver().query(CALLS, null, null, null, "date")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            // The earliest call comes back decrypted as 111 and linked to the first server entry.
            assertEquals("111", c.getString(c.getColumnIndex("number")));
            assertEquals(server.get(0).getString("id"), c.getString(c.getColumnIndex("source_id")));
        }
    }
}
