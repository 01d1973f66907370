package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.UpdateUserLocationService;

/**
 * Receives the location updates that WarplyLocationManager requests and sends each point to the
 * server's geofencing tracking through UpdateUserLocationService.sendLocationData. It is also
 * registered for connectivity changes; a broadcast that carries no location is ignored.
 */
public class LocationChangedReceiver extends BroadcastReceiver {

    /**
     * The client points are sent through; set by the SDK once the device is registered, and
     * null until then, so no point is sent before registration.
     */
    public static Warply wClient;

    /**
     * True until an activity of the app is created; read to choose between the foreground and
     * the background location settings.
     */
    public static boolean isAppShutDown = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Connectivity broadcasts carry no KEY_LOCATION_CHANGED extra. For them location is null
        // and nothing is sent.
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        // Only latitude and longitude are passed on. The fix's accuracy, time and provider are
        // dropped.
        UpdateUserLocationService.sendLocationData(location.getLatitude(), location.getLongitude());
    }
}
