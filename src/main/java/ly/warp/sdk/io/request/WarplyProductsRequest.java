package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for fetching products
 */
public class WarplyProductsRequest {
    /**
     * Body keys; the category name is nested inside the "filters" object.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_MERCHANT_ID = "merchant_id";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_FILTERS = "filters";
    private final String KEY_CATEGORY_NAME = "category_name";
    private final String KEY_ACTION_VALUE = "get_all_multilingual";

    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /** The desired category */
    private String mProductsCategory = "";
    /**
     * The language for the products.
     */
    private String mLanguage = "";

    /**
     * Construct a new empty request
     */
    public WarplyProductsRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Copies only the filters (the same map instance) and the interval. The category and language
     * stay empty.
     */
    public WarplyProductsRequest(WarplyProductsRequest copy) {
        if (copy != null) {
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplyProductsRequest) {
            WarplyProductsRequest other = (WarplyProductsRequest) object;
            // Equality and hashCode depend only on the filters, not on the category or language.
            return other == this || this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Set the category of products to fetch
     * @param productsCategory The desired category
     * @return This instance
     */
    public WarplyProductsRequest setProductFilter(String productsCategory) {
        this.mProductsCategory = productsCategory;
        return this;
    }

    /**
     * Set the language to use for fetching the products
     * @param lan The language to use
     * @return This instance
     */
    public WarplyProductsRequest setLanguage(String lan) {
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
    public WarplyProductsRequest setCacheUpdateInterval(long updateInterval) {
        this.mCacheUpdateInterval = updateInterval;
        // A negative interval becomes 0, which turns the cache off.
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
    public WarplyProductsRequest setUseCache(boolean useCache) {
        // An existing positive interval survives; otherwise the default is applied.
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
            // The merchant id is read from the app-wide context on every call. putOpt drops it if
            // it comes back null.
            bodyJsonObject.putOpt(KEY_MERCHANT_ID, WarplyProperty.getMerchantId(Warply.getWarplyContext()));

            JSONObject extraJson = new JSONObject();
            // An empty or null category is sent as an explicit JSON null. The "filters" object is
            // always present.
            extraJson.put(KEY_CATEGORY_NAME, TextUtils.isEmpty(this.mProductsCategory) ? JSONObject.NULL : this.mProductsCategory);
            
            bodyJsonObject.put(KEY_FILTERS, extraJson);
        } catch (JSONException e) {
            // On error, the body holds only the keys added before the failure.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    public String getSignature() {
        // The signature ignores the category and language. With no filters, every products request
        // maps to the same signature.
        String signature = mFilters != null && mFilters.size() > 0 ? String.valueOf(mFilters.hashCode()) : "default_products_request";

        try {
            // 32 digest bytes give 44 Base64 characters with NO_WRAP. If hashing fails, the raw
            // string is kept.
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
