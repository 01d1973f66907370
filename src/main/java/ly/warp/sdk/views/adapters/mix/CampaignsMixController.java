package ly.warp.sdk.views.adapters.mix;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.warp.sdk.Warply;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * The purpose of this controller is to contain all logic for building
 * mix list from user adapter and campaigns, but to be used in different
 * adapter implementations (RecyclerView or AdapterView adapters)
 *
 * @see {@link CampaignsMixRecyclerAdapter}
 *
 */
public class CampaignsMixController implements CallbackReceiver<CampaignList> {

    /**
     * The start position of the campaigns in the mix
     */
    public static final int CAMPAIGN_START_POSITION = 1; // ZERO_BASED
    // CONSTANTS
    /**
     * The number of secondary items between campaigns
     */
    public static final int CAMPAIGN_FREQUENCY = 5;

    private static Handler mHandler = new Handler();
    private SimpleCallbackReceiver<CampaignList> mExternalListener;
    private WarplyInboxRequest mCampaignsRequest;
    private CampaignList mCampaigns;
    private Queue<Campaign> mCampaignsPool;
    private TreeMap<Integer, Campaign> mPositionsToCampaigns;
    private int mCampaignsStartPosition;
    private int mCampaignsFrequency;
    private AtomicBoolean isRequestComplete = new AtomicBoolean(true);
    private boolean isRepeatableSet;
    private MixControllerListener mControllerListener;
    private CampaignsMixTracker mAnalyticsTracker;

    /**
     * @param context
     * @param request  the configuration setting of the campaign request
     * @param listener the listener that will notify the adapter about all updates
     */
    public CampaignsMixController(Context context, WarplyInboxRequest request, MixControllerListener listener) {
        // Init the SDK
        Warply.getInitializer(context).init();
        // Build necessary fields
        mPositionsToCampaigns = new TreeMap<Integer, Campaign>();
        mCampaignsPool = new LinkedList<Campaign>();
        // set defaults
        mCampaignsStartPosition = CAMPAIGN_START_POSITION;
        mCampaignsFrequency = CAMPAIGN_FREQUENCY;
        mCampaignsRequest = request;
        mControllerListener = listener;

        mAnalyticsTracker = new CampaignsMixTracker(this);
    }

    // ==== CALLBACK RECEIVER =====
    @Override
    public void onSuccess(CampaignList response) {
        mCampaigns = response;
        // The pool is a copy, so polling from it leaves mCampaigns intact for repeat reloads and
        // unread counts.
        mCampaignsPool = new LinkedList<Campaign>(mCampaigns);
        updateAdapter();
        notifySuccessExternalListener(response);
    }

    @Override
    public void onFailure(int errorCode) {
        // On failure, all placed campaigns are removed and the list collapses back to the user
        // items.
        clear();
        // An empty set, so no new request is made on every layout until updateCampaigns
        mCampaigns = new CampaignList();
        updateAdapter();
        notifyFailureExternalListener(errorCode);
    }

    private boolean isCampaignForPositionAdded(int position) {
        return mPositionsToCampaigns.containsKey(position);
    }

    /**
     * Inserts campaign in the mix when needed and consequently returns true
     * otherwise return false
     *
     * @param position
     * @return
     */
    private boolean checkIfPositionForCampaignAndAdd(int position) {
        // Determines if the position is for campaign
        boolean isCampaignPosition = ((position - mCampaignsStartPosition) % (mCampaignsFrequency + 1) == 0);
        // Determines the max number of campaigns to be loaded in the list
        int maxCampaignsToLoad = ((mControllerListener.getUserAdapterCount() - mCampaignsStartPosition) / mCampaignsFrequency + 1);
        // One slot past the last mixed item is never a campaign slot, so a campaign is not placed
        // after the last user item.
        if (position == mControllerListener.getUserAdapterCount() + maxCampaignsToLoad) {
            isCampaignPosition = false;
        }
        // If is position for campaign, and no campaign added for this position - then add new campaign for data set
        if (isCampaignPosition && !isCampaignForPositionAdded(position)) {
            // This is a side effect of a view-type query: a campaign is taken from the pool and
            // the slot is fixed for this position from then on.
            getNextCampaignToShow(position);
        }
        // Return TRUE if campaign is position is validated and has been successfly added
        return isCampaignPosition && isCampaignForPositionAdded(position);
    }

    private void getNextCampaignToShow(int position) {
        // Add next campaign to the data set, if there is any
        if (!mCampaignsPool.isEmpty()) {
            Campaign campaign = mCampaignsPool.poll();
            mPositionsToCampaigns.put(position, campaign);
            updateAdapter();
        }
        // Download new campaigns, if pool is empty
        if (mCampaignsPool.size() <= 0) {
            requestCampaigns();
        }
    }

