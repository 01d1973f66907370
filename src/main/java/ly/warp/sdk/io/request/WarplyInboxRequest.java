package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching the campaigns of the inbox
 */
public class WarplyInboxRequest {
    /**
     * Fixed keys and action value of the request body.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve";
    private final String KEY_FILTERS = "filters";

    /**
     * Milliseconds, where 0 means no cache. Only setUseCache changes it, and only to 0 or 600000.
     */
    private long mCacheUpdateInterval = 0;

    /**
     * Construct a new empty request
     */
    public WarplyInboxRequest() {
    }

    /**
     * Get the time interval between cache refresh in milliseconds
     * @return The time interval in milliseconds
     */
    public long getCacheUpdateInterval() {
        return this.mCacheUpdateInterval;
    }

    /**
     * Know if this request use cache or if it always use the internet to fetch fresh data
     * @return true if cache is used, false otherwise
     */
    public boolean isUseCache() {
        // Any positive interval counts as using the cache.
        return mCacheUpdateInterval > 0;
    }

    /**
     * Decide if you want to use the cache for updating data
     * @param useCache true to use the cache (an interval already set is kept, else 10 minutes)
     * @return This instance
     */
    public WarplyInboxRequest setUseCache(boolean useCache) {
        if(useCache) {
            // default interval: 10 minutes
            this.mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        }
        else {
            this.mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * @return The body to send: {"action":"retrieve","filters":{...}}
     */
    public JSONObject toJson() {
        // Prepare the body with the data to send
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            // An empty filters object is always sent, because no filter can be set on this
            // request.
            bodyJsonObject.putOpt(KEY_FILTERS, new JSONObject());
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    /**
     * @return The key under which the answer of this request is cached
     */
    public String getSignature() {
        // No filters can be set, so all inbox requests share one signature.
        String signature = "default_inbox_request";

        try {
            // Java platforms must provide SHA-256 and UTF-8, so the catch is not expected to run.
            // If it did, the unhashed string would be returned as the key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.getBytes("UTF-8"));
            // 32 hash bytes encode to 44 Base64 characters. NO_WRAP keeps them on one line with no
            // trailing newline.
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return signature;
    }
}
