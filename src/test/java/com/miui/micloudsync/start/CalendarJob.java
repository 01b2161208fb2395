/*
 * Registers the calendar provider with the input's rows, runs one calendar sync through Host.sync,
 * and prints three calendar tables and then the server, always in the same order.
 */
package com.miui.micloudsync.start;

import android.content.SyncResult;

import com.miui.micloudsync.calendar.CalendarSyncService;

import providerstub.CalendarProvider;

/**
 * Calendar sync: seeds calendars, events and sync state, runs the sync and prints the calendars,
 * the events and the server.
 */
public class CalendarJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        CalendarProvider calendar = host.provider(CalendarProvider.class, "com.android.calendar");
        // The provider was registered above, so the seeded calendars, events and sync state exist
        // before the adapter starts. The call returns once the adapter reports back.
        SyncResult result = host.sync(CalendarSyncService.class, "com.android.calendar");
        System.out.println("== SyncResult: " + result);
        System.out.println("== com.android.calendar/calendars");
        System.out.println(calendar.dump("calendars"));
        System.out.println("== com.android.calendar/events");
        System.out.println(calendar.dump("events"));
        System.out.println("== com.android.calendar/syncstate");
        System.out.println(calendar.dump("syncstate"));
        System.out.println("== server");
        System.out.println(host.server.dump());
    }
}
