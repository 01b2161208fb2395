/*
 * Robolectric boots the app declared in the manifest and checks that its application class is
 * installed. It also checks that logging reaches a file under the files directory and that a
 * notification channel exists. A second test checks that one activity opens without finishing.
 */
package com.miui.micloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;


import java.io.File;

import logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestWithLogSinkAndChannel() {
        // Robolectric creates the application from the manifest before each test, so its onCreate
        // has already run by this line.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BrivaTorSyncApp);
        // the sink set in onCreate writes through the file logger
        Logger.info("AppStartTest", "hello");
        // The single log call above must have created this file by the time the assertion runs.
        File log = new File(app.getFilesDir(), "dump/log/log.txt");
        assertTrue(log.isFile());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("brivator_notification_channel_id"));
        // 3 is NotificationManager.IMPORTANCE_DEFAULT.
        assertEquals(3, nm.getNotificationChannel("brivator_notification_channel_id").getImportance());
    }

    @Test
    public void monkeyActivityOpens() {
        // setup() drives the activity through create, start, resume and visible, so a finish() in
        // any of those steps would show in isFinishing.
        MonkeyActivity activity = Robolectric.buildActivity(MonkeyActivity.class).setup().get();
        assertTrue(!activity.isFinishing());
    }
}
