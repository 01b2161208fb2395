package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SyncResult;

import app.appkey.KeyEntry;

import com.miui.micloudsync.wifi.WifiSyncService;

import org.json.JSONArray;
import org.json.JSONObject;

import providerstub.WifiProvider;

import R.E2eeManager;

/**
 * Wifi sync: seeds the saved networks (providers.wifi.wifi, .sync_state) and the server's networks
 * (server.wifi), runs the sync and prints the networks, the sync state, the notices sent and the
 * server.
 */
public class WifiJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        WifiProvider wifi = host.provider(WifiProvider.class, "wifi");
        seedServer(host);
        SyncResult result = host.sync(WifiSyncService.class, "wifi");
        System.out.println("== SyncResult: " + result);
        System.out.println("== wifi/wifi");
        System.out.println(wifi.dump("wifi"));
        System.out.println("== wifi/sync_state");
        System.out.println(wifi.dump("sync_state"));
        System.out.println("== broadcasts");
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            System.out.println(intent.getAction());
        }
        System.out.println("== server");
        System.out.println(host.server.dump());
    }

    /**
     * Stores the input's server networks as the account's other phone uploaded them: with E2EE on,
     * psk and password encrypted under the account's app key, with encryptInfo.
     */
    public static void seedServer(Host host) throws Exception {
        JSONObject server = host.input.optJSONObject("server");
        JSONArray networks = server == null ? null : server.optJSONArray("wifi");
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            if (host.input.optBoolean("e2ee") && (network.has("psk") || network.has("password"))) {
                host.offMain(() -> {
                    E2eeManager e2ee = E2eeManager.getInstance();
                    KeyEntry key = e2ee.getKeyEntry();
                    for (String field : new String[] {"psk", "password"}) {
                        if (network.has(field)) {
                            network.put(field, e2ee.encryptData(network.getString(field), key));
                        }
                    }
                    return network.put("encryptInfo", key.toJson());
                });
            }
            host.server.records().put("wifi", "user", network);
        }
    }
}
