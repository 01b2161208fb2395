package com.miui.micloudsync;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host: Robolectric boots the app from its manifest, then the job named by
 * -Dstart.job runs as Android would start it. Run through ./start, not the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String job = System.getProperty("start.job", "app");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        if (!"app".equals(job)) {
            throw new IllegalArgumentException("unknown job: " + job);
        }
    }
}
