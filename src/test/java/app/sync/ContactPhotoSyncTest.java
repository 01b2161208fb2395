/*
 * Robolectric tests of contact photo sync. A local contact with a thumbnail and a display photo
 * goes up, and a server contact whose photos are stored files comes down. The test then checks the
 * file store, the photo data row's sync columns and the display photo stream. A second run caps
 * the server file size to show what an oversized photo does to the run.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import app.util.ByteFormatter;

import com.miui.micloudsync.contacts.ContactsSyncService;
import com.miui.micloudsync.start.Host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactPhotoSyncTest {
    private static final String AUTHORITY = "com.android.contacts";
    private static final byte[] THUMB = "thumbnail of Alice".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PHOTO = "display photo of Alice, larger".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ERIN_THUMB = "thumbnail of Erin".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ERIN_PHOTO = "display photo of Erin".getBytes(StandardCharsets.UTF_8);
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Alice is local with both photos; Erin is on the server with both photo files. */
    private SyncResult sync(String serverExtra) throws Exception {
        // serverExtra is spliced in front of records, so it must be empty or end with a comma.
        // Alice is raw contact 1 with dirty 1; Erin, pulled from record 2001, becomes raw contact
        // 2.
        host = new Host(new JSONObject("{sysprops:{'ro.miui.ui.version.code':'14'},network:'wifi',"
                + "providers:{'com.android.contacts':{raw_contacts:[{account_name:'10001',account_type:'com.xiaomi',"
                + "dirty:1}],data:[{raw_contact_id:1,mimetype:'vnd.android.cursor.item/name',data1:'Alice'},"
                + "{raw_contact_id:1,mimetype:'vnd.android.cursor.item/photo',data15:'" + b64(THUMB)
                + "',display_photo:'" + b64(PHOTO) + "'}]}},"
                + "server:{" + serverExtra + "records:{'contact/full':[{id:'2001',type:'contact',content:{"
                + "displayName:'Erin',photos:[{type:'thumbnail',value:'e1'},{type:'photo',value:'e2'}]}}]},"
                + "files:[{fileId:'e1',type:'ico',data:'" + b64(ERIN_THUMB) + "'},"
                + "{fileId:'e2',type:'ico',data:'" + b64(ERIN_PHOTO) + "'}]}}"));
        host.provider(ContactsProvider.class, AUTHORITY);
        return host.sync(ContactsSyncService.class, AUTHORITY);
    }

    /** data15, data_sync1..4 of the raw contact's photo row. */
    private Object[] photoRow(String rawContactSelection) {
        // data_sync1 to data_sync4 hold the thumbnail file id, the thumbnail SHA-1, the photo file
        // id and the photo SHA-1, as the first test's asserts show.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/data"),
                new String[] {"data15", "data_sync1", "data_sync2", "data_sync3", "data_sync4"},
                "mimetype='vnd.android.cursor.item/photo' AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                        + rawContactSelection + ")", null, null)) {
            c.moveToFirst();
            return new Object[] {c.getBlob(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }

    private byte[] displayPhoto(long rawContactId) throws Exception {
        // Reads the full-size photo through the raw contact's display_photo stream, not through
        // the data row.
        try (InputStream in = host.app.getContentResolver().openInputStream(
                Uri.parse("content://" + AUTHORITY + "/raw_contacts/" + rawContactId + "/display_photo"))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void photosGoUpWithTheContactAndServerPhotosComeDown() throws Exception {
        SyncResult result = sync("");
        assertFalse(result.toString(), result.hasError());

        Object[] alice = photoRow("_id=1");
        assertArrayEquals(THUMB, host.server.files().get((String) alice[1]));
        assertEquals(ByteFormatter.sha1Hex(THUMB), alice[2]);
        assertArrayEquals(PHOTO, host.server.files().get((String) alice[3]));
        assertEquals(ByteFormatter.sha1Hex(PHOTO), alice[4]);
        // The uploaded record lists the photo before the thumbnail, and each value is a file id
        // taken from the data row.
        assertEquals("[{\"type\":\"photo\",\"value\":\"" + alice[3] + "\"},{\"type\":\"thumbnail\",\"value\":\""
                + alice[1] + "\"}]", host.server.records().get("contact", "full", query("raw_contacts", "sourceid", "_id"))
                .getJSONObject("content").getJSONArray("photos").toString());

        Object[] erin = photoRow("sourceid='2001'");
        // Erin's thumbnail is stored inline in data15, while her display photo is reached only
        // through the stream.
        assertArrayEquals(ERIN_THUMB, (byte[]) erin[0]);
        assertEquals(ByteFormatter.sha1Hex(ERIN_PHOTO), erin[4]);
        assertArrayEquals(ERIN_PHOTO, displayPhoto(2));
    }

    @Test
    public void photoOverTheServerLimitEndsTheRunAsFileTooLarge() throws Exception {
        // A limit of PHOTO.length - 1, which is 29 bytes, fits Alice's 18-byte thumbnail but not
        // her 30-byte display photo.
        SyncResult result = sync("fileLimit:" + (PHOTO.length - 1) + ",");

        // The oversized photo counts as one IO exception, and the newest sync state row records
        // FileTooLargeException. The file store still holds only Erin's two files and Alice gets
        // no sourceid, yet Erin's display photo still came down.
        assertEquals(1, result.stats.numIoExceptions);
        assertEquals("FileTooLargeException", query("sync_contacts_state", "info", "_id DESC"));
        assertEquals(2, host.server.files().toJson().length());
        assertNull(query("raw_contacts", "sourceid", "_id"));
        assertArrayEquals(ERIN_PHOTO, displayPhoto(2));
    }

    /** The column of the first row in the order given. */
    private String query(String table, String column, String order) {
        // With the order "_id DESC" this reads the newest sync state row.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table),
                new String[] {column}, null, null, order)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
