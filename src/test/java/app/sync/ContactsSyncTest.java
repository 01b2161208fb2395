/*
 * Robolectric tests of contact, group, label and profile sync. Each test seeds the contacts and
 * yellow page provider stubs, secure settings and server records from a JSON description. It runs
 * the contacts sync service one or more times and compares provider rows with the server's
 * contact/full and micard records. Row helpers return strings in _id order, so row positions
 * follow insertion order. Two tests skip the service and exercise RawProfile parsing, insertion
 * and merging directly, comparing JSON in a form that ignores key and element order.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.miui.micloudsync.contacts.ContactsSyncService;
import com.miui.micloudsync.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import providerstub.ContactsProvider;
import providerstub.YellowPageProvider;

import sync.RawProfile;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private static final String AUTHORITY = "com.android.contacts";
    /**
     * Spliced into seeded rows to place them in the synced account; rows without it, such as the
     * other account's Friends group, stay outside the sync.
     */
    private static final String ACC = "account_name:'10001',account_type:'com.xiaomi'";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private Host host;

    private void boot(String input) throws Exception {
        host = new Host(new JSONObject(input));
        // The yellow page authority is registered as well because a contacts sync also reads and
        // writes the number labels there.
        host.provider(ContactsProvider.class, AUTHORITY);
        host.provider(YellowPageProvider.class, "miui.yellowpage");
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private static String name(int rawContactId, String formatted) {
        return "{raw_contact_id:" + rawContactId + ",mimetype:'vnd.android.cursor.item/name',data1:'" + formatted + "'}";
    }

    private static String phone(int rawContactId, String number) {
        return "{raw_contact_id:" + rawContactId + ",mimetype:'" + PHONE + "',data1:'" + number + "',data2:2}";
    }

    /**
     * Server form of a contact: displayName and name.formatted carry the same text, with one
     * mobile number and starred false.
     */
    private static String contact(String id, String name, String number) {
        return "{id:'" + id + "',type:'contact',content:{displayName:'" + name + "',name:{formatted:'" + name
                + "'},starred:false,phoneNumbers:[{type:'mobile',value:'" + number + "'}]}}";
    }

    private List<String[]> query(String path, String[] columns, String selection, String... selectionArgs) {
        List<String[]> rows = new ArrayList<>();
        // Every column is read as a string and rows come in _id order, so get(0) is the oldest
        // matching row.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path),
                columns, selection, selectionArgs, "_id")) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** [_id, sourceid, sync1, dirty, deleted] of the raw contact with the source id. */
    private String[] rawContact(String selection) {
        // Returns null when no row matches, which tests use to show that a contact was removed.
        List<String[]> rows = query("raw_contacts", new String[] {"_id", "sourceid", "sync1", "dirty", "deleted"},
                selection);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<String> values(String rawContactId, String mimetype) {
        List<String> values = new ArrayList<>();
        for (String[] row : query("data", new String[] {"data1"},
                "raw_contact_id=? AND mimetype=?", rawContactId, mimetype)) {
            values.add(row[0]);
        }
        return values;
    }

    /** The syncTag stored in the contact sync state. */
    private long syncTag() throws Exception {
        // The sync state row's data blob is JSON text; after a full run its syncTag equals the
        // server's record counter, as the first test asserts.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/syncstate"),
                new String[] {"data"}, null, null, null)) {
            c.moveToFirst();
            return new JSONObject(new String(c.getBlob(0))).getLong("syncTag");
        }
    }

    private JSONObject server(String id) {
        // Returns null when the server has no record with that id, which the lost-update test
        // relies on.
        return host.server.records().get("contact", "full", id);
    }

    /**
     * One run covers every local state. The dirty Family group and Alice (raw contact 1) are
     * created on the server and get a sourceid, their eTag in sync1 and dirty 0, and Erin 2001 is
     * pulled. Carol 2002 is dirty with 13800000003 while the server has 13800000033, so she keeps
     * the local number and pushes it. 2003 is deleted locally, so it is removed and marked deleted
     * on the server.
     */
    @Test
    public void syncUploadsNewContactAndGroupPullsServerContactAndKeepsLocalEdit() throws Exception {
        boot("{providers:{'com.android.contacts':{groups:[{" + ACC + ",title:'Family',group_visible:1,dirty:1}],"
                + "raw_contacts:[{" + ACC + ",dirty:1},{" + ACC + ",sourceid:'2002',sync1:'2',dirty:1},"
                + "{" + ACC + ",sourceid:'2003',sync1:'3',dirty:1,deleted:1}],"
                + "data:[" + name(1, "Alice Wang") + "," + phone(1, "13800000001") + "," + phone(1, "010-66668888")
                + ",{raw_contact_id:1,mimetype:'vnd.android.cursor.item/email_v2',data1:'alice@example.com',data2:1}"
                + ",{raw_contact_id:1,mimetype:'vnd.android.cursor.item/group_membership',data1:1},"
                + name(2, "Carol Zhang") + "," + phone(2, "13800000003") + "]}},"
                + "server:{records:{'contact/full':[" + contact("2001", "Erin Chen", "13900000001") + ","
                + contact("2002", "Carol Zhang", "13800000033") + "," + contact("2003", "Dave Zhou", "13800000004")
                + "]}}}");
        SyncResult result = host.sync(ContactsSyncService.class, AUTHORITY);
        assertFalse(result.toString(), result.hasError());

        String[] group = query("groups", new String[] {"sourceid", "sync1", "dirty"}, null).get(0);
        JSONObject serverGroup = server(group[0]);
        assertEquals("Family", serverGroup.getJSONObject("content").getString("title"));
        assertEquals(String.valueOf(serverGroup.getLong("eTag")), group[1]);
        assertEquals("0", group[2]);

        String[] alice = rawContact("_id=1");
        JSONObject aliceOnServer = server(alice[1]);
        assertEquals(String.valueOf(aliceOnServer.getLong("eTag")), alice[2]);
        assertEquals("0", alice[3]);
        JSONObject content = aliceOnServer.getJSONObject("content");
        assertEquals("Alice Wang", content.getString("displayName"));
        assertEquals(2, content.getJSONArray("phoneNumbers").length());
        assertEquals("alice@example.com", content.getJSONArray("emails").getJSONObject(0).getString("value"));
        // Alice's group membership row goes up as the group's server id, not as the local row id
        // 1.
        assertEquals(group[0], content.getJSONArray("groups").getJSONObject(0).getString("value"));

        String[] erin = rawContact("sourceid='2001'");
        assertEquals(List.of("Erin Chen"), values(erin[0], "vnd.android.cursor.item/name"));
        assertEquals(List.of("13900000001"), values(erin[0], PHONE));
        assertEquals("0", erin[3]);

        assertEquals(List.of("13800000003"), values("2", PHONE));
        assertEquals("13800000003", server("2002").getJSONObject("content").getJSONArray("phoneNumbers")
                .getJSONObject(0).getString("value"));
        assertNull(rawContact("sourceid='2003'"));
        assertEquals("deleted", server("2003").getString("status"));
        assertEquals(host.server.records().counter(), syncTag());
    }

    /**
     * The seeded sync state has syncTag 1, extra info v3 and version 3, and a yellow page package
     * is installed. After the run the water-cleared flag is set and Erin has been pulled. Of the
     * two dirty labels only 95555, whose cid equals the account name 10001, goes up, as a label
     * record whose note is its time_stamp. 95566, with cid 9, gets no source_id and stays dirty.
     */
    @Test
    public void waterResetForcesFullPullAndDirtyLabelIsUploaded() throws Exception {
        boot("{providers:{'com.android.contacts':{syncstate:[{" + ACC
                + ",data:'{\"syncTag\":\"1\",\"syncExtraInfo\":\"v3\",\"syncVersion\":\"3\"}'}]},"
                + "'miui.yellowpage':{antispam_number:[{number:'95555',names:'Bank',dirty:1,cid:10001,version:1,"
                + "time_stamp:1700000000000},{number:'95566',names:'Shop',dirty:1,cid:9,version:1}]}},"
                + "server:{records:{'contact/full':[" + contact("2001", "Erin Chen", "13900000001") + "]}}}");
        android.content.pm.PackageInfo yellowPage = new android.content.pm.PackageInfo();
        yellowPage.packageName = "com.miui.yellowpage";
        yellowPage.versionCode = 201912120;
        yellowPage.applicationInfo = new android.content.pm.ApplicationInfo();
        // Installs the yellow page package so the sync finds it on the device; the version code is
        // used as given.
        Shadows.shadowOf(host.app.getPackageManager()).installPackage(yellowPage);

        host.sync(ContactsSyncService.class, AUTHORITY);

        assertEquals(1, Settings.Global.getInt(host.app.getContentResolver(), "pref_is_water_cleared", 0));
        assertNotNull(rawContact("sourceid='2001'"));
        List<String[]> labels = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://miui.yellowpage/antispam_number"),
                new String[] {"number", "source_id", "water_mark", "dirty"}, null, null, "_id")) {
            while (c.moveToNext()) {
                labels.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            }
        }
        JSONObject label = server(labels.get(0)[1]);
        assertEquals("label", label.getString("type"));
        assertEquals(1700000000000L, label.getJSONObject("content").getLong("note"));
        // The label's water_mark column takes the server eTag, as sync1 does for contacts.
        assertEquals(String.valueOf(label.getLong("eTag")), labels.get(0)[2]);
        assertEquals("0", labels.get(0)[3]);
        assertNull(labels.get(1)[1]);
        assertEquals("1", labels.get(1)[3]);
    }

    /**
     * The local syncTag of 500 is ahead of a server holding one record, so the sync resyncs. Erin
     * 2001 is rewritten from the server, and the clean 1999 that the server lacks is dropped along
     * with the clean group 1600. The dirty Fay (raw contact 3) is still uploaded, and syncTag
     * falls below 500.
     */
    @Test
    public void syncTagAheadOfServerResyncsAndDropsCleanContactsAndGroupsTheServerLacks() throws Exception {
        boot("{providers:{'com.android.contacts':{groups:[{" + ACC + ",sourceid:'1600',sync1:'1',title:'Gone'},"
                + "{account_name:'lee@example.com',account_type:'com.google',title:'Friends'}],"
                + "raw_contacts:[{" + ACC + ",sourceid:'2001',sync1:'1'},"
                + "{" + ACC + ",sourceid:'1999',sync1:'1'},{" + ACC + ",dirty:1}],"
                + "data:[" + name(1, "Erin Old") + "," + phone(1, "13900000001") + "," + name(3, "Fay Local") + "],"
                + "syncstate:[{" + ACC + ",data:'{\"syncTag\":\"500\",\"syncExtraInfo\":\"v3\",\"syncVersion\":\"3\"}'}]}},"
                + "server:{records:{'contact/full':[" + contact("2001", "Erin Chen", "13900000001") + "]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);

        assertEquals(List.of("Erin Chen"), values("1", "vnd.android.cursor.item/name"));
        assertNull(rawContact("sourceid='1999'"));
        String[] fay = rawContact("_id=3");
        assertEquals("Fay Local", server(fay[1]).getJSONObject("content").getString("displayName"));
        assertTrue(syncTag() < 500);
        // another account's groups are not the sync's to drop
        List<String[]> groups = query("groups", new String[] {"title"}, null);
        assertEquals(1, groups.size());
        assertEquals("Friends", groups.get(0)[0]);
    }

    /**
     * Raw contact 1 claims sourceid 7777 with sync1 5, which the empty server lacks. The first run
     * clears sourceid and sync1 but leaves dirty at 1, so the second run uploads it as a new
     * record.
     */
    @Test
    public void updateOfEntryServerLacksClearsSourceIdAndNextSyncCreatesIt() throws Exception {
        boot("{providers:{'com.android.contacts':{raw_contacts:[{" + ACC + ",sourceid:'7777',sync1:'5',dirty:1}],"
                + "data:[" + name(1, "Gus Lost") + "]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);
        String[] lost = rawContact("_id=1");
        assertNull(lost[1]);
        assertNull(lost[2]);
        assertEquals("1", lost[3]);
        assertNull(server("7777"));

        host.sync(ContactsSyncService.class, AUTHORITY);
        String[] created = rawContact("_id=1");
        assertEquals("Gus Lost", server(created[1]).getJSONObject("content").getString("displayName"));
        assertEquals("0", created[3]);
    }

    /**
     * Clean contacts take server changes row by row. Ivy's rows are her name at _id 1 and her
     * phones at _id 2 and 3. 13900000001 is unchanged, so its row keeps _id 2, while 13900000002
     * gives way to 13900000003 in a later row. Jay's server record has status deleted, so raw
     * contact 2 is removed, and group 1500 takes the title New.
     */
    @Test
    public void pullUpdatesCleanContactsRowByRowAndAppliesServerDeletes() throws Exception {
        boot("{providers:{'com.android.contacts':{groups:[{" + ACC + ",sourceid:'1500',sync1:'1',title:'Old',"
                + "group_visible:1}],raw_contacts:[{" + ACC + ",sourceid:'2001',sync1:'1'},{" + ACC
                + ",sourceid:'2002',sync1:'1'}],data:[" + name(1, "Ivy Qin") + "," + phone(1, "13900000001") + ","
                + phone(1, "13900000002") + "," + name(2, "Jay Sun") + "]}},"
                + "server:{records:{'contact/full':[{id:'1500',type:'group',content:{title:'New',visible:'true'}},"
                + "{id:'2001',type:'contact',content:{displayName:'Ivy Qin',name:{formatted:'Ivy Qin'},"
                + "phoneNumbers:[{type:'mobile',value:'13900000001'},{type:'mobile',value:'13900000003'}]}},"
                + "{id:'2002',type:'contact',status:'deleted',content:{displayName:'Jay Sun'}}]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);

        List<String[]> ivyPhones = query("data", new String[] {"_id", "data1"}, "raw_contact_id=1 AND mimetype=?", PHONE);
        assertEquals(2, ivyPhones.size());
        assertEquals("13900000001", ivyPhones.get(0)[1]);
        assertEquals("2", ivyPhones.get(0)[0]);
        assertEquals("13900000003", ivyPhones.get(1)[1]);
        assertEquals("0", rawContact("_id=1")[3]);
        assertNull(rawContact("sourceid='2002'"));
        assertEquals("New", query("groups", new String[] {"title"}, null).get(0)[0]);
    }

    /**
     * Labels are compared by time. For 95588 the server note 2000 beats the local time_stamp 1000,
     * so Bank with source_id 3001 replaces Old. For 95599 the local 5000 beats the server's 1000,
     * so Mine stays with no source_id.
     */
    @Test
    public void pulledLabelReplacesOlderLocalLabelOfSameNumberButNotNewerOne() throws Exception {
        boot("{providers:{'miui.yellowpage':{antispam_number:[{number:'95588',names:'Old',cid:10001,time_stamp:1000},"
                + "{number:'95599',names:'Mine',cid:10002,time_stamp:5000}]}},"
                + "server:{records:{'contact/full':[{id:'3001',type:'label',content:{displayName:'Bank',"
                + "phoneNumbers:[{type:'mobile',value:'95588'}],note:2000}},{id:'3002',type:'label',"
                + "content:{displayName:'Shop',phoneNumbers:[{type:'mobile',value:'95599'}],note:1000}}]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);
        List<String> labels = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://miui.yellowpage/antispam_number"),
                new String[] {"number", "names", "source_id"}, null, null, "number")) {
            while (c.moveToNext()) {
                labels.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        assertEquals(List.of("95588 Bank 3001", "95599 Mine null"), labels);
    }

    /**
     * The profile goes to the single micard/default record with id default, not to contact/full.
     * Its local row takes sourceid default, the eTag in sync1 and dirty 0. The server card is then
     * rewritten, and a second run pulls the new name into profile/data.
     */
    @Test
    public void dirtyProfileIsUploadedAndLaterServerChangeIsPulled() throws Exception {
        boot("{providers:{'com.android.contacts':{profile_raw_contacts:[{" + ACC + ",dirty:1}],"
                + "profile_data:[" + name(1, "Me Myself") + "]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);
        JSONObject card = host.server.records().get("micard", "default", "default");
        assertEquals("Me Myself", card.getJSONObject("content").getString("displayName"));
        List<String[]> profile = query("profile/raw_contacts", new String[] {"sourceid", "sync1", "dirty"}, null);
        assertEquals("default", profile.get(0)[0]);
        assertEquals(String.valueOf(card.getLong("eTag")), profile.get(0)[1]);
        assertEquals("0", profile.get(0)[2]);

        card.getJSONObject("content").put("displayName", "Me Again").put("name", new JSONObject().put("formatted", "Me Again"));
        // The card is put again with only id, type and content, as a new server change for the
        // second sync to pick up.
        host.server.records().put("micard", "default", new JSONObject().put("id", "default").put("type", "contact")
                .put("content", card.getJSONObject("content")));
        host.sync(ContactsSyncService.class, AUTHORITY);
        assertEquals("Me Again", query("profile/data", new String[] {"data1"},
                "mimetype='vnd.android.cursor.item/name'").get(0)[0]);
    }

    /**
     * The secure setting holds sync version 2 and no local version preference is seeded, so the
     * run merges. Unlike the syncTag resync, the clean 1999 that the server lacks is kept and
     * uploaded, the server-only 2005 comes down, and the preference then records version 2.
     */
    @Test
    public void newSyncVersionMergesEveryContactAndKeepsLocalOnlyOnes() throws Exception {
        boot("{secure:{'com.android.contacts_sync_version':'2'},providers:{'com.android.contacts':{raw_contacts:[{"
                + ACC + ",sourceid:'1999',sync1:'1'}],data:[" + name(1, "Kim Local") + "]}},"
                + "server:{records:{'contact/full':[" + contact("2005", "Lee Server", "13900000005") + "]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);
        String[] kim = rawContact("_id=1");
        assertEquals("Kim Local", server(kim[1]).getJSONObject("content").getString("displayName"));
        assertNotNull(rawContact("sourceid='2005'"));
        assertEquals(2, android.preference.PreferenceManager.getDefaultSharedPreferences(host.app)
                .getInt("pref_local_sync_version", -1));
    }

    /**
     * A server contact with every kind of field is written to the provider and read back into
     * the same JSON.
     */
    @Test
    public void serverContactRoundTripsThroughProviderRows() throws Exception {
        JSONObject content = new JSONObject("{displayName:'Hal Wu',name:{givenName:'Hal',familyName:'Wu',"
                + "formatted:'Hal Wu'},starred:true,phoneNumbers:[{type:'mobile',value:'13900000009',primary:true},"
                + "{type:'Car phone',value:'0755-1234'}],emails:[{type:'work',value:'hal@example.com'}],"
                + "organizations:[{company:'Example Co',title:'Chef'}],urls:[{type:'work',value:'https://example.com'}],"
                + "ims:[{type:'qq',value:'12345'}],events:[{type:'birthday',value:'1990-01-02'}],"
                + "relations:[{type:'brother',value:'Ian Wu'}],sipPhones:[{value:'sip:hal@example.com'}],"
                + "note:'likes tea',nickName:'Hally',gender:'male',bloodType:'AB',constellation:'leo',"
                + "xiaomiId:[{value:'88888'}],addresses:[{type:'work',formatted:'2 Road',streetAddress:'2 Road'}]}");
        boot("{}");
        // insert2 queues operations on the batch and execute applies them; the contact is then
        // read back by its sourceid 3001 and turned into JSON.
        JSONObject roundTrip = host.offMain(() -> {
            RawProfile fromServer = RawProfile.fromJson(new JSONObject(content.toString()).put("id", "3001").put("tag", "4"));
            miui.provider.BatchOperation batch = new miui.provider.BatchOperation(host.app.getContentResolver(), AUTHORITY);
            ContactOperations.insert2(batch, fromServer, host.account, false, false);
            batch.execute();
            return ContactSyncHelper.getRawContactBySourceId(host.app, "3001").toJson();
        });
        // The read-back JSON carries the id, so the expected content gets it too before the
        // comparison.
        content.put("id", "3001");
        // List fields are compared as sorted canonical strings, because the order of their rows
        // need not match the input.
        for (String key : new String[] {"phoneNumbers", "emails", "urls", "ims", "events", "relations"}) {
            assertEquals(key, sorted(content.getJSONArray(key)), sorted(roundTrip.getJSONArray(key)));
        }
        for (String key : new String[] {"displayName", "name", "starred", "organizations", "sipPhones", "note",
                "nickName", "gender", "bloodType", "constellation", "xiaomiId", "addresses", "id"}) {
            assertEquals(key, canonical(content.get(key)), canonical(roundTrip.get(key)));
        }
    }

    /** Profiles read from JSON hold no list for a field they lack; merging still unites the rest. */
    @Test
    public void mergeOfProfilesThatLackSomeListsUnitesTheOthers() throws Exception {
        // source has phones and emails, target has phones and urls, and neither has ims.
        RawProfile source = RawProfile.fromJson(new JSONObject("{displayName:'Ann',phoneNumbers:[{type:'mobile',"
                + "value:'13900000001'}],emails:[{type:'work',value:'ann@example.com'}]}"));
        RawProfile target = RawProfile.fromJson(new JSONObject("{displayName:'Bo',phoneNumbers:[{type:'home',"
                + "value:'0755-1'}],urls:[{type:'work',value:'https://example.com'}]}"));
        // With a null first argument, source's displayName Ann wins and the two phone lists unite
        // to 2 entries. A list only one side has is kept, and a list neither side has stays
        // absent.
        JSONObject merged = RawProfile.merge(null, source, target).toJson();
        assertEquals("Ann", merged.getString("displayName"));
        assertEquals(2, merged.getJSONArray("phoneNumbers").length());
        assertEquals("ann@example.com", merged.getJSONArray("emails").getJSONObject(0).getString("value"));
        assertEquals("https://example.com", merged.getJSONArray("urls").getJSONObject(0).getString("value"));
        assertFalse(merged.has("ims"));
    }

    /**
     * Each element becomes canonical text and the list is sorted, so arrays with the same elements
     * in any order compare equal.
     */
    private static List<String> sorted(JSONArray array) throws Exception {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(canonical(array.get(i)));
        }
        items.sort(null);
        return items;
    }

    // JSON text with the keys of every object sorted.
    private static String canonical(Object json) throws Exception {
        // Keys go through a TreeMap and arrays through sorted; for example {b:1,a:[2,1]} becomes
        // {a=[1, 2], b=1}.
        if (json instanceof JSONObject) {
            java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
            for (java.util.Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                sorted.put(key, canonical(((JSONObject) json).get(key)));
            }
            return sorted.toString();
        }
        // Other values fall back to String.valueOf, so the boolean true and the string "true" give
        // the same text.
        return json instanceof JSONArray ? sorted((JSONArray) json).toString() : String.valueOf(json);
    }
}
