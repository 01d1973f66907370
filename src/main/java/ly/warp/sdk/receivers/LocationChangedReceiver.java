package ly.warp.sdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;

/**
 * Receives the location updates that WarplyLocationManager requests and sends each point to the
 * server's geofencing tracking. It is also registered for connectivity changes; a broadcast that
 * carries no location is ignored.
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
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        if (wClient == null) {
            WarpUtils.log("Could not send user location data. You must register to warply first");
            return;
        }

        JSONObject jObj = new JSONObject();
        try {
            jObj.putOpt("action", "tracking");
            jObj.putOpt("lat", location.getLatitude());
            jObj.putOpt("lon", location.getLongitude());
        } catch (JSONException e) {
            WarpUtils.log("JSON Exception thrown while creating the object in LocationChangedReceiver", e);
            return;
        }

        Warply.postReceiveMicroappData("geofencing", jObj, new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resp) {
                WarpUtils.log("success sending location " + resp.toString());
            }

            @Override
            public void onFailure(int errorCode) {
                WarpUtils.log("failed during sending location data with error " + errorCode);
            }
        });
    }
}
