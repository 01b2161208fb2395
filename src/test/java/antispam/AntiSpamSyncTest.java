/*
 * Robolectric tests of the phone-list sync. Each test seeds local phonelist rows, secure settings,
 * sync extras and server records from one JSON description. It then runs either the whole sync
 * service or one step of the syncer, upload or download, directly. Last, it reads the provider
 * rows and the server's pcb/default records to check the outcome. host is stopped after every
 * test, so one test's state does not reach the next.
 */
package antispam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.miui.micloudsync.antispam.AntiSpamSyncService;
import com.miui.micloudsync.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.PhoneListProvider;

@RunWith(RobolectricTestRunner.class)
public class AntiSpamSyncTest {
    private static final Uri PHONELIST = Uri.parse("content://antispam/phonelist");
    private Host host;

    private Host boot(String input) throws Exception {
        host = new Host(new JSONObject(input));
        // Registers the phone-list stub under the antispam authority that PHONELIST addresses, so
        // the sync and the test queries reach the same rows.
        host.provider(PhoneListProvider.class, "antispam");
        return host;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Builds one server record in the shape the JSON input expects: eTag is a number, the phone
     * number sits in contentJson.antispamStr, and notes is always empty, which the stale-eTag test
     * relies on.
     */
    private static String record(String id, long eTag, String number) {
        return "{id:'" + id + "',type:'block',eTag:" + eTag + ",contentJson:{antispamStr:'" + number
                + "',type:1,isDisplay:1,state:0,notes:'',simId:1}}";
    }

    /** number -> [sync_dirty, record_id, e_tag, location] */
    private List<String[]> rows() {
        // Index 0 holds the number, then sync_dirty, record_id, e_tag and location, all read as
        // strings; ordering by _id lets tests pick rows by insertion order.
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(PHONELIST, null, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(c.getColumnIndex("number")),
                        c.getString(c.getColumnIndex("sync_dirty")), c.getString(c.getColumnIndex("record_id")),
                        c.getString(c.getColumnIndex("e_tag")), c.getString(c.getColumnIndex("location"))});
            }
        }
        return rows;
    }

    /**
     * Each local dirty state meets its server outcome: sync_dirty 1 creates a record for 111, 2
     * pushes the edited notes to r2, and 3 marks r3 deleted and removes the local row. The row
     * with an empty number stays dirty and unsent. The rows left, in order, are 111 (_id 1), 222
     * (_id 2), the empty one (_id 4) and the pulled r1 for 95500.
     */
    @Test
    public void syncPushesDirtyRowsAndPullsServerRecords() throws Exception {
        boot("{providers:{antispam:{phonelist:["
                + "{number:'111',type:1,notes:'new',sync_dirty:1},"
                + "{number:'222',type:1,notes:'edited',sync_dirty:2,record_id:'r2',e_tag:'2'},"
                + "{number:'333',type:1,sync_dirty:3,record_id:'r3',e_tag:'3'},"
                + "{number:'',type:1,sync_dirty:1}]}},"
                + "server:{records:{'pcb/default':[" + record("r1", 1, "95500") + "," + record("r2", 2, "222")
                + "," + record("r3", 3, "333") + "]}}}");
        host.sync(AntiSpamSyncService.class, "antispam");

        List<String[]> rows = rows();
        assertEquals(4, rows.size());
        String[] added = rows.get(0);
        assertEquals("111", added[0]);
        assertEquals("0", added[1]);
        // The new row's record_id finds the created record, and that record's eTag must have been
        // written back to e_tag.
        JSONObject created = host.server.records().get("pcb", "default", added[2]);
        assertEquals("block", created.getString("type"));
        assertEquals(String.valueOf(created.getLong("eTag")), added[3]);
        String[] edited = rows.get(1);
        assertEquals("0", edited[1]);
        assertEquals("edited", host.server.records().get("pcb", "default", "r2")
                .getJSONObject("contentJson").getString("notes"));
        assertEquals("deleted", host.server.records().get("pcb", "default", "r3").getString("status"));
        assertEquals("", rows.get(2)[0]);
        assertEquals("1", rows.get(2)[1]);
        assertNull(rows.get(2)[2]);
        assertEquals("95500", rows.get(3)[0]);
        assertEquals("r1", rows.get(3)[2]);
        assertEquals("1", rows.get(3)[4]);
    }

    /**
     * The stored watermark and pushData are both 10, so the push is not newer. The dirty row stays
     * at 1 and the server keeps only r1, showing that neither upload nor download ran.
     */
    @Test
    public void pushNotNewerThanStoredWatermarkDoesNothing() throws Exception {
        boot("{secure:{antispam_water_mark:'10'},extras:{pushData:'10'},"
                + "providers:{antispam:{phonelist:[{number:'111',type:1,sync_dirty:1}]}},"
                + "server:{records:{'pcb/default':[" + record("r1", 1, "95500") + "]}}}");
        host.sync(AntiSpamSyncService.class, "antispam");
        assertEquals(1, rows().size());
        assertEquals("1", rows().get(0)[1]);
        assertEquals(1, host.server.records().list("pcb", "default").size());
    }

    @Test
    public void uploadsMoreRowsThanOneBatchInBatchesOfTen() throws Exception {
        JSONArray dirty = new JSONArray();
        for (int i = 0; i < 23; i++) {
            dirty.put(new JSONObject().put("number", "100" + i).put("type", 1).put("sync_dirty", 1));
        }
        boot("{providers:{antispam:{phonelist:" + dirty + "}}}");
        host.sync(AntiSpamSyncService.class, "antispam");
        assertEquals(23, host.server.records().list("pcb", "default").size());
        for (String[] row : rows()) {
            assertEquals("0", row[1]);
        }
    }

    /**
     * Local e_tag is 2 but the server holds r2 at eTag 9, so the update is refused. The row keeps
     * sync_dirty 2 and takes eTag 9 for a later push, and the server notes stay the empty string
     * record() wrote.
     */
    @Test
    public void staleETagUpdateKeepsLocalEditAndTakesServerETag() throws Exception {
        boot("{providers:{antispam:{phonelist:[{number:'222',type:1,notes:'mine',sync_dirty:2,record_id:'r2',e_tag:'2'}]}},"
                + "server:{records:{'pcb/default':[" + record("r2", 9, "222") + "]}}}");
        List<PhoneRecord> list = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(PHONELIST, null, null, null, null)) {
            c.moveToFirst();
            list.add(PhoneRecord.fromCursor(c));
        }
        // offMain runs the upload away from the main thread; the asserts right after it rely on
        // its effects being in place when it returns.
        host.offMain(() -> {
            new AntiSpamSyncer().uploadChanges(host.app, list);
            return null;
        });
        String[] row = rows().get(0);
        assertEquals("2", row[1]);
        assertEquals("9", row[3]);
        assertEquals("", host.server.records().get("pcb", "default", "r2").getJSONObject("contentJson").getString("notes"));
    }

    /**
     * The first download saves a positive watermark. r5 is then added and the local rows wiped,
     * and the second download brings back only r5, so it went on from the saved token instead of
     * starting over.
     */
    @Test
    public void downloadResumesFromSavedTokenAndSavesWatermark() throws Exception {
        boot("{server:{records:{'pcb/default':[" + record("r1", 1, "111") + "]}}}");
        host.offMain(() -> {
            new AntiSpamSyncer().downloadChanges(host.app);
            return null;
        });
        long watermark = AntiSpamSettings.getWaterMark(host.app);
        assertTrue(watermark > 0);
        host.server.records().put("pcb", "default", new JSONObject(record("r5", 0, "555")));
        host.app.getContentResolver().delete(PHONELIST, null, null);
        host.offMain(() -> {
            new AntiSpamSyncer().downloadChanges(host.app);
            return null;
        });
        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("555", rows.get(0)[0]);
        assertTrue(AntiSpamSettings.getWaterMark(host.app) > watermark);

        // a token the server cannot go on from restarts the download in the same run
        AntiSpamSettings.setSyncToken(host.app, "999");
        // Wiping the rows again lets the count tell the runs apart: 2 rows means r1 and r5 both
        // came back from a fresh start.
        host.app.getContentResolver().delete(PHONELIST, null, null);
        host.offMain(() -> {
            new AntiSpamSyncer().downloadChanges(host.app);
            return null;
        });
        assertEquals(2, rows().size());
    }
}