    private void requestCampaigns() {
        // Only one request is in flight at a time. The flag is cleared again when the debounced
        // update runs, not when the response arrives.
        if (isRequestComplete.get()) {
            if (mCampaigns == null) {
                isRequestComplete.set(false);
                Warply.getInbox(mCampaignsRequest, this);
            } else {
                // handle re-loading
                if (isRepeatableSet && !mCampaigns.isEmpty()) {
                    isRequestComplete.set(false);
                    // Reuses the already loaded list as a fresh pool, so the same campaigns are
                    // shown again further down.
                    onSuccess(mCampaigns);
                }
            }
        }
    }

    private void updateAdapter() {
        // Debounces updates: bursts of placements within 250 ms produce one adapter refresh.
        mHandler.removeCallbacks(mUpdateItemsRunnable);
        mHandler.postDelayed(mUpdateItemsRunnable, 250);
    }

    private Runnable mUpdateItemsRunnable = new Runnable() {
        @Override
        public void run() {
            mControllerListener.onMixControllerUpdate();
            isRequestComplete.set(true);
        }
    };

    /**
     * Clears all campaigns
     */
    private void clear() {
        // Dropped, not emptied: the list is also the SDK's last inbox answer and the listener's
        mCampaigns = null;
        if (mCampaignsPool != null) {
            mCampaignsPool.clear();
        }
        if (mPositionsToCampaigns != null) {
            mPositionsToCampaigns.clear();
        }
    }

    private void notifySuccessExternalListener(CampaignList response) {
        if (mExternalListener != null) {
            mExternalListener.onSuccess(response);
        }
    }

    private void notifyFailureExternalListener(int errorCode) {
        if (mExternalListener != null) {
            mExternalListener.onFailure(errorCode);
        }
    }

    // ====================================
    // COMMON ADAPTER METHODS
    /**
     * @return
     */
    public int getCount() {
        // Only campaigns already placed count, so the total grows as slots are filled while
        // binding.
        return mControllerListener.getUserAdapterCount() + mPositionsToCampaigns.size();
    }

    /* RecyclerView NO NEED */
    public long getItemId(int position) {
        // Id is the "GLOBAL" position, because there is no way to track ids inside
        // different mix adapters with drop-in solution.
        // If ids needs to be preserved during user adapter usage, the mix controller
        // needs to know how to differentiate current ids from user adapter ones
        return isCampaignForPositionAdded(position) ? position : mControllerListener.getUserAdapterItemId(getUserAdapterPosition(position));
    }

    // PURPOSES of ITEM VIEW TYPE COUNT
    // 1. For ListView ViewHolder pattern
    // 2. For RecyclerView adapter ViewHolder
    public int getViewTypeCount() {
        return mControllerListener.getUserAdapterViewTypeCount() + 1; // For ListView, range of the views should always start from zero and then 0,1,2..etc
    }

    public int getItemViewType(int position) {
        return checkIfPositionForCampaignAndAdd(position) ? getCampaignItemViewType() : mControllerListener.getUserAdapterItemViewType(getUserAdapterPosition(position));
    }

    public Campaign getCampaignItem(int position) {
        return mPositionsToCampaigns.get(position);
    }
    // ====================================

    /**
     * @return campaigns view type
     */
    public int getCampaignItemViewType() {
        // The last view type must always be the campaigns view type
        return getViewTypeCount() - 1;
    }

    /**
     * @param globalPosition position in the mixed list
     * @return user adapter position
     */
    public int getUserAdapterPosition(int globalPosition) {
        // Counts campaigns keyed strictly below globalPosition and subtracts them. With campaigns
        // at 1 and 7, global 8 maps to user position 6.
        return ((mPositionsToCampaigns.size() != 0) && (globalPosition >= mCampaignsStartPosition)
                ? (globalPosition - mPositionsToCampaigns.subMap(0, globalPosition).size()) : globalPosition);
    }

    /**
     * @param userAdapterPosition
     * @return global position
     */
    public int getGlobalPosition(int userAdapterPosition) {
        int contentPosition = userAdapterPosition;
        // Number of campaign slots up to this user position under the default layout. With start 1
        // and frequency 5, user position 6 gives (6-1)/5+1 = 2.
        int campsNumber = ((contentPosition - mCampaignsStartPosition) / mCampaignsFrequency) + 1;
        contentPosition = userAdapterPosition + campsNumber;
        if ((mPositionsToCampaigns.size() != 0) && (campsNumber > 0)) {
            // The estimate is then corrected by the campaigns actually placed below it, so the
            // result only shifts by campaigns that exist. Before the start position, integer
            // division can still yield 1, which leaves the position unchanged here.
            contentPosition = contentPosition + mPositionsToCampaigns.subMap(0,
                    contentPosition).size() - campsNumber;
            return contentPosition;
        }
        // With no campaigns placed, or when campsNumber is not positive, the two position spaces
        // are identical.
        return userAdapterPosition;
    }

