package ly.warp.sdk.io.request;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching the couponsets
 */
public class WarplyGetCouponsetsRequest {
    /**
     * Fixed keys and action value of the request body; only active, visible couponsets are asked for.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual";
    private final String KEY_ACTIVE = "active";
    private final String KEY_VISIBLE = "visible";
    private final String KEY_LANGUAGE = "language";

    /**
     * The language for the couponsets.
     */
    private String mLanguage = "";

    /**
     * Construct a new request
     */
    public WarplyGetCouponsetsRequest() {
    }

    /**
     * Set the language to use for fetching the couponsets
     * @param lan The language to use
     * @return This instance
     */
    public WarplyGetCouponsetsRequest setLanguage(String lan) {
        // No check is made here: a null language makes putOpt leave the key out of the body.
        this.mLanguage = lan;
        return this;
    }

    /**
     * @return The body to send: {"action":"retrieve_multilingual","active":true,"visible":true,"language":...}
     */
    public JSONObject toJson() {
        // Prepare the body with the data to send
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // Always true, so this request can never ask for inactive or hidden couponsets.
            bodyJsonObject.putOpt(KEY_ACTIVE, true);
            bodyJsonObject.putOpt(KEY_VISIBLE, true);
            // The default empty string is sent as "language":"", while null drops the key
            // entirely.
            bodyJsonObject.putOpt(KEY_LANGUAGE, this.mLanguage);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }
}
