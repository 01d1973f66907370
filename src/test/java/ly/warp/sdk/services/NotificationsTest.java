/*
 * Checks the two notification paths: a push intent handled by WarpIntentService, and a repeating
 * in-app alarm served by WarpInAppNotificationService. Each test finds the posted notification,
 * fires its content PendingIntent through tap() and inspects the activity intent it starts.
 * Services are created and then given their intent by calling onHandleIntent directly, so the work
 * runs on the test thread.
 */
package ly.warp.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.activities.WarpViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context mContext = TestHost.context();
    private final ShadowApplication mApp = shadowOf((Application) mContext);
    private final NotificationManager mNotifications = mContext.getSystemService(NotificationManager.class);

    /**
     * Sending the PendingIntent records the activity start on the application's shadow, and
     * getNextStartedActivity removes that intent from the queue.
     */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return mApp.getNextStartedActivity();
    }

    @Test
    public void pushShowsANotificationOpeningItsCampaign() throws Exception {
        Intent push = new Intent().putExtra("session_uuid", "4fc2865e32bd4d5495a3dfdf1472da7f")
                .putExtra("title", "Offer").putExtra("message", "A gift for you").putExtra("campaign_id", "12");
        // The same intent is used to build the service and as the argument to onHandleIntent.
        Robolectric.buildIntentService(WarpIntentService.class, push).create().get().onHandleIntent(push);

        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A gift for you", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(notification);
        assertEquals(WarpViewActivity.class.getName(), opened.getComponent().getClassName());
        // The push's session_uuid extra reaches WarpViewActivity as sessionUUID, tagged with
        // source from_notification_status.
        assertEquals("4fc2865e32bd4d5495a3dfdf1472da7f", opened.getStringExtra("sessionUUID"));
        assertEquals("from_notification_status", opened.getStringExtra("source"));
    }

    @Test
    public void inAppAlarmShowsItsNotificationUntilCancelled() throws Exception {
        WarpInAppNotificationService.createInAppNotificationAlarm(mContext, 7, 60_000L, "Hello", "Come back", true);
        // The alarm is looked up by the same id, 7, it was created with.
        assertTrue(WarpInAppNotificationService.checkIfAlarmIsActive(mContext, 7));

        AlarmManager alarms = mContext.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The repeat interval equals the 60_000L passed in.
        assertEquals(60_000L, alarm.getIntervalMs());
        // Firing the alarm starts a service asynchronously, so the test waits for it to be
        // recorded and then runs the service with that exact intent.
        alarm.operation.send();
        TestHost.waitFor(() -> mApp.peekNextStartedService() != null);
        Intent started = mApp.getNextStartedService();
        Robolectric.buildIntentService(WarpInAppNotificationService.class, started).create().get().onHandleIntent(started);

        // The notification is posted under the tag "notification" and the alarm's id.
        Notification notification = shadowOf(mNotifications).getNotification("notification", 7);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        // High priority is set both on the notification and as the importance of its channel.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                mNotifications.getNotificationChannel(notification.getChannelId()).getImportance());
        Intent opened = tap(notification);
        assertEquals(BaseFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping opens BaseFragmentActivity with the alarm id as uid and the notification text as
        // subtitle.
        assertEquals(7, opened.getIntExtra("uid", 0));
        assertEquals("Come back", opened.getStringExtra("subtitle"));

        WarpInAppNotificationService.cancelInAppNotificationAlarm(mContext, 7);
        assertFalse(WarpInAppNotificationService.checkIfAlarmIsActive(mContext, 7));
        // Cancelling by id makes the check false and leaves no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
