package com.miui.micloudsync.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import clipboard.sync.ClipboardSyncManager;

import com.miui.micloudsync.clipboard.ClipboardService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Clipboard download: starts ClipboardService with DOWNLOAD_CLIPBOARD as Android would (the
 * server's records come from the input), lets it stop itself, and prints the foreground
 * notification, the primary clip and the saved sync token. "runs": N starts it N times.
 */
public class ClipboardJob implements Job {
    @Override
    public void run(Host host) throws Exception {
        for (int i = 1; i <= host.input.optInt("runs", 1); i++) {
            Notification notification = start(host);
            System.out.println("== run " + i);
            System.out.println("foreground: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("primary clip: " + primaryClip(host));
            System.out.println("sync token: " + PreferenceManager.getDefaultSharedPreferences(host.app)
                    .getString("pdc_syncToken_clipboard_clipboard", null));
        }
        System.out.println("== server");
        System.out.println(host.server.dump());
    }

    /**
     * Starts the service, waits until it has handled the intent and stopped itself, then destroys
     * it as Android does; returns the notification it ran in the foreground with.
     */
    public static Notification start(Host host) throws Exception {
        // The manager keeps the first context it is given; a new process would start without one.
        java.lang.reflect.Field instance = ClipboardSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Intent intent = new Intent("DOWNLOAD_CLIPBOARD").setClass(host.app, ClipboardService.class);
        ServiceController<ClipboardService> controller = Robolectric.buildService(ClipboardService.class, intent);
        ClipboardService service = controller.create().startCommand(0, 1).get();
        long deadline = System.currentTimeMillis() + 120_000;
        while (!shadowOf(service).isStoppedBySelf()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("download did not finish");
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClipboardService.STOP_DELAY_MILLIS));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        controller.destroy();
        return notification;
    }

    /** The text of the device's primary clip, or null. */
    public static String primaryClip(Host host) {
        ClipData clip = host.app.getSystemService(ClipboardManager.class).getPrimaryClip();
        return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
    }
}