    //
    // IMPORTANT ! OTHERWISE GLOBAL POSITIONS ARE FALSE POSITIVE
    public void resetCampaignsPositions() {
        try {
            // Keeps only campaigns keyed up to the user count, dropping slots beyond a shrunken
            // user list. Otherwise getUserAdapterPosition would subtract campaigns that are no
            // longer shown.
            mPositionsToCampaigns = new TreeMap<Integer, Campaign>(mPositionsToCampaigns.
                    subMap(0, mControllerListener.getUserAdapterCount() + 1));
        } catch (Exception e) {
            // subMap throws when the upper bound is below 0, for example when getUserAdapterCount
            // is negative. In that case all placements are dropped.
            mPositionsToCampaigns.clear();
        }
    }

    /**
     * @return The loaded campaigns.
     */
    public CampaignList getCampaigns() {
        return mCampaigns;
    }

    /**
     * @return The number of unread campaigns, or zero if none are loaded.
     */
    public int getCurrentUnreadMessages() {
        return mCampaigns != null && mCampaigns.size() > 0 ? mCampaigns.getUnreadCampaignsCount() : 0;
    }

    /**
     * Set a listener that will be called when a campaigns request succeeds or fails.
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        this.mExternalListener = listener;
    }

    /**
     * Updates campaigns to a new set.
     */
    public void updateCampaigns(WarplyInboxRequest newRequest) {
        mCampaignsRequest = newRequest;
        this.clear();
        this.updateAdapter();
    }

    /**
     * Sets start position and frequency
     *
     * @param startPosition must be between 0 and N
     * @param frequency     must be greater than or equal to 1
     */
    public void setMixBounds(int startPosition, int frequency) {
        // Bounds can only change before any campaigns are loaded. Changing them afterwards would
        // move slots that already hold campaigns.
        if (mCampaigns == null || mCampaigns.size() == 0) {
            // Negative starts and non-positive frequencies are ignored, which keeps the modulo
            // divisor at least 2.
            if (startPosition >= 0)
                this.mCampaignsStartPosition = startPosition;
            if (frequency > 0)
                this.mCampaignsFrequency = frequency;
        }
    }

    /**
     * Sets reload set of campaigns when all campaigns are displayed
     * in a mix list.
     *
     * @param repeatableSet whether the loaded set is shown again once exhausted
     */
    public void setRepeatableSet(boolean repeatableSet) {
        this.isRepeatableSet = repeatableSet;
    }

    public void trackCampaignsView(int firstVisiblePosition, int lastVisiblePosition) {
        mAnalyticsTracker.trackCampaignsView(firstVisiblePosition, lastVisiblePosition);
    }

    public CampaignTrackClickListener getTrackCampaignClickListener(CampaignItemViewHolder forViewHolder) {
        return new CampaignTrackClickListener(forViewHolder, mAnalyticsTracker);
    }

    /**
     * Interface indicating that the implementor will be "controlled" by the controller.
     */
    public interface MixControllerListener {

        void onMixControllerUpdate();

        int getUserAdapterCount();

        long getUserAdapterItemId(int position);

        int getUserAdapterViewTypeCount();

        int getUserAdapterItemViewType(int position);
    }

    private class CampaignTrackClickListener implements View.OnClickListener {

        private CampaignItemViewHolder mmCampaignViewHolder;
        private CampaignsMixTracker mmAnalyticsTracker;

        public CampaignTrackClickListener(CampaignItemViewHolder viewHolder, CampaignsMixTracker tracker) {
            mmCampaignViewHolder = viewHolder;
            mmAnalyticsTracker = tracker;
        }

        @Override
        public void onClick(View v) {
            if (mmCampaignViewHolder != null) {
                // Check if the holder is web and track click if needed
                if (mmCampaignViewHolder.getCampaign() != null && !(mmCampaignViewHolder instanceof CampaignItemWebHolder) && mmAnalyticsTracker != null) {
                    mmAnalyticsTracker.trackCampaignClick(mmCampaignViewHolder.getCampaign());
                }
                mmCampaignViewHolder.onClick(v);
            }
        }
    }


}
