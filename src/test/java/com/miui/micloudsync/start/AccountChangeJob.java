package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import providerstub.PhoneListProvider;

/**
 * Account change: seeds the phone list, sends the input's broadcast to the manifest's receivers as
 * the system would, waits for any receiver that went async, and prints the phone list and the
 * stored sync states.
 *
 * <p>Input, besides Host's: "broadcast":{"action", "sender" (the sending package), "extras":
 * {key: int|bool|string|object (a Bundle)}, "accountRemoved": bool (the account app removed the
 * account before sending)}.
 */
public class AccountChangeJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        PhoneListProvider phoneList = host.provider(PhoneListProvider.class, "antispam");
        send(host);
        System.out.println("== antispam/phonelist");
        System.out.println(phoneList.dump("phonelist"));
        System.out.println("== sync states");
        for (String key : new String[] {"last_synced_account", "antispam_sync_token", "antispam_water_mark"}) {
            System.out.println("secure " + key + "=" + Settings.Secure.getString(host.app.getContentResolver(), key));
        }
        Map<String, ?> prefs = new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(host.app).getAll());
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            System.out.println("pref " + entry.getKey() + "=" + entry.getValue());
        }
    }

    /** Sends the input's broadcast and returns once every receiver has finished with it. */
    public static void send(Host host) throws Exception {
        JSONObject broadcast = host.input.optJSONObject("broadcast");
        if (broadcast == null) {
            broadcast = new JSONObject();
        }
        if (broadcast.optBoolean("accountRemoved")) {
            AccountManager.get(host.app).removeAccountExplicitly(host.account);
        }
        Intent intent = new Intent(broadcast.optString("action"));
        intent.putExtras(bundle(broadcast.optJSONObject("extras")));
        if (broadcast.has("sender")) {
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, broadcast.getString("sender"));
        }
        host.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (BroadcastReceiver receiver : shadowOf(host.app).getReceiversForIntent(intent)) {
            if (shadowOf(receiver).wentAsync()) {
                ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
                result.getFuture().get(30, TimeUnit.SECONDS);
            }
        }
    }

    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        if (json == null) {
            return bundle;
        }
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof JSONObject) {
                bundle.putParcelable(key, bundle((JSONObject) value));
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
