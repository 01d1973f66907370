package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A campaign of the inbox, parsed from the server's JSON.
 */
public class Campaign implements Serializable {

    /**
     * Keep this value unchanged so that campaigns serialized earlier still deserialize after
     * compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private static final String SESSION_UUID = "session_uuid";
    private static final String INDEX_URL = "index_url";
    private static final String OFFER_CATEGORY = "offer_category";
    private static final String TITLE = "title";
    private static final String LOGO_URL = "logo_url";
    private static final String IS_NEW = "is_new";

    private String mSessionUUID;
    private String mIndexUrl;
    private String mOfferCategory;
    private String mTitle;
    private String mLogoUrl;
    private boolean mIsNew;

    /**
     * Create a campaign from the server's JSON. Missing keys give empty strings, false and 0.
     * @param json The campaign JSON
     */
    public Campaign(JSONObject json) {
        // optString gives an empty string for a missing key. getSessionUUID therefore isn't null
        // when the key is missing, which containsUuid relies on.
        mSessionUUID = json.optString(SESSION_UUID);
        mIndexUrl = json.optString(INDEX_URL);
        mOfferCategory = json.optString(OFFER_CATEGORY);
        mTitle = json.optString(TITLE);
        mLogoUrl = json.optString(LOGO_URL);
        // optBoolean accepts true/false or the strings "true"/"false". Anything else gives false,
        // so the campaign counts as read.
        mIsNew = json.optBoolean(IS_NEW);
    }

    /**
     * @return The session uuid that identifies the campaign
     */
    public String getSessionUUID() {
        return mSessionUUID;
    }

    /**
     * @return The url of the campaign's page
     */
    public String getIndexUrl() {
        return mIndexUrl;
    }

    /**
     * @return The offer category (e.g. homescreen, deals, gifts, more, lucky_draw)
     */
    public String getOfferCategory() {
        return mOfferCategory;
    }

    /**
     * @return The title of the campaign
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return The url of the campaign's logo
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }

    /**
     * @return true if the campaign has not been read yet
     */
    public boolean isNew() {
        return mIsNew;
    }
}
