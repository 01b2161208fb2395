package com.miui.micloudsync.start;

import android.content.SyncResult;

import com.miui.micloudsync.antispam.AntiSpamSyncService;

import providerstub.PhoneListProvider;

/**
 * Block list sync: seeds the phone list, runs the sync and prints the phone list and the server.
 */
public class AntispamJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        PhoneListProvider phoneList = host.provider(PhoneListProvider.class, "antispam");
        SyncResult result = host.sync(AntiSpamSyncService.class, "antispam");
        System.out.println("== SyncResult: " + result);
        System.out.println("== antispam/phonelist");
        System.out.println(phoneList.dump("phonelist"));
        System.out.println("== server");
        System.out.println(host.server.dump());
    }
}
