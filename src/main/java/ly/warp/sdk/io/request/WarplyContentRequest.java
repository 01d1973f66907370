package ly.warp.sdk.io.request;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content request manager
 */
public class WarplyContentRequest {
    /**
     * Fixed keys and action value of the request body; the server reads these names as they are.
     */
    private final String KEY_ACTION = "action";
    private final String KEY_ACTION_VALUE = "retrieve_multilingual";
    private final String KEY_ACTIVE = "active";
    private final String KEY_LANGUAGE = "language";
    private final String KEY_CATEGORY = "category";
    private final String KEY_TAGS = "tags";

    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;

    /** The desired category */
    private String mContentCategory = "";
    /** The desired tags */
    private ArrayList<String> mTags = new ArrayList<>();
    /**
     * The language for the content.
     */
    private String mLanguage = "";

    /**
     * Construct a new empty request
     */
    public WarplyContentRequest() {
        mFilters = new HashMap<>();
    }

    /**
     * Carries over only the filters and the cache interval. Category, tags and language keep their
     * defaults. The filter map is shared, not copied, so a change through one request shows in the
     * other. With a null copy, mFilters stays null.
     */
    public WarplyContentRequest(WarplyContentRequest copy) {
        if (copy != null) {
            this.mFilters = copy.mFilters;
            this.mCacheUpdateInterval = copy.mCacheUpdateInterval;
        }
    }

    /**
     * Two requests are equal when their filter maps are the same instance or hold equal entries.
     * Category, tags, language and interval play no part.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof WarplyContentRequest) {
            WarplyContentRequest other = (WarplyContentRequest) object;
            return other == this || this.mFilters == other.mFilters || (this.mFilters != null && this.mFilters.equals(other.mFilters));
        }
        return false;
    }

    /**
     * Must stay consistent with equals, so it is derived from the filters alone.
     */
    @Override
    public int hashCode() {
        return mFilters.hashCode();
    }

    /**
     * Set the category of contents to fetch
     * @param contentCategory The desired category
     * @return This instance
     */
    public WarplyContentRequest setContentCategory(String contentCategory) {
        this.mContentCategory = contentCategory;
        return this;
    }


    /**
     * Set the tags of contents to use for search
     * @param tags The array of tags to use
     * @return This instance
     */
    public WarplyContentRequest setTags(ArrayList<String> tags) {
        this.mTags = tags;
        return this;
    }

    /**
     * Set the language to use for fetching the content
     * @param lan The language to use
     * @return This instance
     */
    public WarplyContentRequest setLanguage(String lan) {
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
    public WarplyContentRequest setCacheUpdateInterval(long updateInterval) {
        this.mCacheUpdateInterval = updateInterval;
        // Negative values clamp to 0, which turns the cache off; for example -5 becomes 0.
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
    public WarplyContentRequest setUseCache(boolean useCache) {
        // Turning the cache on keeps an interval that is already positive and falls back to the
        // default only when it is 0.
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
            bodyJsonObject.putOpt(KEY_ACTIVE, true);
            // putOpt leaves the key out entirely when the language is null; an empty string is
            // still sent.
            bodyJsonObject.putOpt(KEY_LANGUAGE, this.mLanguage);
            // A null or empty category is sent as an explicit JSON null rather than being left
            // out.
            bodyJsonObject.putOpt(KEY_CATEGORY, TextUtils.isEmpty(this.mContentCategory) ? JSONObject.NULL : this.mContentCategory);
            JSONArray jsArray = new JSONArray(this.mTags);
            // An empty tag list is sent as JSON null instead of [].
            bodyJsonObject.putOpt(KEY_TAGS, jsArray.length() == 0 ? JSONObject.NULL : jsArray);
        } catch (JSONException e) {
            // A failure here returns whatever keys were already added before the error.
            if (WarpConstants.DEBUG) e.printStackTrace();
        }
        return bodyJsonObject;
    }

    public String getSignature() {
        // The signature depends only on the filters. With no filters, every content request gets
        // the same signature, whatever its category, tags or language.
        String signature = mFilters != null && mFilters.size() > 0 ? String.valueOf(mFilters.hashCode()) : "default_content_request";

        try {
            // SHA-256 gives 32 bytes. With NO_WRAP, Base64 turns them into 44 characters with no
            // line break. If hashing fails, the unhashed string is returned.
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
