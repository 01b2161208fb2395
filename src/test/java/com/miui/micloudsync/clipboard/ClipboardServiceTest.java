/*
 * Tests the clipboard sync job against a fake server. Downloaded records set the primary clip, and
 * the sync token is kept in default preferences. A rerun with no new records leaves a clip the
 * user set in the meantime alone. Deleted records are skipped, except the one whose id is
 * "default".
 */
package com.miui.micloudsync.clipboard;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.preference.PreferenceManager;

import com.miui.micloudsync.start.ClipboardJob;
import com.miui.micloudsync.start.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardServiceTest {
    /**
     * Each test builds its own host, and tearDown stops it; the null check covers a test that
     * failed before creating one.
     */
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Uses single-quoted, lenient JSON, so text values must not contain a single quote.
     */
    private static String record(String id, String status, String text) {
        return "{id:'" + id + "',type:'clipboard',status:'" + status + "',contentJson:{text:'" + text + "'}}";
    }

    private String token() {
        // Reads the token straight from default preferences, so the test checks what was persisted
        // rather than any state held in memory.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString("pdc_syncToken_clipboard_clipboard", null);
    }

    @Test
    public void downloadPutsLastRecordOnClipboardAndRerunWithoutNewRecordsKeepsIt() throws Exception {
        host = new Host(new JSONObject("{server:{records:{'clipboard/clipboard':["
                + record("c1", "normal", "first") + "," + record("c2", "normal", "last") + "]}}}"));
        ClipboardJob.start(host);
        assertEquals("last", ClipboardJob.primaryClip(host));
        // With two records downloaded, the stored token reads "2"; the second run must leave it
        // exactly as it is.
        String token = token();
        assertEquals("2", token);

        // A clip set locally between runs must survive a sync that brings no new server records.
        host.app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("mine", "mine"));
        ClipboardJob.start(host);
        assertEquals("mine", ClipboardJob.primaryClip(host));
        assertEquals(token, token());
    }

    @Test
    public void deletedRecordIsSkippedUnlessItIsTheDefaultRecord() throws Exception {
        host = new Host(new JSONObject("{server:{records:{'clipboard/clipboard':["
                + record("c1", "normal", "kept") + "," + record("c2", "deleted", "removed") + "]}}}"));
        ClipboardJob.start(host);
        assertEquals("kept", ClipboardJob.primaryClip(host));

        // Adds a deleted record with id "default"; unlike the deleted c2 above, it is applied and
        // replaces the clip.
        host.server.records().put("clipboard", "clipboard", new JSONObject(record("default", "deleted", "default text")));
        ClipboardJob.start(host);
        assertEquals("default text", ClipboardJob.primaryClip(host));
    }
}
