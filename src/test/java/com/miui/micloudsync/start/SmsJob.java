package com.miui.micloudsync.start;

import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.miui.micloudsync.mms.MmsSmsSyncService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import providerstub.TelephonyProvider;

/**
 * SMS sync: installs the input's "packages" (the messaging app com.android.mms lets MMS sync),
 * seeds the telephony providers (messages, MMS and their parts, threads, SIM cards, private
 * addresses), runs the message sync and prints the local rows with the MMS part files and the
 * RCS files, the server's entries and its files.
 */
public class SmsJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        TelephonyProvider telephony = providers(host);
        SyncResult result = host.sync(MmsSmsSyncService.class, "sms");
        System.out.println("== SyncResult: " + result);
        for (String table : new String[] {"sim_cards", "sms", "pdu", "part", "rms", "threads",
                "canonical_addresses", "private_addresses"}) {
            System.out.println("== " + table);
            System.out.println(telephony.dump(table));
        }
        System.out.println("== part files (base64)");
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor c = resolver.query(Uri.parse("content://mms/part"), new String[] {"_id"},
                "_data IS NOT NULL", null, "_id")) {
            while (c.moveToNext()) {
                try (InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + c.getLong(0)))) {
                    System.out.println("part " + c.getLong(0) + ": " + Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP));
                }
            }
        }
        System.out.println("== rms files (base64)");
        try (Cursor c = resolver.query(Uri.parse("content://rms"), new String[] {"_id", "file_path", "thumb_path"},
                null, null, "_id")) {
            while (c.moveToNext()) {
                for (int i = 1; i <= 2; i++) {
                    File file = c.isNull(i) ? null : new File(c.getString(i));
                    System.out.println("rms " + c.getLong(0) + " " + c.getColumnName(i) + ": " + (file == null
                            || !file.exists() ? "none" : Base64.encodeToString(Files.readAllBytes(file.toPath()),
                            Base64.NO_WRAP)));
                }
            }
        }
        System.out.println("== markers: thread " + Settings.System.getString(host.app.getContentResolver(),
                "mms_thread_marker") + ", private address " + Settings.System.getString(
                host.app.getContentResolver(), "mms_private_address_marker"));
        System.out.println("== server");
        System.out.println(host.server.dump());
        System.out.println("== server files");
        System.out.println(host.server.files().toJson().toString(2));
    }

    /**
     * Installs the input's packages and registers the telephony stand-in for its authorities,
     * threads and addresses before the messages that refer to them; all share one database.
     */
    public static TelephonyProvider providers(Host host) throws Exception {
        ContactsJob.installPackages(host);
        TelephonyProvider telephony = host.provider(TelephonyProvider.class, "mms-sms");
        for (String authority : new String[] {"sms", "mms", "rms", "b2c-address"}) {
            host.provider(TelephonyProvider.class, authority);
        }
        return telephony;
    }
}
