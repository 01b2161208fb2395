/*
 * Runs the MMS/SMS sync service end to end under Robolectric and checks both the device's
 * providers and the server's records afterwards. Each test builds a Host from JSON input, sets up
 * its providers with SmsJob, runs the sync, and then compares rows that host.rows renders as
 * comma-joined columns and semicolon-ended rows. The tests cover SIM binding, a repeat sync, an
 * MMS body restored on a wiped device, group recipients with a later edit, a denied permission,
 * and an upload that has to page past rows it never sends.
 */
package sms.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.SyncResult;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miui.micloudsync.mms.MmsSmsSyncService;
import com.miui.micloudsync.start.Host;
import com.miui.micloudsync.start.SmsJob;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SMS sync as the sync manager runs it, on the start command's example input. */
@RunWith(RobolectricTestRunner.class)
public class SmsSyncTest {
    /**
     * Shared with tearDown, which stops the host a test started; it stays null if the input cannot
     * be read.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void syncBindsSimsAndSyncsMessagesPinsAndPrivateAddresses() throws Exception {
        host = new Host(Host.readInput("examples/sms.json"));
        // Providers are set up on the host before every sync in these tests.
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        assertEquals("13800000001,2002;13800000002,2001;", host.rows("content://mms-sms/sim-cards", "number,bind_id"));
        // the three dirty messages went up under their SIM's binding and came back synced
        String sent = "";
        // The ids are fetched in this order, so the expected "2002,2002,2001," puts r5 and r4
        // under binding 2002 and r3 under 2001.
        for (String id : new String[] {"r5", "r4", "r3"}) {
            sent += host.server.records().get("sms", "full", id).getString("bindId") + ",";
        }
        assertEquals("2002,2002,2001,", sent);
        // All four rows end with sync_state 2, including s1, which is not among the sent ids and
        // sits on thread 3.
        assertEquals("1,r5,2;1,r4,2;2,r3,2;3,s1,2;", host.rows("content://sms", "thread_id,source,sync_state"));
        // the pins and private addresses went both ways; the server's pin is on the thread of 10010
        assertEquals("1,r1,1700000000000;3,t9,1600000000000;",
                host.rows("content://mms-sms/conversations?simple=true", "_id,source,stick_time").replace("2,null,0;", ""));
        // The check above drops thread 2's row, which has no source and stick time 0, so only the
        // two pinned threads are compared; here the local pin r1 is found on the server with its
        // recipient.
        assertEquals("10086", host.server.records().get("sms", "stickythread", "r1").getString("recipients"));
        // Each private address carries the id it is known by on the server.
        assertEquals("95500,r2;12345,p9;", host.rows("content://mms-sms/private-addresses", "address,source"));

        SyncResult again = host.sync(MmsSmsSyncService.class, "sms");
        // String.split drops the trailing empty piece, so "a;b;c;d;" counts as 4 rows, the same as
        // after the first sync.
        assertEquals(4, host.rows("content://sms", "_id").split(";").length);
        assertEquals(0, again.stats.numInserts);
    }

    @Test
    public void mmsBodyGoesUpAsAFileAndComesBackAsItsPartsOnAFreshDevice() throws Exception {
        // Kept unchanged for two later uses: building the second device's input and reading the
        // expected image bytes.
        JSONObject input = Host.readInput("examples/sms-mms.json");
        host = new Host(input);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        JSONObject entry = host.server.records().list("sms", "full").get(0);
        // The single mms row renders as "id;", so removing the separator leaves the bare file id.
        String fileId = host.rows("content://mms", "file_id").replace(";", "");
        assertEquals(1, entry.getInt("type"));
        assertEquals(fileId, entry.getString("pduLink"));
        byte[] body = host.server.files().get(fileId);
        // The first host is stopped before its database and preferences are wiped and a second
        // host is built over the same app.
        host.stop();

        // A fresh device: no local rows or saved bindings, the server holds the entry and its body.
        host.app.deleteDatabase("TelephonyProvider.db");
        // commit writes the clear synchronously, before the next Host is built.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        // A copy made through toString, so the edits below leave input intact for the image lookup
        // further down.
        JSONObject fresh = new JSONObject(input.toString());
        fresh.remove("providers");
        // The file is stored under the same fileId the entry's pduLink names, with its bytes as
        // Base64.
        fresh.put("server", new JSONObject()
                .put("records", new JSONObject().put("sms/bind", new JSONArray(host.server.records().list("sms", "bind")))
                        .put("sms/full", new JSONArray().put(entry)))
                .put("files", new JSONArray().put(new JSONObject().put("fileId", fileId).put("type", "mms")
                        .put("data", Base64.encodeToString(body, Base64.NO_WRAP)))));
        host = new Host(fresh);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        assertEquals("1,132,Holiday;", host.rows("content://mms", "thread_id,m_type,sub"));
        assertEquals("text/plain,Greetings from the beach;image/png,null;", host.rows("content://mms/1/part", "ct,text"));
        // Part 1 of the input is the image, which the restored device serves as part 2; its
        // decoded bytes must match exactly.
        JSONObject image = input.getJSONObject("providers").getJSONObject("mms").getJSONArray("part").getJSONObject(1);
        try (InputStream in = host.app.getContentResolver().openInputStream(Uri.parse("content://mms/part/2"))) {
            assertArrayEquals(Base64.decode(image.getString("data"), Base64.DEFAULT), in.readAllBytes());
        }
    }

    @Test
    public void groupMmsGoesUpWithEveryRecipientAndKeepsItsBodyWhenEdited() throws Exception {
        JSONObject input = Host.readInput("examples/sms-mms.json");
        // Thread 1 now has two recipients, canonical ids 1 and 2.
        input.getJSONObject("providers").getJSONObject("mms-sms")
                .put("canonical_addresses", new JSONArray("[{_id:1,address:'10086'},{_id:2,address:'10010'}]"))
                .put("threads", new JSONArray("[{_id:1,recipient_ids:'1 2'}]"));
        host = new Host(input);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");
        JSONObject entry = host.server.records().list("sms", "full").get(0);
        // Both numbers go up in one comma-joined field, 10010 first even though its canonical id
        // is 2.
        assertEquals("10010,10086", entry.getString("recipients"));

        // Locked, and its text changed behind the sync's back: only the entry goes up again.
        ContentValues locked = new ContentValues();
        locked.put("locked", 1);
        host.app.getContentResolver().update(Uri.parse("content://mms/1"), locked, null, null);
        ContentValues text = new ContentValues();
        text.put("text", "Edited");
        host.app.getContentResolver().update(Uri.parse("content://mms/part/1"), text, null, null);
        host.sync(MmsSmsSyncService.class, "sms");
        JSONObject again = host.server.records().get("sms", "full", entry.getString("id"));
        assertEquals(true, again.getBoolean("locked"));
        // An unchanged pduLink and a server that still holds one file show that the edited part
        // text did not send a new body.
        assertEquals(entry.getString("pduLink"), again.getString("pduLink"));
        assertEquals(1, host.server.files().toJson().length());
        assertEquals("1;", host.rows("content://mms-sms/conversations", "_id"));
    }

    @Test
    public void withoutSmsPermissionTheSyncStops() throws Exception {
        // READ_SMS is denied; SIMS from the parts test supplies the SIM section of the input.
        host = new Host(new JSONObject("{denied:['android.permission.READ_SMS'],"
                + SmsSyncPartsTest.SIMS + ",providers:{sms:{sms:[{address:'10086',type:1,body:'a',date:1}]}}}"));
        SmsJob.providers(host);
        SyncResult result = host.sync(MmsSmsSyncService.class, "sms");
        // The failure counts as one IO exception, the row keeps sync_state 0 and no binding is
        // created.
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals("0;", host.rows("content://sms", "sync_state"));
        assertEquals(0, host.server.records().list("sms", "bind").size());
    }

    @Test
    public void aPageWithNothingToSendDoesNotEndTheUpload() throws Exception {
        JSONObject input = Host.readInput("examples/sms-mms.json");
        JSONObject providers = input.getJSONObject("providers");
        JSONArray pdu = providers.getJSONObject("mms").getJSONArray("pdu");
        // The only sendable SMS and RMS rows, both dated 1, so every row added below is newer.
        JSONArray sms = new JSONArray().put(new JSONObject("{address:'10086',type:1,body:'a',date:1,sub_id:1,sim_id:1}"));
        JSONArray rms = new JSONArray().put(new JSONObject(
                "{rms_address:'10086',rms_type:1,rms_status:3,rms_message_type:0,rms_body:'a',date:1,sub_id:1,sim_id:1}"));
        JSONArray addresses = new JSONArray().put(new JSONObject("{_id:1,address:'95500'}"));
        // a full page of newer rows that are never sent: drafts, an RCS type and a notification
        // MMS that are not synced, and addresses deleted before they were uploaded
        for (int i = 2; i <= 11; i++) {
            // Ten rows of each kind, dated 2 to 11; the addresses get ids 2 to 11.
            sms.put(new JSONObject("{address:'10086',type:3,body:'b',sub_id:1,sim_id:1}").put("date", i));
            rms.put(new JSONObject("{rms_address:'10086',rms_type:3,rms_status:3,rms_body:'b',sub_id:1,sim_id:1}").put("date", i));
            pdu.put(new JSONObject("{thread_id:1,m_type:130,msg_box:1,sub_id:1,sim_id:1}").put("date", 1700000000 + i));
            addresses.put(new JSONObject("{address:'1',deleted:1}").put("_id", i));
        }
        // These replace the example's sms and rms providers outright.
        providers.put("sms", new JSONObject().put("sms", sms)).put("rms", new JSONObject().put("rms", rms));
        providers.getJSONObject("mms-sms").put("private_addresses", addresses);
        host = new Host(input);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        String sent = "";
        for (JSONObject entry : host.server.records().list("sms", "full")) {
            sent += entry.getInt("type") + ",";
        }
        // One entry each of types 0, 1 and 2 arrives, so the older sendable rows still went up
        // after the page of rows with nothing to send.
        assertEquals("0,1,2,", sent);
        // Address 95500 with id 1 goes up even though the ten deleted addresses after it are never
        // sent.
        assertEquals("95500", host.server.records().list("sms", "priaddr").get(0).getString("recipients"));
    }
}
