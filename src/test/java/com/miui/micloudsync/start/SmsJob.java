package com.miui.micloudsync.start;

import android.content.SyncResult;
import android.provider.Settings;

import com.miui.micloudsync.mms.MmsSmsSyncService;

import providerstub.TelephonyProvider;

/**
 * SMS sync: seeds the telephony providers (messages, threads, SIM cards, private addresses), runs
 * the message sync and prints the local rows and the server's entries.
 */
public class SmsJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        TelephonyProvider telephony = providers(host);
        SyncResult result = host.sync(MmsSmsSyncService.class, "sms");
        System.out.println("== SyncResult: " + result);
        for (String table : new String[] {"sim_cards", "sms", "threads", "canonical_addresses",
                "private_addresses"}) {
            System.out.println("== " + table);
            System.out.println(telephony.dump(table));
        }
        System.out.println("== markers: thread " + Settings.System.getString(host.app.getContentResolver(),
                "mms_thread_marker") + ", private address " + Settings.System.getString(
                host.app.getContentResolver(), "mms_private_address_marker"));
        System.out.println("== server");
        System.out.println(host.server.dump());
    }

    /**
     * Registers the telephony stand-in for its authorities, threads and addresses before the
     * messages that refer to them; all share one database.
     */
    public static TelephonyProvider providers(Host host) throws Exception {
        TelephonyProvider telephony = host.provider(TelephonyProvider.class, "mms-sms");
        host.provider(TelephonyProvider.class, "sms");
        host.provider(TelephonyProvider.class, "mms");
        return telephony;
    }
}
