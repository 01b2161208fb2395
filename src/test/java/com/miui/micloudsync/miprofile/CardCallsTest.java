/*
 * Tests card sync and card calls against a fake server and stub providers for contacts, yellow
 * pages and sync settings. Each test boots a host with the own card already on the server. It then
 * runs a contacts sync or calls MiProfileHttp off the main thread and reads the results back
 * through content queries, captured broadcasts and the server's stored records. Messages land in
 * the miprofile and miprofile_number cache tables, and accepted relations become raw contacts of a
 * separate account type with their photos. Deletions on the server remove both.
 */
package com.miui.micloudsync.miprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.miui.micloudsync.contacts.ContactsSyncService;
import com.miui.micloudsync.start.Host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.ContactsProvider;
import providerstub.SyncSettingsProvider;
import providerstub.YellowPageProvider;

@RunWith(RobolectricTestRunner.class)
public class CardCallsTest {
    /**
     * The contacts provider stub and the synced authority share this name.
     */
    private static final String AUTHORITY = "com.android.contacts";
    /**
     * Seeded random bytes, so photo and thumbnail differ from each other, repeat across runs and
     * can be compared byte for byte after a round trip.
     */
    private static final byte[] PHOTO = bytes(1, 1600);
    private static final byte[] THUMB = bytes(2, 1200);
    /**
     * Created by boot in each test and stopped in tearDown.
     */
    private Host host;

