package ly.warp.sdk.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Handles an incoming push of a campaign: subclasses decide in onPushReceived what to do with
 * it, and showDefaultNotification shows it as a notification that opens the campaign.
 */
public abstract class WarpBaseIntentService extends IntentService {
  private static final String KEY_SESSION_UUID = "session_uuid";
  private static final String KEY_TITLE = "title";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_CAMPAIGN_ID = "campaign_id";

  private static final String CHANNEL_ID = "default_push";
  private static final String CHANNEL_NAME = "Notifications";

  /**
   * Creates the service with the worker thread name "WarpBaseIntentService".
   */
  public WarpBaseIntentService() {
    this("WarpBaseIntentService");
  }

  /**
   * @param name the name of the service's worker thread
   */
  public WarpBaseIntentService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A redelivered or empty intent carries no push.
    if (intent == null || intent.getExtras() == null) {
      return;
    }
    Bundle extras = intent.getExtras();
    // The campaign id may arrive as a number or as a string. Anything unreadable becomes 0.
    onPushReceived(this, parseCampaignId(extras.get(KEY_CAMPAIGN_ID)), extras);
  }

  /**
   * Called on the service's worker thread for each incoming push.
   *
   * @param context    the service
   * @param campaignId the push's campaign id, 0 when it has none
   * @param extras     the push: session_uuid, title, message, campaign_id
   */
  public abstract void onPushReceived(Context context, int campaignId, Bundle extras);

  /**
   * Shows the push as a notification whose tap opens its campaign in WarpViewActivity.
   *
   * @param context the context to notify from
   * @param extras  the push: session_uuid, title, message
   */
  public void showDefaultNotification(Context context, Bundle extras) {
    NotificationManager notificationManager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26. Creating one whose id already exists leaves it unchanged,
    // so this can run for every notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationManager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
    }

    String sessionUuid = extras.getString(KEY_SESSION_UUID);
    // Each campaign gets its own request code and notification id, so pushes of different
    // campaigns neither replace each other nor share a PendingIntent.
    int requestCode = sessionUuid != null ? sessionUuid.hashCode() : 0;
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
    // code. FLAG_IMMUTABLE is required when targeting API 31 and above.
    PendingIntent contentIntent = PendingIntent.getActivity(context,
        requestCode,
        WarpViewActivity.createIntentFromSessionUUID(context, sessionUuid, "from_notification_status"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(WarplyProperty.getPushIconResId(context))
        .setContentTitle(extras.getString(KEY_TITLE))
        .setContentText(extras.getString(KEY_MESSAGE))
        .setAutoCancel(true)
        .setContentIntent(contentIntent);

    // The id equals the request code, so a later push of the same session replaces the earlier
    // notification. All pushes without session_uuid share id 0.
    notificationManager.notify(requestCode, notification.build());
  }

  /**
   * Numbers are truncated by intValue, strings are trimmed then parsed, and anything else gives 0.
   * Examples: " 42 " gives 42, "4.2" gives 0, 4.9 gives 4.
   */
  private static int parseCampaignId(Object campaignId) {
    if (campaignId instanceof Number) {
      return ((Number) campaignId).intValue();
    }
    if (campaignId instanceof String) {
      try {
        return Integer.parseInt(((String) campaignId).trim());
      } catch (NumberFormatException e) {
        if (WarpConstants.DEBUG) e.printStackTrace();
      }
    }
    return 0;
  }
}
