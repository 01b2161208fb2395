package sms.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;
import android.preference.PreferenceManager;

import app.account.Credentials;

import com.miui.micloudsync.start.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.TelephonyProvider;

/** The rules the SMS sync rests on: SIM binding, upload answers, deletes of pins and addresses. */
@RunWith(RobolectricTestRunner.class)
public class SmsSyncPartsTest {
    /**
     * The fragment has no braces, so each test can splice more keys after it. It defines two SIMs,
     * slot 0 with ticket t1 and slot 1 with ticket t2.
     */
    static final String SIMS = "sysprops:{'ro.miui.ui.version.code':'14'},"
            + "sims:[{slot:0,subId:1,iccid:'891',number:'13800000001',ticket:'t1'},"
            + "{slot:1,subId:2,iccid:'892',number:'13800000002',ticket:'t2'}]";
    private Host host;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh SyncResult that all of
     * its syncers share.
     */
    private final SyncResult result = new SyncResult();

    private Host boot(String input) throws Exception {
        host = new Host(new JSONObject(input));
        // Only these three authorities are registered, unlike SmsJob.providers, which also
        // registers rms and b2c-address.
        for (String authority : new String[] {"mms-sms", "sms", "mms"}) {
            host.provider(TelephonyProvider.class, authority);
        }
        return host;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private Credentials credentials() {
        return Credentials.parse("service-token,app-secret");
    }

    @Test
    public void bindingKeepsSavedBindIdAndSkipsUnknownTicket() throws Exception {
        boot("{" + SIMS + "}");
        // The arrays are per slot. "forged" matches neither SIM's ticket, so slot 1 gets -1, while
        // slot 0 with t1 is bound to 1001.
        long[] first = host.offMain(() -> new SimCardSyncer(host.app, host.app.getContentResolver(),
                new String[] {"t1", "forged"}, new String[] {"13800000001", "13800000002"}, host.account,
                credentials(), result).registerSimCards());
        assertEquals(1001, first[0]);
        assertEquals(-1, first[1]);
        // The server's bind record now has another address. The second registration, with slot 1
        // empty, still returns the saved 1001, and sim-cards keeps a single row for that number.
        host.server.records().put("sms", "bind", new JSONObject("{id:'1001',address:'other',bindStatus:'active'}"));
        long[] again = host.offMain(() -> new SimCardSyncer(host.app, host.app.getContentResolver(),
                new String[] {"t1", null}, new String[] {"13800000001", null}, host.account, credentials(),
                result).registerSimCards());
        assertEquals(1001, again[0]);
        assertEquals("13800000001,1001,1,1;", host.rows("content://mms-sms/sim-cards", "number,bind_id,sim_id,download_status"));
    }

    @Test
    public void uploadAnswersResetUnknownBindIdAndFlagUnknownSource() throws Exception {
        boot("{" + SIMS + ",providers:{'mms-sms':{'sim-cards':[{number:'13800000001',bind_id:1001,sim_id:1}]},"
                + "sms:{sms:[{address:'10086',type:1,body:'a',date:1,sim_id:1,bind_id:999,source:'s7',marker:3},"
                + "{address:'10086',type:1,body:'b',date:2,sim_id:1},"
                + "{address:'10086',type:1,body:'c',date:3,sim_id:1,bind_id:1001,source:'missing',marker:4}]}},"
                + "server:{records:{'sms/bind':[{id:'1001',address:'13800000001',bindStatus:'active'}]}}}");
        // Bind ids are loaded from the seeded sim-cards row (sim 1 bound to 1001) before the
        // upload.
        MmsSmsUtils.loadSimBindIds(host.app.getContentResolver());
        assertTrue(host.offMain(() -> new SmsSyncer(host.app, host.app.getContentResolver(), 1001, -1,
                host.account, credentials(), result).uploadDirtyMessages()));
        String created = host.server.records().list("sms", "full").get(0).getString("id");
        // Tracing the three rows: a had bind_id 999, which is unknown, so it drops to 0 with a
        // null source and state 0. b had no bind id, so it is uploaded under 1001 with the new
        // server id and state 2. c's source 'missing' is not on the server, so it keeps that
        // source with state 3.
        assertEquals("0,null,0;1001," + created + ",2;1001,missing,3;",
                host.rows("content://sms", "bind_id,source,sync_state"));
        // The unknown bind id also sets need_request_bindId.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("need_request_bindId", false));
    }

    @Test
    public void unpinnedThreadAndDeletedAddressAreDeletedOnServer() throws Exception {
        boot("{" + SIMS + ",providers:{'mms-sms':{canonical_addresses:[{_id:1,address:'10086'}],"
                + "threads:[{_id:1,recipient_ids:'1',source:'t9',marker:1,stick_time:0}],"
                + "private_addresses:[{address:'95500',source:'p9',marker:2,deleted:1}]}},"
                + "server:{records:{'sms/stickythread':[{id:'t9',recipients:'10086',date:5}],"
                + "'sms/priaddr':[{id:'p9',recipients:'95500'}]}}}");
        // The steps run in order (thread upload, thread sync, address upload, address sync), and
        // && skips the rest once one returns false. The result is not asserted.
        host.offMain(() -> {
            StickyThreadSync threads = new StickyThreadSync(host.app, host.app.getContentResolver(),
                    host.account, credentials(), result);
            PrivateAddressSync addresses = new PrivateAddressSync(host.app, host.app.getContentResolver(),
                    host.account, credentials(), result);
            return threads.uploadDirtyThreads() && threads.syncStickyThreads() && addresses.upload()
                    && addresses.sync();
        });
        // Thread t9 has stick_time 0, which counts as unpinned, and address p9 has deleted 1; the
        // server marks both records deleted.
        assertEquals("deleted", host.server.records().get("sms", "stickythread", "t9").getString("status"));
        assertEquals("deleted", host.server.records().get("sms", "priaddr", "p9").getString("status"));
        // Locally the thread row stays with sync_state 2, while the deleted private-address row is
        // gone.
        assertEquals("t9,0,2;", host.rows("content://mms-sms/conversations", "source,stick_time,sync_state"));
        assertEquals("", host.rows("content://mms-sms/private-addresses", "address"));
    }
}
