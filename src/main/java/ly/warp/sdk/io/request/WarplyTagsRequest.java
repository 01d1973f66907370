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
 * Request for fetching the Tags.
 * You cannot define any filters for this request
 */
public class WarplyTagsRequest {
    /**
     * Fixed body keys; the action value matches the one used for content requests.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_ACTIVE = "active";
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /**
     * The language for the tags.
     */
    private String mLanguage = "";

    /**
     * Construct with no parameters filled
     */
    public WarplyTagsRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters, by sharing the same map, and the interval. The language is not
     * copied.
     */
    public WarplyTagsRequest(WarplyTagsRequest copy) {
        if (copy != null) {
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplyTagsRequest) {
            WarplyTagsRequest other = (WarplyTagsRequest) object;
            // Equal when the filter maps are identical or hold equal entries; nothing else is
            // compared.
            return other == this || this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Set the language to use for fetching the tags
     * @param lan The language to use
     * @return This instance
     */
    public WarplyTagsRequest setLanguage(String lan) {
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
    public WarplyTagsRequest setCacheUpdateInterval(long updateInterval) {
        this.mCacheUpdateInterval = updateInterval;
        // A negative interval becomes 0, so the cache is disabled.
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
    public WarplyTagsRequest setUseCache(boolean useCache) {
        // Keeps a positive interval; applies the default only when it is 0.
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
            // Always asks for active tags only; a null language is omitted by putOpt.
            bodyJsonObject.putOpt(KEY_ACTIVE, true);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    public String getSignature() {
        // The signature depends only on the filters. With none set, every tags request shares one
        // signature, whatever the language.
        String signature = mFilters != null && mFilters.size() > 0 ? String.valueOf(mFilters.hashCode()) : "default_tags_request";

        try {
            // The 32-byte SHA-256 digest encodes to 44 Base64 characters with no newline. On
            // failure, the raw string is returned.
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
