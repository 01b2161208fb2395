/*
 * Runs the assistant sync service end to end against stub content providers and an in-memory
 * server, all seeded from one JSON string, then checks both sides. Each test calls sync, which
 * builds a Host from the seed, registers the assistant and favorite provider stubs under their
 * authorities and runs one sync. rows then reads a local table back into a map keyed by a chosen
 * column, and server looks up a record by app name and id in the "default" bucket. The shared host
 * is stopped after every test.
 */
package assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import com.miui.micloudsync.assistant.AssistantSyncService;
import com.miui.micloudsync.start.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.AssistantProvider;
import providerstub.FavoriteProvider;

@RunWith(RobolectricTestRunner.class)
public class AssistantSyncTest {
    /**
     * Card table of the assistant stub; cards are read back keyed by card_id.
     */
    private static final Uri CARDS = Uri.parse("content://personal_assistant/cloudservice");
    private static final Uri RECORDS = Uri.parse("content://favorite/record");
    private static final Uri SHOPPING = Uri.parse("content://favorite/shopping");
    /**
     * Set by sync and read by rows, server and tearDown, so those helpers work only after sync has
     * run in the same test.
     */
    private Host host;

    /**
     * Both providers are registered before host.sync, so the service finds them when it runs; the
     * seed may hold providers, prefs and server records.
     */
    private void sync(String input) throws Exception {
        host = new Host(new JSONObject(input));
        host.provider(AssistantProvider.class, "personal_assistant");
        host.provider(FavoriteProvider.class, "favorite");
        host.sync(AssistantSyncService.class, "personal_assistant");
    }

    @After
    public void tearDown() {
        // Null when a test failed before sync built the host.
        if (host != null) {
            host.stop();
        }
    }

