/*
 * Runs a full contacts sync against seeded providers and prints everything it may touch. Packages
 * are installed first, so the package manager already knows them when the sync runs. The contacts,
 * yellow page and sync settings providers are then registered with the input's rows before
 * Host.sync runs. Afterwards the job reads the results back through the content resolver and the
 * providers' dump helpers, then lists the server's records and stored files.
 */
package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.SyncResult;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import app.util.ByteFormatter;

import com.miui.micloudsync.contacts.ContactsSyncService;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

import providerstub.ContactsProvider;
import providerstub.SyncSettingsProvider;
import providerstub.YellowPageProvider;

/**
 * Contacts sync: installs the input's "packages" ({name: versionCode}, e.g. the yellow page app
 * that enables the one-time water reset), seeds the contacts, yellow page and sync settings
 * providers, runs the sync and prints the raw contacts with their data, the display photos, the
 * groups, the profile, the card flags, the labels, the sync state and progress signals, and the
 * server with its files.
 */
public class ContactsJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        // This must come before the sync, so any package lookup the sync makes already sees the
        // installed version codes.
        installPackages(host);
        ContactsProvider contacts = host.provider(ContactsProvider.class, "com.android.contacts");
        YellowPageProvider yellowPage = host.provider(YellowPageProvider.class, "miui.yellowpage");
        // This provider is registered only so its authority answers during the sync. Nothing reads
        // it back here.
        host.provider(SyncSettingsProvider.class, "com.miui.brivator");
        SyncResult result = host.sync(ContactsSyncService.class, "com.android.contacts");
        System.out.println("== SyncResult: " + result);
        System.out.println("== com.android.contacts/raw_contacts with data");
        System.out.println(contacts.dumpContacts(""));
        System.out.println("== display photos");
        System.out.println(displayPhotos(host));
        System.out.println("== com.android.contacts/groups");
        System.out.println(contacts.dumpRows("groups"));
        System.out.println("== com.android.contacts/profile/raw_contacts with data");
        // Passes "profile_" where the earlier dump passed an empty string, giving the profile's
        // raw contacts with their data.
        System.out.println(contacts.dumpContacts("profile_"));
        System.out.println("== card flags (Settings.System miprofile.settings.*)");
        for (String flag : new String[] {"miprofile_set", "miprofile_on", "miprofile_visible"}) {
            System.out.println(flag + "=" + Settings.System.getString(host.app.getContentResolver(),
                    "miprofile.settings." + flag));
        }
        System.out.println("== com.android.contacts/syncstate");
        System.out.println(contacts.dump("syncstate"));
        System.out.println("== com.android.contacts/sync_contacts_state");
        System.out.println(contacts.dumpRows("sync_contacts_state"));
        System.out.println("== miui.yellowpage/antispam_number");
        System.out.println(yellowPage.dump("antispam_number"));
        System.out.println("== server");
        System.out.println(host.server.dump());
        System.out.println("== server files");
        // toString(2) indents the file listing two spaces per level, keeping the output line by
        // line for comparison.
        System.out.println(host.server.files().toJson().toString(2));
    }

    // Each photo row's display photo as the contacts provider serves it: size and SHA-1.
    private static String displayPhotos(Host host) throws Exception {
        StringBuilder out = new StringBuilder();
        // Only photo rows with data14 set are read. data14 is the contacts contract's photo file
        // id column, so rows that hold only a thumbnail are skipped.
        try (Cursor rows = host.app.getContentResolver().query(Uri.parse("content://com.android.contacts/data"),
                new String[] {"raw_contact_id"}, "mimetype = 'vnd.android.cursor.item/photo' AND data14 IS NOT NULL",
                null, null)) {
            while (rows.moveToNext()) {
                // The display photo is opened by raw contact id, so a raw contact with two such
                // photo rows is printed twice.
                Uri uri = Uri.parse("content://com.android.contacts/raw_contacts/" + rows.getLong(0) + "/display_photo");
                try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                    // Printing the length and SHA-1 instead of the bytes keeps the output short
                    // while still showing any change to the stored image.
                    byte[] bytes = in.readAllBytes();
                    out.append(uri).append(": ").append(bytes.length).append(" bytes, sha1 ")
                            .append(ByteFormatter.sha1Hex(bytes)).append('\n');
                }
            }
        }
        return out.toString();
    }

    /**
     * Installs one package per key of "packages", using its value as versionCode; without the key
     * nothing is installed. For example, {"x":5} adds package x at versionCode 5.
     */
    static void installPackages(Host host) throws Exception {
        JSONObject packages = host.input.optJSONObject("packages");
        if (packages == null) {
            return;
        }
        for (Iterator<String> it = packages.keys(); it.hasNext(); ) {
            // Each package also gets an ApplicationInfo carrying the same package name, so callers
            // that read applicationInfo find it filled in.
            PackageInfo info = new PackageInfo();
            info.packageName = it.next();
            // A value that cannot be read as an int throws here, ending the job before any
            // provider is registered.
            info.versionCode = packages.getInt(info.packageName);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            shadowOf(host.app.getPackageManager()).installPackage(info);
        }
    }
}
