/*
 * Shows a single notification built from intent extras and manages repeating alarms that broadcast
 * those extras to WarplyInAppNotificationReceiver. The uid serves as both the PendingIntent
 * request code and the notification id. createInAppNotificationAlarm, cancelInAppNotificationAlarm
 * and checkIfAlarmIsActive therefore all address the same alarm by uid, and a later notification
 * with the same uid replaces the earlier one.
 */
package ly.warp.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import ly.warp.sdk.receivers.WarplyInAppNotificationReceiver;
import ly.warp.sdk.utils.WarplyProperty;

public class WarpInAppNotificationService extends WarpBaseIntentService {
  public static final String KEY_UID = "uid";
  public static final String KEY_TITLE = "title";
  public static final String KEY_SUBTITLE = "subtitle";
  public static final String KEY_BUTTON = "button";
  public static final String KEY_HEADS_UP = "heads_up";
  /**
   * Paired with the uid in notify, so these notifications do not clash with others that use the
   * same id under another tag.
   */
  private final String TAG_NOTIFICATION = "notification";

  public WarpInAppNotificationService() {
    super("WarpInAppNotificationService");
  }

  /**
   * Push messages are not handled here; this service reacts only to intents.
   */
  @Override
  public void onPushReceived(Context context, int campaignId, Bundle extras) {
    //Do nothing
  }

  @Override
  public void onHandleIntent(Intent intent) {
    // A missing uid falls back to 0, so all such intents share one notification slot and one
    // pending intent.
    int uid = intent.getIntExtra(KEY_UID, 0);
    String notificationTitle = intent.getStringExtra(KEY_TITLE);
    String notificationSubtitle = intent.getStringExtra(KEY_SUBTITLE);
    boolean isHeadsUp = intent.getBooleanExtra(KEY_HEADS_UP, false);

    // From Android 8 a notification is posted only on a channel; heads-up needs a high importance
    String channelId = isHeadsUp ? "inapp_heads_up" : "inapp";
    NotificationManager notificationManager = (NotificationManager)
        getSystemService(Context.NOTIFICATION_SERVICE);
    // Creating a channel that already exists does not fail, so this runs for every intent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(
          new NotificationChannel(channelId, channelId, isHeadsUp
              ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
    }
    NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId);
    PackageManager pm = getPackageManager();
    notification.setContentTitle(notificationTitle);
    notification.setContentText(notificationSubtitle);
    notification.setSmallIcon(WarplyProperty.getPushIconResId(this));
    notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    notification.setAutoCancel(true);
    notification.setDefaults(NotificationCompat.DEFAULT_ALL);

    if (isHeadsUp) {
      notification.setPriority(NotificationCompat.PRIORITY_HIGH);
    } else {
      notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    // getLaunchIntentForPackage returns null when the app has no launcher activity, so such an
    // activity is required here.
    Intent notifyIntent = pm.getLaunchIntentForPackage(this.getPackageName())
        .putExtra(KEY_UID, uid)
        .putExtra(KEY_TITLE, notificationTitle)
        .putExtra(KEY_SUBTITLE, notificationSubtitle);

    // the launch intent targets an activity
    PendingIntent pendingIntent;
    // From Android 12 a mutability flag is mandatory. FLAG_UPDATE_CURRENT keeps one pending intent
    // per uid and refreshes its extras.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getActivity(this,
          uid,
          notifyIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    } else {
      pendingIntent = PendingIntent.getActivity(this,
          uid,
          notifyIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    notification.setContentIntent(pendingIntent);

    Notification pushNotification = notification.build();
    // Assigning replaces every flag the builder set with auto-cancel alone.
    pushNotification.flags = Notification.FLAG_AUTO_CANCEL;
    notificationManager.notify(TAG_NOTIFICATION, uid, pushNotification);
  }

  public static void createInAppNotificationAlarm(Context context,
                                                  @NonNull int uid,
                                                  long interval,
                                                  String title,
                                                  String subtitle,
                                                  boolean isHeadsUp) {
    // Only the uid, title, subtitle and heads-up flag travel to the receiver.
    Intent notifyIntent = new Intent(context, WarplyInAppNotificationReceiver.class)
        .putExtra(KEY_UID, uid)
        .putExtra(KEY_TITLE, title)
        .putExtra(KEY_SUBTITLE, subtitle)
        .putExtra(KEY_HEADS_UP, isHeadsUp);

    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getBroadcast(
          context,
          uid,
          notifyIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(
          context,
          uid,
          notifyIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP with the current time makes the first broadcast due at once, then every interval
    // milliseconds. Scheduling again with the same uid replaces the earlier alarm.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis(),
        interval,
        pendingIntent);
  }

  public static void cancelInAppNotificationAlarm(Context context, @NonNull int uid) {
    // PendingIntent matching ignores extras, so an intent carrying only the uid, for the same
    // receiver, matches the one created with the title and subtitle.
    Intent notifyIntent = new Intent(context, WarplyInAppNotificationReceiver.class)
        .putExtra(KEY_UID, uid);

    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      pendingIntent = PendingIntent.getBroadcast(
          context,
          uid,
          notifyIntent,
          PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    } else {
      pendingIntent = PendingIntent.getBroadcast(
          context,
          uid,
          notifyIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);
    }
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
    // Cancelling the PendingIntent itself as well makes checkIfAlarmIsActive return false
    // afterwards.
    pendingIntent.cancel();
  }

  public static boolean checkIfAlarmIsActive(Context context, int uid) {
    Intent notifyIntent = new Intent(context, WarplyInAppNotificationReceiver.class)
        .putExtra(KEY_UID, uid);

    // FLAG_NO_CREATE returns null instead of creating one, so this tests for an existing
    // PendingIntent with the same uid; from Android 12 the mutability flag is required too.
    return PendingIntent.getBroadcast(
        context,
        uid,
        notifyIntent,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE
            : PendingIntent.FLAG_NO_CREATE) != null;
  }
}
