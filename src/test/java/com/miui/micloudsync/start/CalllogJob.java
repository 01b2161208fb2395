package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncResult;

import com.miui.micloudsync.calllog.CallLogSyncService;

import keystub.KeyChainService;

import providerstub.CallLogProvider;
import providerstub.ContactsProvider;

/**
 * Call log sync: seeds the calls table, the SIMs and the server's entries, runs the sync and
 * prints the calls rows and the server's entries per bind id.
 */
public class CalllogJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        keyChain(host);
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

    /**
     * The vendor OS always has the key-chain service, whether E2EE is on or not; the call log
     * asks it for a key before every push batch.
     */
    public static void keyChain(Host host) {
        Intent bind = new Intent("com.cloud.action.BRIVATOR_KEYCHAIN").setPackage("com.miui.cloudservice");
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.miui.cloudservice", "KeyChainService"), new KeyChainService());
    }
}