    /** key column -> [cid, ctag, cdirty, extra column] */
    private Map<String, String[]> rows(Uri uri, String key, String extra) {
        // TreeMap keeps keys sorted, which the key-set list checks rely on: u/a sorts before u/b.
        Map<String, String[]> rows = new TreeMap<>();
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                // A repeated key replaces the earlier row, so each key column is assumed unique in
                // its table.
                rows.put(c.getString(c.getColumnIndex(key)), new String[] {
                        c.getString(c.getColumnIndex("cid")), c.getString(c.getColumnIndex("ctag")),
                        c.getString(c.getColumnIndex("cdirty")), c.getString(c.getColumnIndex(extra))});
            }
        }
        return rows;
    }

    private JSONObject server(String app, String id) {
        // The f404 check relies on a null result when no record has the id.
        return host.server.records().get(app, "default", id);
    }

    @Test
    public void syncPushesCardsAndFavoritesAndPullsServerRecords() throws Exception {
        // Card 7, favorite u/a and shopping item s/1 are dirty with no cid, so they need creating
        // on the server; pa2 (card 9) is deleted on the server; f9 is marked cdelete locally; pa1,
        // f10 and f11 exist only on the server.
        sync("{providers:{personal_assistant:{cloudservice:[{card_id:7,card_name:'weather',card_settings:'{}',cdirty:1},"
                + "{card_id:9,card_name:'news',card_settings:'{}',cid:'pa2',ctag:2,cdirty:0}]},"
                + "favorite:{record:[{url:'u/a',title:'A',category:'news',cdirty:1},"
                + "{url:'u/old',title:'Old',cid:'f9',ctag:3,cdirty:1,cdelete:1}],"
                + "shopping:[{url:'s/1',title:'Kettle',price:'9.9',cdirty:1}]}},"
                + "server:{records:{'personalassistant/default':[{id:'pa1',type:'personalassistant',eTag:1,"
                + "contentJson:{cardId:'8',cardName:'stocks',cardSettings:'{}'}},{id:'pa2',type:'personalassistant',"
                + "status:'deleted',eTag:3,contentJson:{cardId:'9',cardName:'news',cardSettings:'{}'}}],"
                + "'mipocket/default':[{id:'f9',type:'mipocket',eTag:3,contentJson:{url:'u/old',category:'news'}},"
                + "{id:'f10',type:'mipocket',eTag:4,contentJson:{url:'u/b',title:'B',category:'news'}},"
                + "{id:'f11',type:'mipocket',eTag:5,contentJson:{url:'s/2',title:'Lamp',category:'shopping',"
                + "extra:'{\"price\":\"19.5\"}'}}]}}}");

        Map<String, String[]> cards = rows(CARDS, "card_id", "card_name");
        String[] card = cards.get("7");
        // Card 7 must carry the server id and eTag its upload produced and be clean; card 8 comes
        // from pa1, and card 9 goes because pa2 has status deleted.
        JSONObject sent = server("personalassistant", card[0]);
        assertEquals("weather", sent.getJSONObject("contentJson").getString("cardName"));
        assertEquals(String.valueOf(sent.getLong("eTag")), card[1]);
        assertEquals("0", card[2]);
        assertEquals("pa1", cards.get("8")[0]);
        assertEquals("stocks", cards.get("8")[3]);
        assertNull(cards.get("9"));

        Map<String, String[]> records = rows(RECORDS, "url", "title");
        // Only u/a and u/b remain: u/old was deleted on both sides, and f11 lands in the shopping
        // table because its category is shopping.
        assertEquals(List.of("u/a", "u/b"), new ArrayList<>(records.keySet()));
        String[] added = records.get("u/a");
        assertEquals("0", added[2]);
        assertEquals(String.valueOf(server("mipocket", added[0]).getLong("eTag")), added[1]);
        assertEquals("f10", records.get("u/b")[0]);
        assertEquals("deleted", server("mipocket", "f9").getString("status"));

        Map<String, String[]> shopping = rows(SHOPPING, "url", "price");
        String[] kettle = shopping.get("s/1");
        assertEquals("0", kettle[2]);
        JSONObject content = server("mipocket", kettle[0]).getJSONObject("contentJson");
        assertEquals("shopping", content.getString("category"));
        // A shopping item's price travels inside the extra JSON string of contentJson, both when
        // pushed (9.9) and when pulled into the price column (19.5).
        assertEquals("9.9", new JSONObject(content.getString("extra")).getString("price"));
        assertEquals("19.5", shopping.get("s/2")[3]);
    }

    @Test
    public void uploadTakesServerCopyOnConflictAndParksUnretriableFavorites() throws Exception {
        // Card 7 has ctag 1 while the server holds pa7 at eTag 6 under another name, a conflict;
        // favorite f404 has a cid the server does not know.
        sync("{providers:{personal_assistant:{cloudservice:[{card_id:7,card_name:'mine',cid:'pa7',ctag:1,cdirty:1}]},"
                + "favorite:{record:[{url:'u/gone',title:'Gone',cid:'f404',ctag:2,cdirty:1}]}},"
                + "server:{records:{'personalassistant/default':[{id:'pa7',type:'personalassistant',eTag:6,"
                + "contentJson:{cardId:'7',cardName:'theirs'}}]}}}");

        String[] card = rows(CARDS, "card_id", "card_name").get("7");
        // The server copy wins: the row takes cardName theirs and ctag 6 and is cleaned, and the
        // server record keeps its name.
        assertEquals("theirs", card[3]);
        assertEquals("6", card[1]);
        assertEquals("0", card[2]);
        assertEquals("theirs", server("personalassistant", "pa7").getJSONObject("contentJson").getString("cardName"));

        // The unknown favorite stays dirty but gets unretriable_error set, and no record is
        // created for it.
        try (Cursor c = host.app.getContentResolver().query(RECORDS, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("cdirty")));
            assertEquals(1, c.getInt(c.getColumnIndex("unretriable_error")));
        }
        assertNull(server("mipocket", "f404"));
    }

    @Test
    public void switchedOffSyncStillUploadsButPullsNothing() throws Exception {
        // The seed turns a sync_enabled preference off; uploads are still expected while neither
        // pa1 nor f10 is pulled.
        sync("{prefs:{sync_settings:{'brivator.kit.favorite.default.sync_enabled':false}},"
                + "providers:{favorite:{record:[{url:'u/a',title:'A',cdirty:1}]}},"
                + "server:{records:{'personalassistant/default':[{id:'pa1',type:'personalassistant',"
                + "contentJson:{cardId:'8'}}],'mipocket/default':[{id:'f10',type:'mipocket',contentJson:{url:'u/b'}}]}}}");

        assertEquals(0, rows(CARDS, "card_id", "card_name").size());
        Map<String, String[]> records = rows(RECORDS, "url", "title");
        assertEquals(List.of("u/a"), new ArrayList<>(records.keySet()));
        // u/a was pushed and cleaned even though pulling is off.
        assertEquals("0", records.get("u/a")[2]);
    }
}
