/*
 * These tests show how AccountEntity.getInstance settles the notes account table against the host
 * account u1. load seeds the table, registers NotesProvider and calls getInstance, and rows()
 * reads back every row as account_name|data in _id order. A single row for u1 is kept, and its
 * data is read either as a bare sync tag or as JSON with a syncTag key. A row for another account,
 * or more than one row, leaves the table with one fresh u1 row whose data is
 * {"unrecoverableCount":0} and no sync tag.
 */
package notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miui.micloudsync.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.NotesProvider;

@RunWith(RobolectricTestRunner.class)
public class AccountEntityTest {
    private static final Uri ACCOUNT = Uri.parse("content://notes/account");
    private Host host;

    private AccountEntity load(String rows) throws Exception {
        // The rows JSON array is spliced in as the notes provider's account table, and the host
        // account is named u1.
        host = new Host(new JSONObject("{account:{name:'u1'},providers:{notes:{account:" + rows + "}}}"));
        host.provider(NotesProvider.class, "notes");
        // The provider is registered before getInstance so that getInstance sees the seeded rows.
        return AccountEntity.getInstance(host.app, host.account);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** account_name|data of each row */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(ACCOUNT, null, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("account_name")) + "|" + c.getString(c.getColumnIndex("data")));
            }
        }
        return rows;
    }

    /** The account's own single row is kept; its data is a bare tag or JSON. */
    @Test
    public void keepsOwnRowAndReadsItsTag() throws Exception {
        // The bare data '123' is taken as the sync tag itself.
        assertEquals("123", load("[{account_name:'u1',account_type:'com.xiaomi',data:'123'}]").getSyncTag());
        assertEquals(List.of("u1|123"), rows());
        ContentValues data = new ContentValues();
        data.put("data", "{\"syncTag\":\"77\"}");
        // A null selection updates every row, here the single u1 row, so the next getInstance
        // reads the JSON form.
        host.app.getContentResolver().update(ACCOUNT, data, null, null);
        assertEquals("77", AccountEntity.getInstance(host.app, host.account).getSyncTag());
    }

    /** Another account's row, or more than one row, gives way to a fresh row for this account. */
    @Test
    public void replacesOtherRowsWithFreshOne() throws Exception {
        // The u0 row does not match u1, so no tag is returned and the table ends with only a fresh
        // u1 row.
        assertNull(load("[{account_name:'u0',account_type:'com.xiaomi',data:'5'}]").getSyncTag());
        assertEquals(List.of("u1|{\"unrecoverableCount\":0}"), rows());
        ContentValues second = new ContentValues();
        second.put("account_name", "u1");
        // The insert leaves two u1 rows. The next getInstance brings the table back to one fresh
        // row, so the tag is null although both rows name u1.
        host.app.getContentResolver().insert(ACCOUNT, second);
        assertNull(AccountEntity.getInstance(host.app, host.account).getSyncTag());
        assertEquals(List.of("u1|{\"unrecoverableCount\":0}"), rows());
    }
}
