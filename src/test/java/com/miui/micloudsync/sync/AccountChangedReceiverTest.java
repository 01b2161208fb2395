/*
 * Each test builds a host from one shared seed, adds its own system properties and broadcast,
 * registers the phone-list provider and delivers the broadcast through AccountChangeJob.send. The
 * seed holds two phone-list rows (row 1 synced, row 2 dirty), secure settings for the last synced
 * account and the water mark, and three card sync-state preferences. Assertions then read the
 * phone-list numbers in _id order, the secure settings or the default preferences. The cases vary
 * one thing at a time: the sender, the vendor OS property, the wipe flags and whether the account
 * was removed.
 */
package com.miui.micloudsync.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.miui.micloudsync.start.AccountChangeJob;
import com.miui.micloudsync.start.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.PhoneListProvider;

@RunWith(RobolectricTestRunner.class)
public class AccountChangedReceiverTest {
    /**
     * ROWS ends in a comma so send can append sysprops straight after it. Row '1' has sync_dirty 0
     * and a record_id while row '2' is dirty with none, which is what lets the tests tell a
     * synced-only wipe from a full one.
     */
    private static final String ROWS = "providers:{antispam:{phonelist:[{number:'1',sync_dirty:0,record_id:'r1'},"
            + "{number:'2',sync_dirty:1}]}},secure:{last_synced_account:'10001',antispam_water_mark:'9'},"
            + "prefs:{'com.miui.micloudsync_preferences':{pdc_syncToken_cloudcard_mycard:'t1',"
            + "pdc_watermark_cloudcard_mycard:11,pdc_syncToken_cloudcard_relation:'t3'}},";
    /**
     * WIPE leaves extra_bundle and extras open, so a test can append more bundle keys such as
     * ",extra_wipe_synced_data:false" before closing them with "}}" and the sender.
     */
    private static final String WIPE = "{action:'android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED',"
            + "extras:{extra_update_type:1,extra_bundle:{extra_wipe_data:true";
    private Host host;

    /**
     * For example, sysprops "'ro.miui.ui.version.code':'14'" gives
     * "{providers:…,sysprops:{'ro.miui.ui.version.code':'14'},broadcast:{…}}". The provider is
     * registered before the broadcast is sent, so the receiver acts on the seeded rows.
     */
    private void send(String sysprops, String broadcast) throws Exception {
        host = new Host(new JSONObject("{" + ROWS + "sysprops:{" + sysprops + "},broadcast:" + broadcast + "}"));
        host.provider(PhoneListProvider.class, "antispam");
        AccountChangeJob.send(host);
    }

    @After
    public void tearDown() {
        // host stays null if send threw before assigning it.
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The numbers are joined with no separator, so "12" means both rows remain, "2" means only the
     * dirty row and "" means none.
     */
    private String numbers() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://antispam/phonelist"),
                null, null, null, "_id")) {
            while (c.moveToNext()) {
                out.append(c.getString(c.getColumnIndex("number")));
            }
        }
        return out.toString();
    }

    @Test
    public void accountAppWipeDeletesSyncedRowsAndResetsBlockListState() throws Exception {
        // On a vendor OS with the account app as sender, only the synced row '1' goes;
        // last_synced_account becomes empty and the water mark becomes "0".
        send("'ro.miui.ui.version.code':'14'", WIPE + "}},sender:'com.xiaomi.account'}");
        assertEquals("2", numbers());
        assertEquals("", android.provider.Settings.Secure.getString(host.app.getContentResolver(),
                "last_synced_account"));
        assertEquals("0", android.provider.Settings.Secure.getString(host.app.getContentResolver(),
                "antispam_water_mark"));
    }

    @Test
    public void wipeWithoutSyncedFlagFromBackupAppDeletesAll() throws Exception {
        // The other version property counts as a vendor OS too. With the backup app as sender and
        // extra_wipe_synced_data false, the dirty row is deleted as well.
        send("'ro.mi.os.version.code':'1'", WIPE + ",extra_wipe_synced_data:false}},sender:'com.miui.backup'}");
        assertEquals("", numbers());
    }

    @Test
    public void otherSenderChangesNothing() throws Exception {
        send("'ro.miui.ui.version.code':'14'", WIPE + "}},sender:'com.example.other'}");
        assertEquals("12", numbers());
    }

    @Test
    public void offVendorOsAccountAppChangesNothing() throws Exception {
        // Empty sysprops means neither vendor version property is set.
        send("", WIPE + "}},sender:'com.xiaomi.account'}");
        assertEquals("12", numbers());
    }

    @Test
    public void lastAccountRemovedClearsCardSyncStates() throws Exception {
        // accountRemoved true empties the default preferences, which held the three pdc_ keys, and
        // leaves the phone list alone.
        send("'ro.miui.ui.version.code':'14'", "{action:'android.accounts.LOGIN_ACCOUNTS_POST_CHANGED',"
                + "sender:'com.xiaomi.account',accountRemoved:true}");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getAll().isEmpty());
        assertEquals("12", numbers());
    }

    @Test
    public void accountStillPresentKeepsCardSyncStates() throws Exception {
        send("'ro.miui.ui.version.code':'14'", "{action:'android.accounts.LOGIN_ACCOUNTS_POST_CHANGED',"
                + "sender:'com.xiaomi.account'}");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getAll().isEmpty());
    }
}
