/*
 * Drives calendar sync against a calendar provider stub and an in-memory server seeded from JSON,
 * both through the full sync service and through the syncer's download and event upload steps
 * called directly. boot builds the Host, registers the provider under com.android.calendar and
 * initializes CalendarSyncer and CalendarEventOps with one RequestFactory bound to the
 * calendar/default bucket; this must precede any direct call to those classes. calendar and event
 * build server record JSON, rows and row read provider tables back, and record fetches a server
 * record by id. Direct calls go through host.offMain.
 */
package calendar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.miui.micloudsync.calendar.CalendarSyncService;
import com.miui.micloudsync.start.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import providerstub.CalendarProvider;
import sync.RequestFactory;
import sync.adapter.SyncServerAdapter;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private static final String AUTHORITY = "com.android.calendar";
    /**
     * A synced calendar of account 10001 with server id c1 and cal_sync2 1; seeds refer to
     * calendars by insertion position through calendar_id, starting at 1.
     */
    private static final String C1 = "{account_name:'10001',account_type:'com.xiaomi',calendar_displayName:'Family',"
            + "ownerAccount:'10001',_sync_id:'c1',cal_sync2:'1'}";
    private Host host;

    private Host boot(String input) throws Exception {
        host = new Host(new JSONObject(input));
        host.provider(CalendarProvider.class, AUTHORITY);
        // One factory serves both initializers, so calendars and events share the calendar/default
        // store that record reads.
        RequestFactory factory = new RequestFactory(new SyncServerAdapter("calendar", "default"));
        CalendarSyncer.initialize(factory, host.account);
        CalendarEventOps.initializeEvents(factory, host.account);
        return host;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * uniqueKey joins name and account, so Family gives Family,10001.
     */
    private static String calendar(String id, long eTag, String name) {
        return "{id:'" + id + "',type:'calendar',eTag:" + eTag + ",uniqueKey:'" + name + ",10001',contentJson:"
                + "{accountName:'10001',accountType:'com.xiaomi',name:'" + name + "',calendarDisplayName:'" + name
                + "',ownerAccount:'10001'}}";
    }

    /**
     * parentId ties the event to its calendar's server id; start and end are fixed at 1000 and
     * 2000.
     */
    private static String event(String id, long eTag, String parentId, String title) {
        return "{id:'" + id + "',type:'event',eTag:" + eTag + ",parentId:'" + parentId + "',contentJson:"
                + "{organizer:'10001',title:'" + title + "',dtStart:1000,dtEnd:2000}}";
    }

    private List<ContentValues> rows(String table) {
        List<ContentValues> rows = new ArrayList<>();
        // Ordering by _id makes index 0 the first inserted row, which get(0) lookups and the
        // dedupe checks rely on.
        try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table),
                null, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The row whose column holds the value, or null. */
    private ContentValues row(String table, String column, String value) {
        for (ContentValues row : rows(table)) {
            // Calling equals on value tolerates null column values; with several matches the
            // lowest _id wins.
            if (value.equals(row.getAsString(column))) {
                return row;
            }
        }
        return null;
    }

    private JSONObject record(String id) {
        return host.server.records().get("calendar", "default", id);
    }

    @Test
    public void syncPushesCalendarWithEventsAndPullsServerRecords() throws Exception {
        // The local calendar is dirty and unsynced and holds new events A and B; Old lives in C1
        // (calendar 2) as e1 and is deleted locally; the server lists e2 under c2 before c2
        // itself.
        boot("{providers:{'com.android.calendar':{calendars:[{account_name:'local',account_type:'LOCAL',"
                + "calendar_displayName:'calendar_displayname_local',dirty:1}," + C1 + "],"
                + "events:[{calendar_id:1,title:'A',dtstart:1,dtend:2,dirty:1},{calendar_id:1,title:'B',dtstart:3,dtend:4,dirty:1},"
                + "{calendar_id:2,title:'Old',organizer:'10001',_sync_id:'e1',sync_data2:'2',deleted:1,dirty:1}]}},"
                + "server:{records:{'calendar/default':[" + calendar("c1", 1, "Family") + "," + event("e1", 2, "c1", "Old")
                + "," + event("e2", 3, "c2", "Far") + "," + calendar("c2", 4, "Work") + "]}}}");
        SyncResult result = host.sync(CalendarSyncService.class, AUTHORITY);
        // result.toString() serves as the failure message.
        assertFalse(result.toString(), result.hasError());

        // The local calendar is expected to be pushed, given a server id and moved to account
        // 10001.
        ContentValues local = rows("calendars").get(0);
        String calendarId = local.getAsString("_sync_id");
        assertEquals("calendar", record(calendarId).getString("type"));
        assertEquals("10001", local.getAsString("account_name"));
        for (String title : new String[] {"A", "B"}) {
            ContentValues event = row("events", "title", title);
            JSONObject uploaded = record(event.getAsString("_sync_id"));
            assertEquals("event", uploaded.getString("type"));
            // Each pushed event names the new calendar's server id as parentId, and its eTag is
            // kept in sync_data2.
            assertEquals(calendarId, uploaded.getString("parentId"));
            assertEquals(title, uploaded.getJSONObject("contentJson").getString("title"));
            assertEquals(uploaded.getString("eTag"), event.getAsString("sync_data2"));
            assertEquals("0", event.getAsString("dirty"));
        }
        assertEquals("deleted", record("e1").getString("status"));
        assertNull(row("events", "title", "Old"));
        // Although e2 came before c2 in the server list, it ends up in the calendar row for c2.
        assertEquals(row("calendars", "_sync_id", "c2").getAsString("_id"),
                row("events", "_sync_id", "e2").getAsString("calendar_id"));
    }

    @Test
    public void pushEqualToStoredWatermarkDoesNothing() throws Exception {
        // pushData 7 equals the waterMark 7 in the stored syncstate, so the run is expected to
        // neither push nor pull.
        boot("{extras:{pushData:'7'},providers:{'com.android.calendar':{calendars:[{account_name:'local',"
                + "account_type:'LOCAL',calendar_displayName:'calendar_displayname_local',dirty:1}],"
                + "events:[{calendar_id:1,title:'A',dtstart:1,dtend:2,dirty:1}],syncstate:[{account_name:'10001',"
                + "account_type:'com.xiaomi',data:'{\"syncStateVersion\":\"4.1\",\"syncType\":\"NORMAL\",\"waterMark\":7,"
                + "\"syncToken\":\"3\"}'}]}}}");
        host.sync(CalendarSyncService.class, AUTHORITY);
        assertTrue(host.server.records().list("calendar", "default").isEmpty());
        // The dirty calendar keeps a null _sync_id, showing it was not pushed.
        assertNull(rows("calendars").get(0).getAsString("_sync_id"));
    }

    @Test
    public void uploadCreatesUpdatesDeletesAndFlagsUnretriableEvents() throws Exception {
        // New has neither id nor dirty flag; Edited is dirty against e1; Gone is synced and
        // deleted; Draft was deleted before any upload; Lost points at e9, which the server does
        // not hold.
        boot("{providers:{'com.android.calendar':{calendars:[" + C1 + "],events:["
                + "{calendar_id:1,title:'New',dtstart:1,dtend:2},"
                + "{calendar_id:1,title:'Edited',_sync_id:'e1',sync_data2:'2',dirty:1},"
                + "{calendar_id:1,title:'Gone',_sync_id:'e2',sync_data2:'3',deleted:1,dirty:1},"
                + "{calendar_id:1,title:'Draft',deleted:1,dirty:1},"
                + "{calendar_id:1,title:'Lost',_sync_id:'e9',sync_data2:'9',dirty:1}]}},"
                + "server:{records:{'calendar/default':[" + calendar("c1", 1, "Family") + "," + event("e1", 2, "c1", "Before")
                + "," + event("e2", 3, "c1", "Gone") + "]}}}");
        // Only the event upload step runs here, off the main thread.
        host.offMain(() -> CalendarEventOps.uploadEvents(host.app.getContentResolver(), host.app));

        // New is created even without dirty set, under parent c1 with organizer 10001.
        JSONObject created = record(row("events", "title", "New").getAsString("_sync_id"));
        assertEquals("c1", created.getString("parentId"));
        assertEquals("10001", created.getJSONObject("contentJson").getString("organizer"));
        assertEquals("Edited", record("e1").getJSONObject("contentJson").getString("title"));
        // Edited's new server eTag is written back into sync_data2.
        assertEquals(record("e1").getString("eTag"), row("events", "_sync_id", "e1").getAsString("sync_data2"));
        assertEquals("deleted", record("e2").getString("status"));
        assertNull(row("events", "title", "Gone"));
        // Draft had no server id, so it is only removed locally.
        assertNull(row("events", "title", "Draft"));
        ContentValues lost = row("events", "title", "Lost");
        // Lost stays dirty with sync_data5 set to 1.
        assertEquals("1", lost.getAsString("sync_data5"));
        assertEquals("1", lost.getAsString("dirty"));
        // Four records: c1, e1, e2 now deleted, and the created one; Draft and Lost add none.
        assertEquals(4, host.server.records().list("calendar", "default").size());
    }

    @Test
    public void downloadPlacesEventsUnderFetchedCalendarsAndSweepsOrphans() throws Exception {
        // Local c1 and c3 each have one event; the server moves e1 to eTag 5, sends e2 under c2
        // before c2 itself and marks c3 deleted.
        boot("{providers:{'com.android.calendar':{calendars:[" + C1 + ",{account_name:'10001',account_type:'com.xiaomi',"
                + "_sync_id:'c3',cal_sync2:'3'}],events:[{calendar_id:1,title:'Old title',organizer:'10001',"
                + "_sync_id:'e1',sync_data2:'2'},{calendar_id:2,title:'Orphan',organizer:'10001',_sync_id:'e5',sync_data2:'4'}]}},"
                + "server:{records:{'calendar/default':[" + calendar("c1", 1, "Family") + "," + event("e1", 5, "c1", "New title")
                + "," + event("e2", 6, "c2", "Early") + "," + calendar("c2", 7, "Work")
                + ",{id:'c3',type:'calendar',eTag:8,status:'deleted'}]}}}");
        // Only the download step runs here.
        host.offMain(() -> CalendarSyncer.downloadRecords2(host.app));

        ContentValues updated = row("events", "_sync_id", "e1");
        assertEquals("New title", updated.getAsString("title"));
        assertEquals("5", updated.getAsString("sync_data2"));
        ContentValues work = row("calendars", "_sync_id", "c2");
        assertEquals("Work", work.getAsString("calendar_displayName"));
        assertEquals(work.getAsString("_id"), row("events", "_sync_id", "e2").getAsString("calendar_id"));
        // c3 is dropped because the server deleted it, and its event e5 goes with it, leaving c1
        // and c2.
        assertEquals(2, rows("calendars").size());
        assertNull(row("calendars", "_sync_id", "c3"));
        assertNull(row("events", "_sync_id", "e5"));
    }

    @Test
    public void resyncMarksSeenEventsAndDeletesTheRest() throws Exception {
        // The stored state carries syncToken 999 while the server holds only c1 and e1, so e8
        // exists only locally.
        boot("{providers:{'com.android.calendar':{calendars:[" + C1 + "],events:["
                + "{calendar_id:1,title:'Kept',organizer:'10001',_sync_id:'e1',sync_data2:'2'},"
                + "{calendar_id:1,title:'Stale',organizer:'10001',_sync_id:'e8',sync_data2:'8'}],"
                + "syncstate:[{account_name:'10001',account_type:'com.xiaomi',data:'{\"syncStateVersion\":\"4.1\","
                + "\"syncType\":\"NORMAL\",\"waterMark\":1,\"syncToken\":\"999\"}'}]}},"
                + "server:{records:{'calendar/default':[" + calendar("c1", 1, "Family") + "," + event("e1", 2, "c1", "Kept")
                + "]}}}");
        host.offMain(() -> CalendarSyncer.downloadRecords2(host.app));

        List<ContentValues> events = rows("events");
        assertEquals(1, events.size());
        assertEquals("e1", events.get(0).getAsString("_sync_id"));
        // sync_data4 is expected to be null on the kept event once the resync ends.
        assertNull(events.get(0).getAsString("sync_data4"));
        assertNotNull(row("calendars", "_sync_id", "c1"));
        // After the resync the stored sync type is back to NORMAL.
        assertEquals(SyncMode.NORMAL, CalendarSyncer.getSyncType2(host.app.getContentResolver()));
    }

    @Test
    public void syncRemovesDuplicateEventsLocallyAndOnServer() throws Exception {
        // The two A rows match in title and times, one synced as e1 and one dirty and unsynced;
        // both B rows are synced, as e2 and e3.
        boot("{providers:{'com.android.calendar':{calendars:[" + C1 + "],events:["
                + "{calendar_id:1,title:'A',dtstart:1,dtend:2,_sync_id:'e1',sync_data2:'2'},"
                + "{calendar_id:1,title:'A',dtstart:1,dtend:2,dirty:1},"
                + "{calendar_id:1,title:'B',dtstart:3,dtend:4,_sync_id:'e2',sync_data2:'3'},"
                + "{calendar_id:1,title:'B',dtstart:3,dtend:4,_sync_id:'e3',sync_data2:'4'}]}},"
                + "server:{records:{'calendar/default':[" + calendar("c1", 1, "Family") + "," + event("e1", 2, "c1", "A")
                + "," + event("e2", 3, "c1", "B") + "," + event("e3", 4, "c1", "B") + "]}}}");
        // Checked before the sync to show the seed does need deduplication.
        assertTrue(CalendarEventOps.isDeduplicationNeeded(host.app.getContentResolver()));
        host.sync(CalendarSyncService.class, AUTHORITY);

        List<ContentValues> events = rows("events");
        assertEquals(2, events.size());
        // The first inserted copy of each pair survives: e1 for A and e2 for B.
        assertEquals("e1", events.get(0).getAsString("_sync_id"));
        assertEquals("e2", events.get(1).getAsString("_sync_id"));
        assertEquals("deleted", record("e3").getString("status"));
        // Still four records: c1, e1, e2 and e3 now deleted, so the unsynced A copy was never
        // uploaded.
        assertEquals(4, host.server.records().list("calendar", "default").size());
        assertFalse(CalendarEventOps.isDeduplicationNeeded(host.app.getContentResolver()));
    }

    @Test
    public void calendarOwnedByAnotherAccountIsUploadedAgainUnderThisOne() throws Exception {
        // The calendar and its event are owned by 20002, not by the syncing account 10001.
        boot("{providers:{'com.android.calendar':{calendars:[{account_name:'20002',account_type:'com.xiaomi',"
                + "calendar_displayName:'calendar_displayname_xiaomi',ownerAccount:'20002',_sync_id:'old',cal_sync2:'5'}],"
                + "events:[{calendar_id:1,title:'A',dtstart:1,dtend:2,organizer:'20002',_sync_id:'old-e',sync_data2:'6'}]}}}");
        host.sync(CalendarSyncService.class, AUTHORITY);

        ContentValues local = rows("calendars").get(0);
        assertEquals("10001", local.getAsString("ownerAccount"));
        // Both get fresh server ids instead of old and old-e, and the event's record points at the
        // new calendar id.
        assertNotEquals("old", local.getAsString("_sync_id"));
        String eventId = rows("events").get(0).getAsString("_sync_id");
        assertNotEquals("old-e", eventId);
        assertEquals(local.getAsString("_sync_id"), record(eventId).getString("parentId"));
    }
}
