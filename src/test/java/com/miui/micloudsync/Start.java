package com.miui.micloudsync;

import android.app.Application;

import com.miui.micloudsync.start.Host;
import com.miui.micloudsync.start.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's host: Robolectric boots the app from its manifest, then the job named by
 * -Dstart.job (class start.NameJob, e.g. "account-change" is AccountChangeJob) runs on the input
 * file -Dstart.input as Android would start it. Run through ./start, not the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String job = System.getProperty("start.job", "app");
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        if ("app".equals(job)) {
            return;
        }
        StringBuilder name = new StringBuilder(Host.class.getPackage().getName()).append('.');
        for (String part : job.split("-")) {
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        Job instance = (Job) Class.forName(name.append("Job").toString()).getDeclaredConstructor().newInstance();
        Host host = new Host(Host.readInput(System.getProperty("start.input")));
        try {
            instance.run(host);
        } finally {
            host.stop();
        }
    }
}
