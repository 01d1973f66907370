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
 * Request for fetching the Merchant Categories
 */
public class WarplyMerchantCategoriesRequest {
    /**
     * Fixed keys and action value of the request body.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_categories";
    private final String KEY_LANGUAGE = "language";

    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /**
     * The language for the Merchants Categories.
     */
    private String mLanguage = "";

    /**
     * Construct with no parameters filled
     */
    public WarplyMerchantCategoriesRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters and the cache interval; the filter map is shared with the original,
     * and the language stays empty. A null copy leaves mFilters null.
     */
    public WarplyMerchantCategoriesRequest(WarplyMerchantCategoriesRequest copy) {
        if (copy != null) {
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplyMerchantCategoriesRequest) {
            WarplyMerchantCategoriesRequest other = (WarplyMerchantCategoriesRequest) object;
            // Equality rests on the filters alone; the language and interval are ignored.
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
    public WarplyMerchantCategoriesRequest setLanguage(String lan) {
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
    public WarplyMerchantCategoriesRequest setCacheUpdateInterval(long updateInterval) {
        this.mCacheUpdateInterval = updateInterval;
        // Negative intervals clamp to 0, which disables the cache.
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
    public WarplyMerchantCategoriesRequest setUseCache(boolean useCache) {
        // Keeps an interval that is already positive; the default applies only when it is 0.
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
            // putOpt omits the key when the language is null.
            bodyJsonObject.putOpt(KEY_LANGUAGE, this.mLanguage);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    public String getSignature() {
        // Only the filters feed the signature. With none set, all category requests share one
        // fixed signature regardless of language.
        String signature = mFilters != null && mFilters.size() > 0 ? String.valueOf(mFilters.hashCode()) : "default_shopcategories_request";

        try {
            // The 32-byte digest becomes 44 Base64 characters with no line break. On failure, the
            // plain string is returned.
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
