package ly.warp.sdk.io.models;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence: a circle around a point of interest, parsed from the server's JSON.
 */
public class WarpGeoFence {

    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String RADIUS = "radius";

    private double mLat;
    private double mLon;
    /** Radius in metres */
    private double mRadius;

    /**
     * Create a geofence from the server's JSON.
     * @param json The point of interest JSON
     * @throws JSONException when lat, lon or radius is missing or not a number
     */
    public WarpGeoFence(JSONObject json) throws JSONException {
        // getDouble also accepts numeric strings. It throws rather than leaving a field at 0, so a
        // fence is never built with a missing centre or radius.
        mLat = json.getDouble(LAT);
        mLon = json.getDouble(LON);
        mRadius = json.getDouble(RADIUS);
    }

    /**
     * @param lat The point's latitude
     * @param lon The point's longitude
     * @return true if the point is at most radius metres from the fence's centre
     */
    public boolean isInsideFence(double lat, double lon) {
        float[] distance = new float[1];
        // The distance in metres is written to distance[0].
        Location.distanceBetween(mLat, mLon, lat, lon, distance);
        // Inclusive: a point exactly on the edge counts as inside, and a radius of 0 matches only
        // the centre.
        return distance[0] <= mRadius;
    }
}
