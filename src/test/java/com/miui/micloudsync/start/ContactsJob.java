package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.miui.micloudsync.contacts.ContactsSyncService;

import java.util.Iterator;

import org.json.JSONObject;

import providerstub.ContactsProvider;
import providerstub.SyncSettingsProvider;
import providerstub.YellowPageProvider;

/**
 * Contacts sync: installs the input's "packages" ({name: versionCode}, e.g. the yellow page app
 * that enables the one-time water reset), sets the account's user data the account app keeps
 * ("account": {"userData": {key: value}}, e.g. the bound phone numbers "acc_user_phone_list"),
 * seeds the contacts, yellow page and sync settings providers, runs the sync and prints the raw
 * contacts with their data, the groups, the profile with its display photos, the card flags, the
 * labels, the sync state and the server.
 */
public class ContactsJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        installPackages(host);
        setUserData(host);
        ContactsProvider contacts = host.provider(ContactsProvider.class, "com.android.contacts");
        YellowPageProvider yellowPage = host.provider(YellowPageProvider.class, "miui.yellowpage");
        host.provider(SyncSettingsProvider.class, "com.miui.brivator");
        SyncResult result = host.sync(ContactsSyncService.class, "com.android.contacts");
        System.out.println("== SyncResult: " + result);
        System.out.println("== com.android.contacts/raw_contacts with data");
        System.out.println(contacts.dumpContacts(""));
        System.out.println("== com.android.contacts/groups");
        System.out.println(contacts.dumpRows("groups"));
        System.out.println("== com.android.contacts/profile/raw_contacts with data");
        System.out.println(contacts.dumpContacts("profile_"));
        System.out.println("== com.android.contacts display photos (photo_files)");
        System.out.println(contacts.dumpRows("photo_files"));
        System.out.println("== card flags (Settings.System miprofile.settings.*)");
        for (String flag : new String[] {"miprofile_set", "miprofile_on", "miprofile_visible"}) {
            System.out.println(flag + "=" + Settings.System.getString(host.app.getContentResolver(),
                    "miprofile.settings." + flag));
        }
        System.out.println("== com.android.contacts/syncstate");
        System.out.println(contacts.dump("syncstate"));
        System.out.println("== miui.yellowpage/antispam_number");
        System.out.println(yellowPage.dump("antispam_number"));
        System.out.println("== server");
        System.out.println(host.server.dump());
    }

    static void setUserData(Host host) throws Exception {
        JSONObject account = host.input.optJSONObject("account");
        JSONObject userData = account == null ? null : account.optJSONObject("userData");
        if (userData == null) {
            return;
        }
        for (Iterator<String> it = userData.keys(); it.hasNext(); ) {
            String key = it.next();
            AccountManager.get(host.app).setUserData(host.account, key, userData.getString(key));
        }
    }

    static void installPackages(Host host) throws Exception {
        JSONObject packages = host.input.optJSONObject("packages");
        if (packages == null) {
            return;
        }
        for (Iterator<String> it = packages.keys(); it.hasNext(); ) {
            PackageInfo info = new PackageInfo();
            info.packageName = it.next();
            info.versionCode = packages.getInt(info.packageName);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
    }
}
