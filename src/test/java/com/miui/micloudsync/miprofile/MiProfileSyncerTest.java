/*
 * Tests the own-card part of the contacts sync against a fake server and stub providers. Each test
 * boots a host whose input JSON gains the vendor sysprop and the photo setting, runs
 * ContactsSyncService once or twice, then reads profile rows, system settings and the server's
 * records and files. It covers uploading a locally edited profile with both photos, and
 * downloading the card on a card push. It also covers reapplying a card whose photo could not be
 * fetched.
 */
package com.miui.micloudsync.miprofile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import app.util.ByteFormatter;

import com.miui.micloudsync.contacts.ContactsSyncService;
import com.miui.micloudsync.start.Host;

import java.util.Base64;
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
public class MiProfileSyncerTest {
    private static final String AUTHORITY = "com.android.contacts";
    /**
     * Account columns spliced into raw contact rows of the provider JSON.
     */
    private static final String ACC = "account_name:'10001',account_type:'com.xiaomi'";
    private static final byte[] PHOTO = bytes(1, 1600);
    private static final byte[] THUMB = bytes(2, 1200);
    private Host host;

    /** The vendor OS, the bound number 13800000000 and contact photos allowed on any network. */
    private void boot(String input) throws Exception {
        // sysprops is always replaced; a caller's providers object is kept, or a new one is made,
        // and the sync settings entry is then added to it.
        JSONObject json = new JSONObject(input).put("sysprops", new JSONObject("{'ro.miui.ui.version.code':'14'}"));
        json.put("providers", json.optJSONObject("providers") == null ? new JSONObject() : json.getJSONObject("providers"));
        json.getJSONObject("providers").put("com.miui.brivator", new JSONObject("{sync_settings:[{authority:'"
                + AUTHORITY + "',name:'contact_photo_wifi_only',value:0}]}"));
        host = new Host(json);
        AccountManager.get(host.app).setUserData(host.account, "acc_user_phone_list", "[\"13800000000\"]");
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

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * With assets null, the card has no photos; otherwise photos p1 and t1 go into contentJson,
     * and the given assetList sits beside contentJson in the record.
     */
    private static String card(long eTag, String name, String assets) {
        return "{id:'default',type:'card',eTag:" + eTag + ",contentJson:{displayName:'" + name + "',name:{formatted:'"
                + name + "'},phoneNumbers:[{type:'mobile',value:'13800000000'}]"
                + (assets == null ? "}}" : ",photos:[{type:'photo',value:'p1'},{type:'thumbnail',value:'t1'}]},"
                + "assetList:" + assets + "}");
    }

    private Cursor query(String path, String selection) {
        // A null projection returns every column, so callers can look up any column by name.
        return host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null,
                selection, null, "_id");
    }

