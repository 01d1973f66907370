package ly.warp.sdk.views.adapters;

import android.content.Context;

import ly.warp.sdk.io.models.CampaignList;

/**
 * Shows the campaigns of the profile screen (deals, gifts, more). The items are those of
 * {@link HomeCampaignAdapter}: the campaign's logo and title, clicks emitted through
 * {@link #getPositionClicks()}.
 */
public class ProfileCampaignAdapter extends HomeCampaignAdapter {

    /**
     * @param context   The context the items are inflated and their logos loaded with
     * @param campaigns The campaigns to show; null shows none
     */
    public ProfileCampaignAdapter(Context context, CampaignList campaigns) {
        // Nothing is overridden: layout, null handling and clicks are those of
        // HomeCampaignAdapter.
        super(context, campaigns);
    }
}
