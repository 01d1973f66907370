package ly.warp.sdk.utils.constants;

import android.location.LocationManager;

/**
 * Constants of the SDK.
 */
public class WarpConstants {

    /**
     * Prints stack traces and debug logs when true.
     */
    public static final boolean DEBUG = true;

    /**
     * The location settings the server sends in its application data.
     */
    public enum LocationSetting {
        /**
         * Each key must match the field name in the server's JSON exactly.
         */
        LOCATION_FOREGROUND_MODE("location_foreground_mode"),
        FOREGROUND_MIN_TIME("foreground_min_time"),
        FOREGROUND_MIN_DISTANCE("foreground_min_distance"),
        LOCATION_BACKGROUND_MODE("location_background_mode"),
        BACKGROUND_MIN_TIME("background_min_time"),
        BACKGROUND_MIN_DISTANCE("background_min_distance"),
        FEATURES_CHECK_INTERVAL("features_check_interval"),
        GEOFENCING_POIS_ENABLED("geofencing_pois_enabled");

        private final String mJsonKey;

        LocationSetting(String jsonKey) {
            mJsonKey = jsonKey;
        }

        /**
         * @return the key of this setting in the server's JSON
         */
        public String getJsonKey() {
            return mJsonKey;
        }
    }

    /**
     * The location reporting modes; the server sends their ordinals.
     */
    public enum LocationModes {
        /**
         * The server sends ordinals, so the order is fixed: OFF 0, GPS 1, NETWORK 2, PASSIVE 3.
         * Reordering or inserting constants changes what a received number means.
         */
        OFF("off"),
        GPS(LocationManager.GPS_PROVIDER),
        NETWORK(LocationManager.NETWORK_PROVIDER),
        PASSIVE(LocationManager.PASSIVE_PROVIDER);

        private final String mJsonKey;

        LocationModes(String jsonKey) {
            mJsonKey = jsonKey;
        }

        /**
         * @return the location provider of this mode
         */
        public String getJsonKey() {
            return mJsonKey;
        }
    }
}
