package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of campaigns, parsed from the server's JSON array.
 */
public class CampaignList extends ArrayList<Campaign> {

    private static final long serialVersionUID = 1L;

    /**
     * Create an empty list
     */
    public CampaignList() {
        super();
    }

    /**
     * Create the list from the server's JSON array; elements that are not objects are skipped.
     * @param json The array of campaigns
     */
    public CampaignList(JSONArray json) {
        super();
        // Elements that aren't objects are skipped, so the size can be less than the array's. For
        // example, [{...}, 5, {...}] gives 2 campaigns.
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                add(new Campaign(item));
            }
        }
    }

    /**
     * @param sessionUuid The session uuid to look for
     * @return true if a campaign of the list has this session uuid
     */
    public boolean containsUuid(String sessionUuid) {
        for (Campaign campaign : this) {
            // A null argument matches no campaign.
            if (campaign.getSessionUUID().equals(sessionUuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The number of campaigns not read yet
     */
    public int getUnreadCampaignsCount() {
        // Counts only the campaigns whose is_new was true in the JSON.
        int count = 0;
        for (Campaign campaign : this) {
            if (campaign.isNew()) {
                count++;
            }
        }
        return count;
    }
}