    /**
     * The vendor OS with the bound number 13800000000, the own card on the server (so the card
     * syncs), photos allowed on any network, and the given records besides.
     */
    private void boot(String providers, JSONObject records) throws Exception {
        // The own card is always put under cloudcard/mycard, replacing any entry a caller placed
        // under that key.
        records.put("cloudcard/mycard", new JSONArray().put(new JSONObject("{id:'default',type:'card',eTag:5,"
                + "contentJson:{displayName:'Me',name:{formatted:'Me'},phoneNumbers:[{type:'mobile',value:'13800000000'}]}}")));
        // The providers text is spliced inside the contacts authority object, so callers pass bare
        // members without braces, or "" for none.
        JSONObject input = new JSONObject("{sysprops:{'ro.miui.ui.version.code':'14'},providers:{'" + AUTHORITY + "':{"
                + providers + "},'com.miui.brivator':{sync_settings:[{authority:'" + AUTHORITY
                + "',name:'contact_photo_wifi_only',value:0}]}}}");
        host = new Host(input.put("server", new JSONObject().put("records", records)));
        // The bound number is stored as a JSON array string in the host account's user data; it
        // equals the own card's mobile number.
        AccountManager.get(host.app).setUserData(host.account, "acc_user_phone_list", "[\"13800000000\"]");
        // These stubs answer the authorities the sync reads: contacts, yellow page, and the sync
        // settings that carry contact_photo_wifi_only.
        host.provider(ContactsProvider.class, AUTHORITY);
        host.provider(YellowPageProvider.class, "miui.yellowpage");
        host.provider(SyncSettingsProvider.class, "com.miui.brivator");
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private static byte[] bytes(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** A card with a verified and an unverified number. */
    private static JSONObject card(String name, String number) throws Exception {
        // Only the mobile number is marked verified; the tests expect just that number in number
        // rows and card contacts, with the work number dropped.
        return new JSONObject().put("name", new JSONObject().put("formatted", name)).put("phoneNumbers", new JSONArray()
                .put(new JSONObject().put("type", "mobile").put("value", number).put("verified", true))
                .put(new JSONObject().put("type", "work").put("value", "010-1234").put("verified", false)));
    }

    private static JSONObject record(String id, String type, JSONObject content) throws Exception {
        // Gives the server record shape {id, type, contentJson}; callers add status or assetList
        // to the returned object.
        return new JSONObject().put("id", id).put("type", type).put("contentJson", content);
    }

    /** Carol's pending request, as the server keeps it for this user. */
    private static JSONObject request() throws Exception {
        // The card goes in as a JSON string under content; expireTime and updateTime reappear in
        // miprofile's expireTime and createTime columns.
        return record("u3", "message", new JSONObject().put("msgType", "Request").put("read", false)
                .put("content", card("Carol Chen", "13900000003").toString()).put("expireTime", 4102444800000L)
                .put("updateTime", 1767225600000L));
    }

    /** Bob accepted this user's request: a mutual relation with his card and its two photos. */
    private static JSONObject accepted() throws Exception {
        // iKnow and knowMe both true make the relation mutual; the photos point at ids cp2 and
        // ct2, which photos() supplies as card/photo records.
        return record("u2", "relation", new JSONObject("{iKnow:true,knowMe:true,operator:'theOther',reason:'accept'}")
                .put("content", card("Bob Brown", "13900000002").put("photos", new JSONArray(
                        "[{type:'photo',value:'cp2'},{type:'thumbnail',value:'ct2'}]"))));
    }

    private static JSONArray photos() throws Exception {
        // Each photo record holds its bytes base64-encoded in assetList, under an assetId equal to
        // the record id that the relation refers to.
        return new JSONArray().put(record("cp2", "photo", new JSONObject()).put("assetList", new JSONArray().put(
                        new JSONObject().put("assetId", "cp2").put("data", Base64.getEncoder().encodeToString(PHOTO)))))
                .put(record("ct2", "photo", new JSONObject()).put("assetList", new JSONArray().put(
                        new JSONObject().put("assetId", "ct2").put("data", Base64.getEncoder().encodeToString(THUMB)))));
    }

    /** The rows of a content path, each as its columns joined by "|". */
    private List<String> rows(String path, String selection, String... columns) {
        // Rows are ordered by _id, so expected lists follow insertion order.
        List<String> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), columns,
                selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    // Every column is read as a string, so a numeric read of 0 shows as "0" and a
                    // SQL null shows as "null".
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric keeps every broadcast sent; only those addressed to the contacts package
        // with the wanted action are kept here.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().equals(action) && "com.android.contacts".equals(intent.getPackage())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * A contacts sync brings a card request down as a message record: the cache gets its card row
     * and one number row per verified number, and the contacts app hears of the new request.
     */
    @Test
    public void requestMessageIsCachedAndAnnounced() throws Exception {
        // With no local contacts, every cache row after the sync comes from the one request
        // message.
        boot("", new JSONObject().put("cloudcard/message", new JSONArray().put(request())));
        host.sync(ContactsSyncService.class, AUTHORITY);

        // Expected row: expireTime and updateTime pass through unchanged, read false becomes 0,
        // and acceptTime is -1.
        assertEquals(List.of("u3|Carol Chen|Request|4102444800000|0|1767225600000|-1"), rows("miprofile", null,
                "sid", "name", "type", "expireTime", "read", "createTime", "acceptTime"));
        // Only the verified mobile number gets a row; the unverified work number gets none.
        assertEquals(List.of("u3|13900000003"), rows("miprofile_number", null, "sid", "number"));
        List<Intent> notices = broadcasts("com.android.contacts.miprofile.action.NEWREQUEST");
        assertEquals(1, notices.size());
        // The request count and requester name travel as extras on the single broadcast.
        assertEquals(1, notices.get(0).getIntExtra("EXTRA_NEW_REQUEST_COUNT", 0));
        assertEquals("Carol Chen", notices.get(0).getStringExtra("EXTRA_NEW_REQUEST_NAME"));
    }

    /**
     * A recommendation of a local contact is cached under that contact's name with the number it
     * recommends, and the sync goes on to the relations.
     */
    @Test
    public void recommendMessageIsCachedUnderTheLocalName() throws Exception {
        // One local raw contact of the synced account has sourceid k2 and a name row; the
        // recommend message points at it through contactId k2.
        boot("raw_contacts:[{account_name:'10001',account_type:'com.xiaomi',sourceid:'k2'}],data:[{raw_contact_id:1,"
                + "mimetype:'vnd.android.cursor.item/name',data1:'Diego'}]", new JSONObject()
                .put("cloudcard/message", new JSONArray().put(record("r1", "message", new JSONObject()
                        .put("msgType", "Recommend").put("read", false).put("expireTime", 4102444800000L)
                        .put("content", "{phoneNumber:'13711110020',contactId:'k2',type:'hasCard'}"))))
                .put("cloudcard/relation", new JSONArray().put(accepted())).put("card/photo", photos()));
        host.sync(ContactsSyncService.class, AUTHORITY);

        // The recommendation takes the local contact's name, since the message carries none; the
        // accepted relation appears as a SendCard row.
        assertEquals(List.of("r1|Diego|Recommend", "u2|Bob Brown|SendCard"), rows("miprofile", null, "sid", "name", "type"));
        // Each cache row keeps one number: the recommended number for r1 and the verified mobile
        // number for u2.
        assertEquals(List.of("r1|13711110020", "u2|13900000002"), rows("miprofile_number", null, "sid", "number"));
        // A card contact for u2 shows that the sync went on past the messages to the relations.
        assertEquals(List.of("u2"), rows("raw_contacts", "account_type='com.xiaomi.miprofile'", "sourceid"));
    }

    /**
     * A relation the other side accepted saves the card as a contact of the card account with
     * its verified number and both photos, joined to the local contact with that number, and
     * tells the contacts app.
     */
    @Test
    public void acceptedRelationSavesCardContactWithNumbersAndPhotos() throws Exception {
        // The local number is written with dashes, yet the card contact must join it, so matching
        // has to look past the formatting.
        boot("raw_contacts:[{account_name:'10001',account_type:'com.xiaomi'}],data:[{raw_contact_id:1,"
                + "mimetype:'vnd.android.cursor.item/phone_v2',data1:'139-0000-0002'}]",
                new JSONObject().put("cloudcard/relation", new JSONArray().put(accepted())).put("card/photo", photos()));
        host.sync(ContactsSyncService.class, AUTHORITY);

        List<String> card = rows("raw_contacts", "account_type='com.xiaomi.miprofile'", "_id", "sourceid", "contact_id");
        assertEquals(1, card.size());
        // Columns are _id|sourceid|contact_id; contact_id 1 is the contact of the local raw
        // contact, which shows the join.
        String[] ids = card.get(0).split("\\|");
        assertEquals("u2", ids[1]);
        assertEquals("1", ids[2]);
        String data = "raw_contacts/" + ids[0] + "/data";
        assertEquals(List.of("Bob Brown"), rows(data, "mimetype='vnd.android.cursor.item/name'", "data1"));
        assertEquals(List.of("13900000002"), rows(data, "mimetype='vnd.android.cursor.item/phone_v2'", "data1"));
        // The thumbnail is stored inline in data15 of the photo row.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + data),
                new String[] {"data15"}, "mimetype='vnd.android.cursor.item/photo'", null, null)) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(THUMB, c.getBlob(0));
        }
        // The full photo is read through the display_photo stream, a separate path from the inline
        // thumbnail.
        try (InputStream in = host.app.getContentResolver().openInputStream(
                Uri.parse("content://" + AUTHORITY + "/raw_contacts/" + ids[0] + "/display_photo"))) {
            assertArrayEquals(PHOTO, in.readAllBytes());
        }
        List<Intent> notices = broadcasts("com.android.contacts.miprofile.action.REQUEST_AGREED");
        assertEquals(1, notices.size());
        assertEquals("content://com.android.contacts/contacts/lookup/r1/1",
                notices.get(0).getStringExtra("EXTRA_REQUEST_AGREED_CONTACT_URI"));
    }

    /**
     * Switching the card on, requesting a card and accepting a request change what the server
     * keeps, and the setting reads back.
     */
    @Test
    public void callsChangeTheServersCardState() throws Exception {
        // Sets up a local profile whose sync1 of 5 matches the server card's eTag of 5; the test
        // below, which has no profile, shows the switch needs one.
        boot("profile_raw_contacts:[{account_name:'10001',account_type:'com.xiaomi',sourceid:'default',sync1:'5'}],"
                + "profile_data:[{raw_contact_id:1,mimetype:'vnd.android.cursor.item/name',data1:'Me'}]",
                new JSONObject().put("cloudcard/message", new JSONArray().put(request())));
        // offMain runs each call off the main thread and hands back its result, because these
        // calls reach the server.
        assertTrue(host.offMain(() -> MiProfileHttp.switchMiProfileSettings(host.app, "CloudCard", true)));
        assertTrue(host.offMain(() -> MiProfileHttp.statusMiProfileSettings(host.app, "CloudCard")));
        // The number is given with a country code and spaces; the server record is keyed by the
        // bare digits, as checked below.
        assertEquals(0, (int) host.offMain(() -> MiProfileHttp.requestMiProfile(host.app, "+86 139 0000 0004")));
        // Accepting u3 turns the request into a mutual relation carrying the requester's card and
        // marks the message deleted, as checked below.
        assertEquals(0, (int) host.offMain(() -> MiProfileHttp.acceptMiProfile(host.app, "u3", "Request")));

        assertTrue(host.server.records().get("card", "setting", "CloudCard").getJSONObject("contentJson")
                .getBoolean("value"));
        assertEquals("13900000004", host.server.records().get("card", "request", "13900000004")
                .getJSONObject("contentJson").getString("phoneNumber"));
        JSONObject relation = host.server.records().get("cloudcard", "relation", "u3").getJSONObject("contentJson");
        assertTrue(relation.getBoolean("iKnow") && relation.getBoolean("knowMe"));
        assertEquals("Carol Chen", relation.getJSONObject("content").getJSONObject("name").getString("formatted"));
        assertEquals("deleted", host.server.records().get("cloudcard", "message", "u3").getString("status"));
    }

    /**
     * Switching the card on needs a local profile, so without one the setting stays off; a
     * request while the card is off is refused with the server's code, and nothing is kept.
     */
    @Test
    public void callsWithTheCardOffAreRefused() throws Exception {
        boot("", new JSONObject());
        // With no profile rows, the switch returns false, and the status read right after stays
        // off.
        assertFalse(host.offMain(() -> MiProfileHttp.switchMiProfileSettings(host.app, "CloudCard", true)));
        assertFalse(host.offMain(() -> MiProfileHttp.statusMiProfileSettings(host.app, "CloudCard")));
        // The refusal comes back as the server's numeric code, not as an exception.
        assertEquals(32100, (int) host.offMain(() -> MiProfileHttp.requestMiProfile(host.app, "13900000004")));
        // Nothing reaches the server: no setting record and no request records.
        assertNull(host.server.records().get("card", "setting", "CloudCard"));
        assertTrue(host.server.records().list("card", "request").isEmpty());
    }

    /**
     * A message and a relation deleted on the server take their cache rows and the card contact
     * with them on the next sync.
     */
    @Test
    public void deletedMessageAndRelationLeaveNothingBehind() throws Exception {
        boot("", new JSONObject().put("cloudcard/message", new JSONArray().put(request()))
                .put("cloudcard/relation", new JSONArray().put(accepted())).put("card/photo", photos()));
        // The first sync gives two cache rows, one per record, and one card contact.
        host.sync(ContactsSyncService.class, AUTHORITY);
        assertEquals(2, rows("miprofile", null, "sid").size());
        assertEquals(1, rows("raw_contacts", "account_type='com.xiaomi.miprofile'", "_id").size());

        // Republishes the same ids with status deleted; the next sync must clear the cache rows,
        // the number rows and the card contact.
        host.server.records().put("cloudcard", "message", request().put("status", "deleted"));
        host.server.records().put("cloudcard", "relation", accepted().put("status", "deleted"));
        host.sync(ContactsSyncService.class, AUTHORITY);
        assertTrue(rows("miprofile", null, "sid").isEmpty());
        assertTrue(rows("miprofile_number", null, "sid").isEmpty());
        assertTrue(rows("raw_contacts", "account_type='com.xiaomi.miprofile'", "_id").isEmpty());
    }
}
