package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of coupons, parsed from the server's JSON array.
 */
public class CouponList extends ArrayList<Coupon> {

    private static final long serialVersionUID = 1L;

    /**
     * Create an empty list
     */
    public CouponList() {
        super();
    }

    /**
     * Create the list from the server's JSON array; elements that are not objects are skipped.
     * @param json The array of coupons
     */
    public CouponList(JSONArray json) {
        super();
        // Elements that aren't objects are skipped. The name, description and image of each coupon
        // stay empty until set from its couponset.
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                add(new Coupon(item));
            }
        }
    }
}