    private String value(String path, String selection, String column) {
        try (Cursor c = query(path, selection)) {
            // Reads only the first matching row, and gives null when none matches.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private byte[] blob(String path, String selection, String column) {
        try (Cursor c = query(path, selection)) {
            return c.moveToFirst() ? c.getBlob(c.getColumnIndexOrThrow(column)) : null;
        }
    }

    private int system(String name) {
        // Reads settings under the miprofile.settings. prefix; -1 means the setting was never
        // written.
        return Settings.System.getInt(host.app.getContentResolver(), "miprofile.settings." + name, -1);
    }

    /** The server's file with this id: {assetId, size, sha1}. */
    private JSONObject serverAsset(String assetId) throws Exception {
        // dump() gives the server's whole state as JSON; its assets array lists the stored files.
        JSONArray assets = new JSONObject(host.server.dump()).getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            if (assets.getJSONObject(i).getString("assetId").equals(assetId)) {
                return assets.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * A contacts sync reads the card settings with the server's unchanged card, then sends the
     * locally edited profile up as the "default" card with its display photo and thumbnail as
     * record files, and writes the new tag and file ids back.
     */
    @Test
    public void contactsSyncUploadsEditedProfileWithBothPhotosAndReadsCardSettings() throws Exception {
        // The profile's sync1 of 5 equals the server card's eTag of 5 and dirty is 1, so only the
        // local side changed. The photo row points at photo file 1 through data14 and holds the
        // thumbnail in data15.
        boot("{providers:{'" + AUTHORITY + "':{photo_files:[{_id:1,data:'" + base64(PHOTO) + "'}],"
                + "profile_raw_contacts:[{" + ACC + ",sourceid:'default',sync1:'5',dirty:1}],"
                + "profile_data:[{raw_contact_id:1,mimetype:'vnd.android.cursor.item/name',data1:'Me Myself'},"
                + "{raw_contact_id:1,mimetype:'vnd.android.cursor.item/phone_v2',data1:'13800000000',data2:2},"
                + "{raw_contact_id:1,mimetype:'vnd.android.cursor.item/photo',data14:1,data15:'" + base64(THUMB) + "'}]}},"
                + "server:{records:{'cloudcard/mycard':[" + card(5, "Me", null) + "],"
                + "'card/setting':[{id:'CloudCard',type:'setting',contentJson:{value:true}},"
                + "{id:'ContactSnippetVisible',type:'setting',contentJson:{value:false}}]}}}");
        SyncResult result = host.sync(ContactsSyncService.class, AUTHORITY);
        // The SyncResult text serves as the failure message, so its counters show when the
        // assertion fails.
        assertFalse(result.toString(), result.hasError());

        // CloudCard true gives miprofile_on 1, and ContactSnippetVisible false gives
        // miprofile_visible 0.
        assertEquals(1, system("miprofile_on"));
        assertEquals(0, system("miprofile_visible"));
        JSONObject card = host.server.records().get("cloudcard", "mycard", "default");
        assertEquals("card", card.getString("type"));
        assertEquals("Me Myself", card.getJSONObject("contentJson").getString("displayName"));
        JSONArray assets = card.getJSONArray("assetList");
        assertEquals(2, assets.length());
        // After upload, the display photo's file id is in data_sync3 and the thumbnail's in
        // data_sync1; assetList holds them in that order.
        String photoId = value("profile/data", "mimetype='vnd.android.cursor.item/photo'", "data_sync3");
        String thumbId = value("profile/data", "mimetype='vnd.android.cursor.item/photo'", "data_sync1");
        assertEquals(photoId, assets.getJSONObject(0).getString("assetId"));
        assertEquals(thumbId, assets.getJSONObject(1).getString("assetId"));
        // Files are matched by SHA-1, so the server must hold the exact bytes sent.
        assertEquals(ByteFormatter.sha1Hex(PHOTO), serverAsset(photoId).getString("sha1"));
        assertEquals(ByteFormatter.sha1Hex(THUMB), serverAsset(thumbId).getString("sha1"));
        // The new eTag is written back to sync1 and dirty is cleared, so the next sync sees
        // nothing to upload.
        assertEquals(String.valueOf(card.getLong("eTag")), value("profile/raw_contacts", null, "sync1"));
        assertEquals("0", value("profile/raw_contacts", null, "dirty"));
    }

    /**
     * The card push pulls the server's card with its photos into a new profile raw contact and
     * leaves the rest of the contacts sync, here a dirty contact, alone.
     */
    @Test
    public void cardPushDownloadsCardWithPhotosAndNothingElse() throws Exception {
        // The pushName extra selects the card push, and the dirty local contact must not be
        // uploaded, which the empty contact/full list below confirms.
        boot("{extras:{pushName:'brivator.kit.cloudcard.mycard.sync'},providers:{'" + AUTHORITY + "':{"
                + "raw_contacts:[{" + ACC + ",dirty:1}],data:[{raw_contact_id:1,mimetype:'vnd.android.cursor.item/name',"
                + "data1:'Alice Wang'}]}},server:{records:{'cloudcard/mycard':[" + card(7, "Me Elsewhere",
                "[{assetId:'p1',data:'" + base64(PHOTO) + "'},{assetId:'t1',data:'" + base64(THUMB) + "'}]") + "]}}}");
        host.sync(ContactsSyncService.class, AUTHORITY);

        assertEquals("default", value("profile/raw_contacts", null, "sourceid"));
        // sync1 takes the server's eTag of 7.
        assertEquals("7", value("profile/raw_contacts", null, "sync1"));
        assertEquals("0", value("profile/raw_contacts", null, "dirty"));
        assertEquals("Me Elsewhere", value("profile/data", "mimetype='vnd.android.cursor.item/name'", "data1"));
        String photoRow = "mimetype='vnd.android.cursor.item/photo'";
        assertArrayEquals(THUMB, blob("profile/data", photoRow, "data15"));
        // data14 holds the photo file id; the full photo is read from photo_files/<id>.
        assertArrayEquals(PHOTO, blob("photo_files/" + value("profile/data", photoRow, "data14"), null, "data"));
        // The eTag is still 7, so the push changed nothing on the server.
        assertEquals(7, host.server.records().get("cloudcard", "mycard", "default").getLong("eTag"));
        assertTrue(host.server.records().list("contact", "full").isEmpty());
    }

    /**
     * A card whose photo could not be fetched is applied again on the next sync, although its tag
     * has not changed, so the photo comes down once the server can serve it.
     */
    @Test
    public void cardWithMissingPhotoIsAppliedAgainUnderTheSameTag() throws Exception {
        // p1 carries only a size and no data, so the server cannot serve it; t1 carries its bytes.
        String push = "{extras:{pushName:'brivator.kit.cloudcard.mycard.sync'},server:{records:{'cloudcard/mycard':["
                + card(7, "Me", "[{assetId:'p1',size:" + PHOTO.length + "},{assetId:'t1',data:'" + base64(THUMB) + "'}]")
                + "]}}}";
        boot(push);
        host.sync(ContactsSyncService.class, AUTHORITY);
        String photoRow = "mimetype='vnd.android.cursor.item/photo'";
        assertArrayEquals(THUMB, blob("profile/data", photoRow, "data15"));
        // data14 is null because no photo file could be stored.
        assertNull(value("profile/data", photoRow, "data14"));

        // The eTag stays 7; now p1 has data and t1 only a size, so the second sync must reapply
        // despite the unchanged tag.
        host.server.records().put("cloudcard", "mycard", new JSONObject(card(7, "Me",
                "[{assetId:'p1',data:'" + base64(PHOTO) + "'},{assetId:'t1',size:" + THUMB.length + "}]")));
        host.sync(ContactsSyncService.class, AUTHORITY);
        // The photo file now exists with the full photo bytes.
        assertArrayEquals(PHOTO, blob("photo_files/" + value("profile/data", photoRow, "data14"), null, "data"));
    }
}
