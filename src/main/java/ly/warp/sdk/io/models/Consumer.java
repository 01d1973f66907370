package ly.warp.sdk.io.models;

import org.json.JSONObject;

/**
 * The signed-in consumer, parsed from the server's JSON.
 */
public class Consumer {

    /**
     * The keys use the server's spelling, "firstname" and "lastname", without an underscore.
     */
    private static final String UUID = "uuid";
    private static final String FIRST_NAME = "firstname";
    private static final String LAST_NAME = "lastname";

    private String mUuid;
    private String mFirstName;
    private String mLastName;

    /**
     * Create a consumer from the server's JSON. Missing keys give empty strings.
     * @param json The consumer JSON
     */
    public Consumer(JSONObject json) {
        // A missing key gives an empty string, never null.
        mUuid = json.optString(UUID);
        mFirstName = json.optString(FIRST_NAME);
        mLastName = json.optString(LAST_NAME);
    }

    /**
     * @return The consumer's uuid
     */
    public String getUuid() {
        return mUuid;
    }

    /**
     * @return The consumer's first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @return The consumer's last name
     */
    public String getLastName() {
        return mLastName;
    }
}
