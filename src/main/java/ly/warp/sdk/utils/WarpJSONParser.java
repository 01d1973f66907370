package ly.warp.sdk.utils;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for building and reading JSON.
 */
public class WarpJSONParser {

    /**
     * @return a new JSON object holding the one pair key: value
     */
    public static JSONObject createJSONObjectFromString(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            // A null key or a null value leaves the object empty instead of failing.
            json.putOpt(key, value);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return json;
    }

    /**
     * @return the int under key, or defaultValue when the key is missing or not a number
     */
    public static int getIntFromJSONObject(JSONObject json, String key, int defaultValue) {
        // optInt also converts numeric strings and truncates decimals. For example, "12" gives 12
        // and 3.7 gives 3.
        return json == null ? defaultValue : json.optInt(key, defaultValue);
    }

    /**
     * @return the boolean under key, or defaultValue when the key is missing or not a boolean
     */
    public static boolean getBooleanFromJSONObject(JSONObject json, String key, boolean defaultValue) {
        // optBoolean also accepts the strings "true" and "false" in any case.
        return json == null ? defaultValue : json.optBoolean(key, defaultValue);
    }
}
