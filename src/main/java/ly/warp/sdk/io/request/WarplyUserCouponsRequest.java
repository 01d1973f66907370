package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching the signed-in consumer's coupons
 */
public class WarplyUserCouponsRequest {
    /**
     * Fixed key and action value of the request body.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "user_coupons";

    /**
     * Construct a new request
     */
    public WarplyUserCouponsRequest() {
    }

    /**
     * @return The body to send: {"action":"user_coupons"}
     */
    public JSONObject toJson() {
        // Prepare the body with the data to send
        JSONObject bodyJsonObject = new JSONObject();
        // The key and value are fixed strings, so putOpt has nothing to reject. The body is
        // returned either way.
        try {
            bodyJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }
}
