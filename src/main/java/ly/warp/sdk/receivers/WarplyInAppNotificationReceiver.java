package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.services.WarpInAppNotificationService;

/**
 * Receives the alarm set by WarpInAppNotificationService.createInAppNotificationAlarm and starts
 * WarpInAppNotificationService with the alarm's extras, which shows the notification.
 */
public class WarplyInAppNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // putExtras copies every extra of the alarm's intent, so the service gets exactly the keys
        // the alarm was set with.
        context.startService(new Intent(context, WarpInAppNotificationService.class).putExtras(intent));
    }
}
