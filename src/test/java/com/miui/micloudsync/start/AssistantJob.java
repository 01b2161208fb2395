/*
 * Drives one assistant sync from end to end. Both providers are registered before the sync, so the
 * input's rows are already loaded when the adapter runs. Afterwards the job prints the synced
 * tables and the server's state in a fixed order, so two runs can be compared.
 */
package com.miui.micloudsync.start;

import android.content.SyncResult;

import com.miui.micloudsync.assistant.AssistantSyncService;

import providerstub.AssistantProvider;
import providerstub.FavoriteProvider;

/**
 * Assistant cards and favorites sync: seeds the cards and favorites, runs the sync and prints
 * both providers and the server.
 */
public class AssistantJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        AssistantProvider assistant = host.provider(AssistantProvider.class, "personal_assistant");
        FavoriteProvider favorite = host.provider(FavoriteProvider.class, "favorite");
        // The favorite provider is registered beforehand, so its authority already answers with
        // seeded rows when this sync starts. The call blocks until the adapter reports onFinished.
        SyncResult result = host.sync(AssistantSyncService.class, "personal_assistant");
        System.out.println("== SyncResult: " + result);
        System.out.println("== personal_assistant/cloudservice");
        System.out.println(assistant.dump("cloudservice"));
        for (String table : new String[] {"record", "shopping", "sync_token"}) {
            System.out.println("== favorite/" + table);
            System.out.println(favorite.dump(table));
        }
        System.out.println("== server");
        System.out.println(host.server.dump());
    }
}
