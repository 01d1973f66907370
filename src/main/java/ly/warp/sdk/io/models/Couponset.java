package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * A couponset, parsed from the server's JSON.
 */
public class Couponset {

    private static final String UUID = "uuid";
    private static final String NAME = "name";
    private static final String SHORT_DESCRIPTION = "short_description";
    private static final String IMG_PREVIEW = "img_preview";

    private String mUuid;
    private String mName;
    private String mShortDescription;
    private String mImgPreview;

    /**
     * Create a couponset from the server's JSON. Missing keys give empty strings.
     * @param json The couponset JSON
     */
    public Couponset(JSONObject json) {
        // A missing key gives an empty string. The uuid is the one that Coupon.getCouponsetUuid
        // holds for the coupons of this set.
        mUuid = json.optString(UUID);
        mName = json.optString(NAME);
        mShortDescription = json.optString(SHORT_DESCRIPTION);
        mImgPreview = json.optString(IMG_PREVIEW);
    }

    /**
     * @return The couponset's uuid
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return The couponset's name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return The couponset's short description
     */
    public String getShortDescription() {
        return mShortDescription;
    }

    /**
     * @return The url of the couponset's preview image
     */
    public String getImgPreview() {
        return mImgPreview;
    }
}
