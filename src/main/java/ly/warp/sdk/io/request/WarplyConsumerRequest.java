package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching the signed-in consumer
 */
public class WarplyConsumerRequest {
    /**
     * Fixed keys and values of the request body.
     */
    private final String KEY_ACTION = "action";
    /**
     * Each toJson builds a new object from these fixed strings, so every body is the same.
     */
    private final String KEY_ACTION_VALUE = "handle_user_details";
    private final String KEY_PROCESS = "process";
    private final String KEY_PROCESS_VALUE = "get";

    /**
     * Construct a new request
     */
    public WarplyConsumerRequest() {
    }

    /**
     * @return The body to send: {"action":"handle_user_details","process":"get"}
     */
    public JSONObject toJson() {
        // Prepare the body with the data to send
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            bodyJsonObject.putOpt(KEY_PROCESS, KEY_PROCESS_VALUE);
        } catch (JSONException e) {
            // putOpt only rejects non-finite numbers, so fixed string values should never reach
            // this catch.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        // The body is returned even if a put failed, so a caller could get it without some keys.
        return bodyJsonObject;
    }
}
