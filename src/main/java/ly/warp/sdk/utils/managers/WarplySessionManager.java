package ly.warp.sdk.utils.managers;

import android.content.Context;

import ly.warp.sdk.Warply;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.WarplyPreferences;

/**
 * Follows the app's activities: starts the SDK and saves whether the app is in the foreground.
 */
public class WarplySessionManager {

    /**
     * Number of started activities, changed only inside the synchronized methods.
     */
    private static int mStartedActivities = 0;

    /**
     * Called from an activity's onCreate: starts the SDK.
     */
    public static void onCreateActivity(Context context) {
        LocationChangedReceiver.isAppShutDown = false;
        Warply.getInitializer(context).init();
    }

    /**
     * Called from an activity's onStart: the app is in the foreground.
     */
    public static synchronized void onStartActivity(Context context) {
        mStartedActivities++;
        // Saved on every start, even when the app is already in the foreground.
        new WarplyPreferences(context).saveAppStatus("foreground");
    }

    /**
     * Called from an activity's onStop: the app goes to the background when no activity is
     * started any more.
     */
    public static synchronized void onStopActivity(Context context) {
        // The > 0 check keeps a stop without a start from making the count negative. "background"
        // is saved only when the count drops to 0. For example, start A, start B, stop A leaves 1,
        // so the app stays in the foreground.
        if (mStartedActivities > 0 && --mStartedActivities == 0) {
            new WarplyPreferences(context).saveAppStatus("background");
        }
    }
}
