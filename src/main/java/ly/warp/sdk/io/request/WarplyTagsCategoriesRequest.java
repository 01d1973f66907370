package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching the tags categories.
 * You cannot define a filter for this kind of Request
 */
public class WarplyTagsCategoriesRequest {
    /**
     * Fixed body keys; the request always asks for active entries only.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual_categories";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_ACTIVE = "active";

    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /**
     * The language for the tags categories.
     */
    private String mLanguage = "";

    /**
     * Construct with no parameters filled
     */
    public WarplyTagsCategoriesRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Only the filters (the shared map) and the interval carry over; the language stays empty. A
     * null copy leaves mFilters null.
     */
    public WarplyTagsCategoriesRequest(WarplyTagsCategoriesRequest copy) {
        if (copy != null) {
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplyTagsCategoriesRequest) {
            WarplyTagsCategoriesRequest other = (WarplyTagsCategoriesRequest) object;
            // Equality uses the filters alone; the language and interval are not compared.
            return other == this || this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Set the language for the request of categories.
     * @param lan The language to use
     * @return This instance
     */
    public WarplyTagsCategoriesRequest setLanguage(String lan) {
        this.mLanguage = lan;
        return this;
    }

    /**
     * Get the time interval between cache refresh in milliseconds
     * @return The time interval in milliseconds
     */
    public long getCacheUpdateInterval() {
        return this.mCacheUpdateInterval;
    }

    /**
     * Set the time interval between cache refresh in milliseconds. Set 0 to deactivate cache
     * @param updateInterval The time interval in milliseconds
     */
    public WarplyTagsCategoriesRequest setCacheUpdateInterval(long updateInterval) {
        this.mCacheUpdateInterval = updateInterval;
        // Negative values clamp to 0, meaning no cache.
        if(this.mCacheUpdateInterval < 0) {
            this.mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Know if this request use cache or if it always use the internet to fetch fresh data
     * @return true if cache is used, false otherwise
     */
    public boolean isUseCache() {
        return mCacheUpdateInterval > 0;
    }

    /**
     * Decide if you want to use the cache for updating data
     */
    public WarplyTagsCategoriesRequest setUseCache(boolean useCache) {
        // A positive interval already set is kept; only 0 gets the default.
        if(useCache) {
            // default interval: 10 minutes
            this.mCacheUpdateInterval = mCacheUpdateInterval > 0 ? mCacheUpdateInterval : 600000L;
        }
        else {
            this.mCacheUpdateInterval = 0;
        }
        return this;
    }

    public JSONObject toJson() {
        // Prepare the body with the data to send
        JSONObject bodyJsonObject = new JSONObject();
        try {
            bodyJsonObject.putOpt(KEY_ACTION, KEY_ACTION_VALUE);
            bodyJsonObject.putOpt(KEY_LANGUAGE, this.mLanguage);
            // "active" is always true, so inactive categories are never requested.
            bodyJsonObject.putOpt(KEY_ACTIVE, true);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    public String getSignature() {
        // The signature comes from the filters alone. Without filters, all tag-category requests
        // share one signature, whatever the language.
        String signature = mFilters != null && mFilters.size() > 0 ? String.valueOf(mFilters.hashCode()) : "default_tagscategories_request";

        try {
            // SHA-256 output of 32 bytes encodes to 44 Base64 characters on one line. If hashing
            // fails, the unhashed string is returned.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.getBytes("UTF-8"));
            signature = Base64.encodeToString(hash, // input
                    Base64.NO_WRAP);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return signature;
    }
}
