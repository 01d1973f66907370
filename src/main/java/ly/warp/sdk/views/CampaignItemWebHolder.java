package ly.warp.sdk.views;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.io.models.Campaign;

/**
 * A campaign item that shows the campaign's page in a {@link WarpView}. The item takes all
 * touches itself, so a click on it is a click on the item, not on the page.
 */
public class CampaignItemWebHolder extends CampaignItemViewHolder {

    private final WarpView mWarpView;

    /**
     * @param parent The view group the item is shown in
     * @param width  The item's width in px; 0 for the parent's width
     * @param height The item's height in px; 0 for the page's height
     */
    public CampaignItemWebHolder(ViewGroup parent, int width, int height) {
        super(createRoot(parent, width, height));
        // The WarpView is the root's only child, added at index 0 by createRoot.
        mWarpView = (WarpView) ((ViewGroup) itemView).getChildAt(0);
    }

    private static FrameLayout createRoot(ViewGroup parent, int width, int height) {
        FrameLayout root = new FrameLayout(parent.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Keep the touches from the page, so the item's click listener gets them
                return true;
            }
        };
        // RecyclerView.LayoutParams because the root is the list's item view. A width of 0 means
        // MATCH_PARENT and a height of 0 means WRAP_CONTENT.
        root.setLayoutParams(new RecyclerView.LayoutParams(
                width != 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT,
                height != 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));

        WarpView warpView = new WarpView(parent.getContext());
        warpView.setFocusable(false);
        // With a fixed height the page fills it; with a height of 0 the page's own height sizes
        // the root.
        root.addView(warpView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    protected void setData(Campaign campaign, int position) {
        // The page is reloaded on every bind, keyed by the campaign's session uuid.
        mWarpView.loadWarpSessionUUID(campaign.getSessionUUID());
    }
}
