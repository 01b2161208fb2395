/*
 * Runs the Wi-Fi sync service under Robolectric against a host with the Wi-Fi provider registered
 * and the server seeded from the input. Each test passes its JSON to the sync helper, then reads
 * the local networks keyed by ssid, the server's wifi/user records by uuid, and the stored marker
 * and extra info through WifiUtils. The tests cover encrypted upload with server changes applied,
 * a push whose marker is already stored, batch answers matched to their rows, an old marker being
 * upgraded, and a marker the server cannot continue from.
 */
package wifi.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.miui.micloudsync.start.Host;
import com.miui.micloudsync.start.WifiJob;
import com.miui.micloudsync.wifi.WifiSyncService;

import java.util.HashMap;
import java.util.Map;

import miui.cloud.content.MiuiIntent;
import miui.cloud.provider.Wifi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.WifiProvider;

@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest {
    private Host host;

    /**
     * Order matters: the provider is registered and the server seeded before the single sync each
     * test runs.
     */
    private void sync(String input) throws Exception {
        host = new Host(new JSONObject(input));
        host.provider(WifiProvider.class, "wifi");
        WifiJob.seedServer(host);
        host.sync(WifiSyncService.class, "wifi");
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** The local networks by ssid. */
    private Map<String, ContentValues> rows() {
        // A row with no ssid is kept under the null key, which HashMap allows; a second row with
        // the same ssid would replace the first.
        Map<String, ContentValues> rows = new HashMap<>();
        try (Cursor c = host.app.getContentResolver().query(Wifi.CONTENT_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.put(row.getAsString("ssid"), row);
            }
        }
        return rows;
    }

    private JSONObject onServer(String uuid) {
        // Null when the server holds no record with that uuid, which the asserts below rely on.
        return host.server.records().get("wifi", "user", uuid);
    }

    @Test
    public void syncUploadsDirtyNetworksEncryptedAndAppliesServerChanges() throws Exception {
        // Home and Office are dirty, Office has no uuid yet, Cafe is already synced; the server
        // adds library-2 and deletes cafe-3.
        sync("{e2ee:true,providers:{wifi:{wifi:["
                + "{uuid:'home-1',ssid:'Home',keyMgmt:'WPA_PSK',psk:'home-secret',sync_state:0},"
                + "{ssid:'Office',keyMgmt:'WPA_EAP',password:'office-secret',sync_state:0},"
                + "{uuid:'cafe-3',ssid:'Cafe',sync_state:1}]}},"
                + "server:{wifi:[{id:'library-2',ssid:'Library',psk:'library-secret'},{id:'cafe-3',status:'deleted'}]}}");

        Map<String, ContentValues> rows = rows();
        // Home, Office and Library remain; Cafe is gone because the server deleted it.
        assertEquals(3, rows.size());
        assertFalse(rows.containsKey("Cafe"));
        assertEquals("library-secret", rows.get("Library").getAsString("psk"));
        JSONObject home = onServer("home-1");
        assertTrue(home.getString("psk").length() > 0);
        assertFalse(home.getString("psk").contains("home-secret"));
        assertTrue(home.has("encryptInfo"));
        ContentValues office = rows.get("Office");
        // Office's uuid is the one the sync gave it, which is why it is read from the local row.
        assertFalse(onServer(office.getAsString("uuid")).getString("password").contains("office-secret"));
        for (String ssid : new String[] {"Home", "Office", "Library"}) {
            assertEquals(1, (int) rows.get(ssid).getAsInteger("sync_state"));
        }
        // Only the server copy is encrypted; the local password stays plain.
        assertEquals("office-secret", office.getAsString("password"));
        assertEquals(host.server.records().counter(), WifiUtils.getMarker(host.app, host.account));
        assertEquals(MiuiIntent.get_ACTION_WIFI_SYNC(), shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pushWithTheStoredMarkerDoesNothing() throws Exception {
        // pushData 4 equals the stored marker 4 with extra info v3, so neither Library comes down
        // nor Home goes up.
        sync("{extras:{pushData:'4'},providers:{wifi:{wifi:[{uuid:'home-1',ssid:'Home',sync_state:0}],"
                + "sync_state:[{account_name:'10001',marker:4,sync_extra_info:'v3'}]}},"
                + "server:{wifi:[{id:'library-2',ssid:'Library'}]}}");
        assertEquals(1, rows().size());
        assertEquals(0, (int) rows().get("Home").getAsInteger("sync_state"));
        assertNull(onServer("home-1"));
    }

    @Test
    public void batchAnswersApplyToTheirRowsInRequestOrder() throws Exception {
        // Three dirty rows in request order: bad-0 with no ssid, cafe-3 deleted locally, and
        // home-1.
        sync("{providers:{wifi:{wifi:["
                + "{uuid:'bad-0',keyMgmt:'NONE',sync_state:0},"
                + "{uuid:'cafe-3',ssid:'Cafe',deleted:1,sync_state:0},"
                + "{uuid:'home-1',ssid:'Home',psk:'home-secret',sync_state:0}],"
                + "sync_state:[{account_name:'10001',marker:1,sync_extra_info:'v3'}]}},"
                + "server:{wifi:[{id:'cafe-3',ssid:'Cafe'}]}}");
        Map<String, ContentValues> rows = rows();
        assertEquals(2, rows.size());
        // The null key is bad-0, whose failed answer leaves it at sync_state 5 and absent from the
        // server.
        assertEquals(5, (int) rows.get(null).getAsInteger("sync_state"));
        assertNull(onServer("bad-0"));
        // cafe-3's delete reached the server and its local row is gone, leaving two rows.
        assertEquals("deleted", onServer("cafe-3").getString("status"));
        assertEquals(1, (int) rows.get("Home").getAsInteger("sync_state"));
        assertEquals("home-secret", onServer("home-1").getString("psk"));
    }

    @Test
    public void oldMarkerIsUpgradedAndDownloadGoesOnFromIt() throws Exception {
        // A marker stored without sync_extra_info is upgraded before the download.
        sync("{providers:{wifi:{wifi:[{uuid:'a',ssid:'A',sync_state:1},{uuid:'local',ssid:'Local',sync_state:1}],"
                + "sync_state:[{account_name:'10001',marker:1}]}},"
                + "server:{wifi:[{id:'a',ssid:'A'},{id:'b',ssid:'B'}]}}");
        // Local, A and the new B: the download went on from marker 1 instead of starting over.
        assertEquals(3, rows().size());
        assertEquals("b", rows().get("B").getAsString("uuid"));
        assertEquals("v3", WifiUtils.getSyncExtraInfo(host.app, host.account));
        assertEquals(2, WifiUtils.getMarker(host.app, host.account));
    }

    @Test
    public void markerTheServerCannotContinueRestartsFromZero() throws Exception {
        // Marker 9 cannot be continued from, so the sync starts again from zero.
        sync("{providers:{wifi:{wifi:[{uuid:'gone',ssid:'Gone',sync_state:1}],"
                + "sync_state:[{account_name:'10001',marker:9,sync_extra_info:'v3'}]}},"
                + "server:{wifi:[{id:'a',ssid:'A'}]}}");
        Map<String, ContentValues> rows = rows();
        // Gone, which the server does not hold, is dropped and A comes down, leaving marker 1.
        assertEquals(1, rows.size());
        assertTrue(rows.containsKey("A"));
        assertEquals(1, WifiUtils.getMarker(host.app, host.account));
    }
}
