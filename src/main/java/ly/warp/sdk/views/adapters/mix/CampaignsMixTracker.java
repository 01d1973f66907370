package ly.warp.sdk.views.adapters.mix;

import java.util.HashSet;
import java.util.Set;

import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;

/**
 * Logs the analytics events of the campaigns in a mix list: each campaign seen (once per campaign
 * for this tracker) and each campaign clicked.
 */
public class CampaignsMixTracker {

    private static final String EVENT_TYPE = "CAMPAIGN";
    private static final String EVENT_CAMPAIGN_SEEN = "NB_CAMPAIGN_SEEN";
    private static final String EVENT_CAMPAIGN_CLICK = "NB_CAMPAIGN_CLICK";
    private static final String KEY_SESSION_UUID = "session_uuid";

    /**
     * Gives the campaign at a global position, or null for positions that hold something else.
     */
    private final CampaignsMixController mController;
    /** Session uuids of the campaigns already logged as seen */
    private final Set<String> mSeenSessionUuids = new HashSet<String>();

    /**
     * @param controller The controller that knows which positions hold campaigns
     */
    public CampaignsMixTracker(CampaignsMixController controller) {
        mController = controller;
    }

    /**
     * Logs the campaigns shown between the two global positions (both included) that have not
     * been logged as seen yet.
     *
     * @param firstVisiblePosition The first visible position, negative when nothing is shown
     * @param lastVisiblePosition  The last visible position
     */
    public void trackCampaignsView(int firstVisiblePosition, int lastVisiblePosition) {
        // Nothing is logged when nothing is shown. If last is below first, the loop does not run.
        if (firstVisiblePosition < 0) {
            return;
        }
        for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
            Campaign campaign = mController.getCampaignItem(position);
            // Set.add returns false for a uuid already present, so "seen" is logged once per
            // session uuid for this tracker's lifetime. A new tracker logs the campaigns again.
            if (campaign != null && mSeenSessionUuids.add(campaign.getSessionUUID())) {
                logCampaignEvent(EVENT_CAMPAIGN_SEEN, campaign);
            }
        }
    }

    /**
     * Logs a click on the campaign.
     *
     * @param campaign The clicked campaign
     */
    public void trackCampaignClick(Campaign campaign) {
        // Clicks are not deduplicated; every click is logged.
        logCampaignEvent(EVENT_CAMPAIGN_CLICK, campaign);
    }

    private void logCampaignEvent(String eventId, Campaign campaign) {
        // Sent at once, with the metadata {"session_uuid": uuid}.
        WarplyAnalyticsManager.logUrgentEvent(EVENT_TYPE, eventId,
                WarpJSONParser.createJSONObjectFromString(KEY_SESSION_UUID, campaign.getSessionUUID()));
    }
}
