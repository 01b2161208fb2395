/*
 * The first test is a round trip. The host is seeded from examples/sms-rcs.json, the SMS sync
 * runs, and the test checks the sms/full entry, the rcs record in sms/default, the uploaded
 * asset's sha1 and the local rms binding. It then stops that host, removes the telephony database,
 * the preferences and the message's file, and builds a second host from a copy of the input with
 * no providers and with the first server's bind, default and full records. A second sync must then
 * restore the rms row and the file's bytes at the same path. The second test covers a local
 * message whose file is absent and a server entry whose record is absent.
 */
package sms.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.util.Base64;

import app.util.ByteFormatter;

import com.miui.micloudsync.mms.MmsSmsSyncService;
import com.miui.micloudsync.start.Host;
import com.miui.micloudsync.start.SmsJob;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RCS messages in the SMS sync: the message as an entry, its file as a record file of sms/default. */
@RunWith(RobolectricTestRunner.class)
public class RcsSyncTest {
    /**
     * The first test reassigns host, so tearDown stops whichever host is current.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void rcsMessageAndItsFileGoUpAndComeBackOnAFreshDevice() throws Exception {
        // The parsed input is kept so that the seeded bytes and the fresh device's input both come
        // from it.
        JSONObject input = Host.readInput("examples/sms-rcs.json");
        host = new Host(input);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        // the entry links the record of type rcs, whose file holds the message's file
        JSONObject entry = host.server.records().list("sms", "full").get(0);
        // The entry's fileId is the id of its record in sms/default.
        JSONObject record = host.server.records().get("sms", "default", entry.getString("fileId"));
        JSONObject asset = record.getJSONArray("assetList").getJSONObject(0);
        // The seeded rms row's data field holds the file content in base64.
        byte[] bytes = Base64.decode(input.getJSONObject("providers").getJSONObject("rms").getJSONArray("rms")
                .getJSONObject(0).getString("data"), Base64.DEFAULT);
        assertEquals(2, entry.getInt("type"));
        assertEquals("rcs", record.getString("type"));
        assertEquals(asset.getString("assetId"), entry.getString("fileLink"));
        assertEquals(ByteFormatter.sha1Hex(bytes), host.server.records().toJson().getJSONArray("assets")
                .getJSONObject(0).getString("sha1"));
        // host.rows joins columns with ',' and rows with ';'. After upload the local row's source
        // is the entry id, its file_id is the asset id and its sync_state is 2.
        assertEquals(entry.getString("id") + "," + asset.getString("assetId") + ",2;",
                host.rows("content://rms", "source,file_id,sync_state"));
        // Dropping the ';' gives the single row's file path; this only works because there is
        // exactly one rms row.
        File file = new File(host.rows("content://rms", "file_path").replace(";", ""));
        host.stop();

        // A fresh device: no local rows, file or saved bindings; the server holds the entry and its record.
        host.app.deleteDatabase("TelephonyProvider.db");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().clear().commit();
        file.delete();
        // With the file content on the asset, the fresh server can hand the file back on download.
        asset.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        // Copying through toString lets the test remove providers without changing input.
        JSONObject fresh = new JSONObject(input.toString());
        fresh.remove("providers");
        // Carrying the sms/bind records over keeps the SIM's bind id the same, so the restored
        // entry matches the SIM.
        fresh.put("server", new JSONObject().put("records", new JSONObject()
                .put("sms/bind", new JSONArray(host.server.records().list("sms", "bind")))
                .put("sms/default", new JSONArray().put(record))
                .put("sms/full", new JSONArray().put(entry))));
        host = new Host(fresh);
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        // need_download 0 and sync_state 2 show the file was fetched during the sync, not left for
        // later.
        assertEquals("1,1,3,[Picture],beach.png,0,2;",
                host.rows("content://rms", "thread_id,rms_type,rms_status,rms_body,file_name,need_download,sync_state"));
        assertEquals(file.getPath() + ";", host.rows("content://rms", "file_path"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void messagesWhoseFileIsMissingAreNotSyncedWithoutIt() throws Exception {
        // The local row's file /sdcard/Rcs/gone.png does not exist, and server entry r9 names
        // fileId r9f, for which the server holds no sms/default record.
        host = new Host(new JSONObject("{sysprops:{'ro.miui.ui.version.code':'14'},network:'wifi',"
                + "sims:[{slot:0,subId:1,iccid:'891',number:'13800000001',ticket:'t1'}],"
                + "providers:{rms:{rms:[{rms_address:'10086',rms_type:1,rms_status:3,rms_body:'[Picture]',"
                + "rms_message_type:1,file_name:'gone.png',file_path:'/sdcard/Rcs/gone.png',sim_id:1,sub_id:1}]}},"
                + "server:{records:{'sms/bind':[{id:'1001',address:'13800000001',bindStatus:'active'}],"
                + "'sms/full':[{id:'r9',bindId:'1001',type:2,folder:0,status:0,body:'[Video]',msgType:3,"
                + "localTime:5,serverTime:5,address:'10010',fileLink:'a9',fileId:'r9f',"
                + "extraInfo:'{\"filePath\":\"/sdcard/Rcs/v.mp4\"}'}]}}}"));
        SmsJob.providers(host);
        host.sync(MmsSmsSyncService.class, "sms");

        // the local message whose file cannot be read stays with an error, the one whose file the
        // server lacks is dropped
        assertEquals("gone.png,3;", host.rows("content://rms", "file_name,sync_state"));
        // One entry means r9 is still the only one, so the local message with the unreadable file
        // was not uploaded.
        assertEquals(1, host.server.records().list("sms", "full").size());
    }
}
