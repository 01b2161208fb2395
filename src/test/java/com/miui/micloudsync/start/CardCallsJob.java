/*
 * Replays a scripted sequence of card calls against MiProfileHttp and MiProfileWorker, with full
 * contacts syncs interleaved, then reports what they left behind. bundle() turns each step's JSON
 * into arguments. call() dispatches them on a worker thread through Host.offMain, while a "sync"
 * step goes through Host.sync instead. The contacts, yellow page and sync settings providers are
 * registered first, so both paths see the same seeded tables. Afterwards the contacts provider is
 * read back, along with the app's broadcasts and the Settings.System flags.
 */
package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.miui.micloudsync.contacts.ContactsSyncService;
import com.miui.micloudsync.miprofile.MiProfileHttp;
import com.miui.micloudsync.miprofile.MiProfileWorker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import providerstub.ContactsProvider;
import providerstub.SyncSettingsProvider;
import providerstub.YellowPageProvider;

/**
 * Card calls: runs the input's "calls" in order as the contacts app makes them, each a method name
 * and its arguments in a Bundle ({"call": "requestMiProfile", "phoneNumber": "..."}); the call
 * "sync" runs a contacts sync, which brings the card messages and relations down. Prints each
 * call's result, then the card cache, the card contacts, the broadcasts to the contacts app, the
 * card flags and the server.
 */
public class CardCallsJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        ContactsProvider contacts = host.provider(ContactsProvider.class, "com.android.contacts");
        // These two providers are only registered and seeded. The job never reads them back.
        host.provider(YellowPageProvider.class, "miui.yellowpage");
        host.provider(SyncSettingsProvider.class, "com.miui.brivator");
        JSONArray calls = host.input.optJSONArray("calls");
        // A missing "calls" array yields zero steps, so the job still prints the final state of
        // the seeded providers.
        for (int i = 0; calls != null && i < calls.length(); i++) {
            JSONObject step = calls.getJSONObject(i);
            String name = step.getString("call");
            Bundle bundle = bundle(step);
            // Card calls go through offMain, so they run on their own thread while the main looper
            // keeps being idled. A "sync" step yields a SyncResult instead, and void calls yield
            // null.
            Object result = "sync".equals(name) ? host.sync(ContactsSyncService.class, "com.android.contacts")
                    : host.offMain(() -> call(host.app, name, bundle));
            // The printed Bundle holds the step's arguments without the "call" key, as built by
            // bundle().
            System.out.println("== " + name + " " + bundle + ": " + result);
        }
        System.out.println("== card cache: miprofile");
        System.out.println(contacts.dumpRows("miprofile"));
        System.out.println("== card cache: miprofile_number");
        System.out.println(contacts.dumpRows("miprofile_number"));
        System.out.println("== com.android.contacts/raw_contacts with data");
        System.out.println(contacts.dumpContacts(""));
        System.out.println("== com.android.contacts/contacts");
        System.out.println(contacts.dumpRows("contacts"));
        System.out.println("== broadcasts to com.android.contacts");
        // getBroadcastIntents lists every broadcast the app sent during the job. Only those whose
        // package was set to the contacts app are printed, so broadcasts sent without a package
        // are skipped.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.android.contacts".equals(intent.getPackage())) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }
        System.out.println("== card flags (Settings.System miprofile.settings.*)");
        // The flags are read as strings, so a flag that was never written prints null.
        for (String flag : new String[] {"miprofile_set", "miprofile_on", "miprofile_visible"}) {
            System.out.println(flag + "=" + Settings.System.getString(host.app.getContentResolver(),
                    "miprofile.settings." + flag));
        }
        System.out.println("== server");
        System.out.println(host.server.dump());
    }

    /** The step's arguments: text as strings, booleans as booleans, lists as string lists. */
    static Bundle bundle(JSONObject step) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = step.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = step.get(key);
            // The method name is not an argument, so it is left out. For example,
            // {"call":"requestMiProfile","phoneNumber":"123"} yields a Bundle holding only
            // phoneNumber.
            if (key.equals("call")) {
                continue;
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).getString(i));
                }
                bundle.putStringArrayList(key, list);
            } else {
                // Numbers and nested objects fall through to their text, so a numeric argument
                // arrives as a String. A boolean such as switchMiProfileSettings' "value" must be
                // a JSON boolean; given as the text "true", getBoolean reads false.
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    /** One public card call, its arguments read from the Bundle as the contacts app passes them. */
    public static Object call(Context context, String name, Bundle b) {
        // Each case reads the Bundle keys the method needs. A key missing from the step reads as
        // null, or false for getBoolean, instead of failing here.
        switch (name) {
            case "checkMiProfile":
                return MiProfileHttp.checkMiProfile(context, b.getStringArrayList("phoneNumbers"));
            case "requestMiProfile":
                return MiProfileHttp.requestMiProfile(context, b.getString("phoneNumber"));
            case "requestMiProfiles":
                return MiProfileHttp.requestMiProfiles(context, b.getStringArrayList("phoneNumbers"));
            case "acceptMiProfile":
                return MiProfileHttp.acceptMiProfile(context, b.getString("id"), b.getString("type"));
            case "sendMiProfile":
                // sendMiProfile receives the whole Bundle, so every step key except "call" reaches
                // it.
                return MiProfileHttp.sendMiProfile(context, b);
            case "readMiProfileMessage":
                // Void methods return null, so the step still prints a result.
                MiProfileHttp.readMiProfileMessage(context, b.getStringArrayList("ids"));
                return null;
            case "updateMiProfileNickName":
                MiProfileHttp.updateMiProfileNickName(context, b);
                return null;
            case "initRecommend":
                return MiProfileHttp.initRecommend(context);
            case "isRecommendInited":
                return MiProfileHttp.isRecommendInited();
            case "deleteMiProfile":
                return MiProfileHttp.deleteMiProfile(context, b.getString("id"));
            case "statusMiProfileSettings":
                return MiProfileHttp.statusMiProfileSettings(context, b.getString("type"));
            case "switchMiProfileSettings":
                return MiProfileHttp.switchMiProfileSettings(context, b.getString("type"), b.getBoolean("value"));
            case "ensureMiProfileContacts":
                MiProfileWorker.ensureMiProfileContacts(context);
                return null;
            default:
                // An unknown name throws here. Under offMain, task.get rethrows it wrapped in
                // ExecutionException, which ends the job before the remaining steps run.
                throw new IllegalArgumentException("no card call " + name);
        }
    }
}
