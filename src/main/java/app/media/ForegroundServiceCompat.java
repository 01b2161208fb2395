/*
 * Starts foreground services through reflection. It creates the notification channel and a builder
 * on that channel, calls Service.startForeground with or without a service type, and on Android O
 * and later starts a service with startForegroundService. The startForeground helpers only log
 * their reflective failures, so the caller gets no signal that the service did not become
 * foreground.
 */
package app.media;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import androidx.core.app.NotificationCompat;

import miui.cloud.app.NotificationChannelAdapter;

import logging.Logger;

public abstract class ForegroundServiceCompat {

  /**
   * Uses the same channel id that createNotificationChannel registers, so the channel should be
   * created first.
   */
  public static NotificationCompat.Builder createNotificationBuilder(Context context) {
    return new NotificationCompat.Builder(context, "brivator_notification_channel_id");
  }

  public static void createNotificationChannel(Context context) {
    String channelId = "brivator_notification_channel_id";
    String channelName = "brivator_notification_channel_name";
    // 3 is the platform's default notification importance level.
    int importance = 3;

    NotificationChannelAdapter
        .createNotificationChannel(context, channelId, channelName, null, importance);
  }

  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * An exception thrown by startForeground itself arrives wrapped in InvocationTargetException. It
   * is logged and swallowed like the lookup failures, so it never reaches the caller.
   */
  public static void startForegroundCompat(Service service, int notificationId,
      Notification notification) {
    try {
      Method startForegroundMethod = Service.class.getMethod("startForeground",
          int.class, Notification.class);
      startForegroundMethod.invoke(service, notificationId, notification);
      return;
    } catch (NoSuchMethodException e) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, method missing %s", e);
    } catch (IllegalAccessException e) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, access error %s", e);
    } catch (InvocationTargetException ee) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, invoke error %s", ee);
    }
  }

  /**
   * Where the three-argument overload does not exist, getMethod throws NoSuchMethodException; this
   * is logged and the service is not made foreground.
   */
  public static void startForegroundCompatWithType(Service service, int notificationId,
      Notification notification, int foregroundServiceType) {
    try {
      Method startForegroundMethod = Service.class.getMethod("startForeground",
          new Class[] { Integer.TYPE, Notification.class, Integer.TYPE });
      startForegroundMethod
          .invoke(service, new Object[] { Integer.valueOf(notificationId), notification,
              Integer.valueOf(foregroundServiceType) });
      return;
    } catch (NoSuchMethodException e) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, method missing %s", e);
    } catch (IllegalAccessException e) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, access error %s", e);
    } catch (InvocationTargetException ee) {
      Logger.logFormat("ForegroundServiceCompat",
          "sendForegroundServiceNotification, invoke error %s", ee);
    }
  }

  /**
   * On Android O and later, a service started this way must call startForeground soon after it
   * starts. If the platform rejects the start, its exception is passed on to the caller; other
   * reflective failures are only logged and the service is not started. Older
   * versions use plain startService.
   */
  public static void startForegroundServiceCompat(Context context, Intent service) {
    // The else below belongs to this if, and the whole try statement is its body.
    if (isOreoOrLater())
      try {
        // The lookup uses the runtime class of context, so the public method it inherits is found.
        Method startForegroundServiceMethod = context.getClass()
            .getMethod("startForegroundService", Intent.class);
        startForegroundServiceMethod.invoke(context, service);
      } catch (NoSuchMethodException e) {
        Logger.logFormat("ForegroundServiceCompat",
            "startForegroundService, method missing %s", e);
      } catch (IllegalAccessException e) {
        Logger.logFormat("ForegroundServiceCompat",
            "startForegroundService, access error %s", e);
      } catch (InvocationTargetException ee) {
        Logger.logFormat("ForegroundServiceCompat",
            "startForegroundService, invoke error %s", ee);
        Throwable cause = ee.getCause();
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        // Checked exceptions and errors from the platform call are wrapped, so the method needs no
        // throws clause.
        throw new RuntimeException(cause);
      }
    else
      context.startService(service);
  }
}
