package com.miui.micloudsync.start;

import android.content.SyncResult;

import com.miui.micloudsync.calllog.CallLogSyncService;

import providerstub.CallLogProvider;
import providerstub.ContactsProvider;

/**
 * Call log sync: seeds the calls table, the SIMs and the server's entries, runs the sync and
 * prints the calls rows and the server's entries per bind id.
 */
public class CalllogJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        CallLogProvider calls = host.provider(CallLogProvider.class, "call_log");
        ContactsProvider contacts = host.provider(ContactsProvider.class, "com.android.contacts");
        SyncResult result = host.sync(CallLogSyncService.class, "call_log");
        System.out.println("== SyncResult: " + result);
        System.out.println("== call_log/calls");
        System.out.println(calls.dump("calls"));
        System.out.println("== com.android.contacts/account_sync_state");
        System.out.println(contacts.dump("account_sync_state"));
        System.out.println("== server");
        System.out.println(host.server.dump());
    }
}
