package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * A coupon of the signed-in consumer, parsed from the server's JSON. Name, description and image
 * come from the coupon's couponset and are set after parsing.
 */
public class Coupon implements Serializable {

    /**
     * Keep this value unchanged so that coupons serialized earlier still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String COUPON = "coupon";
    private static final String COUPONSET_UUID = "couponset_uuid";
    private static final String CREATED = "created";
    private static final String STATUS = "status";

    /** Format of the "created" value the server sends */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Format of the date getCreated returns */
    private static final String DISPLAY_DATE_FORMAT = "dd/MM/yyyy";

    private String mCoupon;
    private String mCouponsetUuid;
    private String mCreated;
    private int mStatus;
    /**
     * These start empty and stay empty until the couponset's setters are called, so a coupon that
     * was only parsed shows no name, description or image.
     */
    private String mName = "";
    private String mDescription = "";
    private String mImage = "";

    /**
     * Create a coupon from the server's JSON. Missing keys give empty strings and status 0.
     * @param json The coupon JSON
     */
    public Coupon(JSONObject json) {
        mCoupon = json.optString(COUPON);
        mCouponsetUuid = json.optString(COUPONSET_UUID);
        mCreated = json.optString(CREATED);
        // optInt gives 0 for a missing or non-numeric status, which reads as redeemed.
        mStatus = json.optInt(STATUS);
    }

    /**
     * @return The coupon code (EAN-13)
     */
    public String getCoupon() {
        return mCoupon;
    }

    /**
     * @return The uuid of the couponset the coupon belongs to
     */
    public String getCouponsetUuid() {
        return mCouponsetUuid;
    }

    /**
     * @return The creation date of the coupon as dd/MM/yyyy, or the server's value as it came
     * when it cannot be parsed
     */
    public String getCreated() {
        try {
            // New formats on each call, because SimpleDateFormat isn't thread-safe. Locale.US
            // keeps the parsing and digits the same on every device locale.
            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            SimpleDateFormat displayFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US);
            // For example, a yyyy-MM-dd HH:mm:ss value becomes its day, month and year as
            // dd/MM/yyyy, with the time dropped. Parsing reads from the start and ignores trailing
            // text. The format is lenient, so out-of-range fields roll over instead of failing. An
            // empty value fails and comes back empty.
            return displayFormat.format(serverFormat.parse(mCreated));
        } catch (ParseException e) {
            if (WarpConstants.DEBUG) e.printStackTrace();
            return mCreated;
        }
    }

    /**
     * @return 1 if the coupon is active, 0 if it has been redeemed
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * @return The name of the coupon
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name The name of the coupon
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * @return The description of the coupon
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description The description of the coupon
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * @return The url of the coupon's image
     */
    public String getImage() {
        return mImage;
    }

    /**
     * @param image The url of the coupon's image
     */
    public void setImage(String image) {
        this.mImage = image;
    }
}
