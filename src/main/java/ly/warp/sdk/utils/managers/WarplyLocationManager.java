package ly.warp.sdk.utils.managers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import ly.warp.sdk.Warply;
import ly.warp.sdk.receivers.LocationChangedReceiver;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Starts and stops the location updates that are delivered to LocationChangedReceiver.
 */
public class WarplyLocationManager {

    /**
     * Static and shared by all callers; it stays null until instantiateLocationManager or
     * startReportingLocation runs.
     */
    private static LocationManager mLocationManager;

    /**
     * @return the location manager, or null until instantiateLocationManager has run
     */
    public static LocationManager getLocationManager() {
        return mLocationManager;
    }

    /**
     * Takes the system location manager from the SDK's context.
     */
    public static void instantiateLocationManager() {
        mLocationManager = (LocationManager) Warply.getWarplyContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Enables LocationChangedReceiver and requests location updates for it; a new request
     * replaces the previous one, since both use the same PendingIntent.
     *
     * @param context     the context the receiver belongs to
     * @param provider    the LocationManager provider name
     * @param minTimeMs   the minimum time between updates, in milliseconds
     * @param minDistance the minimum distance between updates, in metres
     */
    public static void startReportingLocation(Context context, String provider, long minTimeMs,
                                              float minDistance) {
        // Created lazily, so start works without an earlier instantiateLocationManager call.
        if (mLocationManager == null) {
            instantiateLocationManager();
        }
        // Enabled before the request, because a disabled receiver component gets no broadcasts.
        setReceiverEnabled(context, true);
        // On a SecurityException no updates are requested, but the receiver stays enabled.
        try {
            mLocationManager.requestLocationUpdates(provider, minTimeMs, minDistance,
                    getLocationPendingIntent(context));
        } catch (SecurityException e) {
            WarpUtils.log("Location permission is missing, location is not reported");
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
    }

    /**
     * Removes the location updates requested by startReportingLocation.
     *
     * @param context the context the receiver belongs to
     */
    public static void stopReportingLocation(Context context) {
        // Does nothing if the manager was never created. It does not disable the receiver.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(getLocationPendingIntent(context));
        }
    }

    /**
     * Disables LocationChangedReceiver, the receiver registered for connectivity changes.
     *
     * @param context the context the receiver belongs to
     */
    public static void disableConnectivityChangedReceiver(Context context) {
        setReceiverEnabled(context, false);
    }

    /**
     * DONT_KILL_APP keeps the app's process alive while the component state changes.
     */
    private static void setReceiverEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, LocationChangedReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Request code 0 and the same intent give the same PendingIntent each time, which
     * removeUpdates needs to match it. FLAG_UPDATE_CURRENT keeps that PendingIntent and only
     * updates its extras.
     */
    private static PendingIntent getLocationPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationChangedReceiver.class);
        // The location manager adds the location as an extra, so the intent must be mutable
        // from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
