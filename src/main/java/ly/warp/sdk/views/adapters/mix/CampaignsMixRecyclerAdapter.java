package ly.warp.sdk.views.adapters.mix;

import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.constants.WarpConstants;
import ly.warp.sdk.views.CampaignItemViewHolder;
import ly.warp.sdk.views.CampaignItemWebHolder;

/**
 * Automatically mixes campaign data items between your original
 * RecyclerView adapter items.
 * <p>For Example</p>
 * <pre>
 *     CampaignsMixRecyclerAdapter mixAdapter =
 *          new { @link ly.warp.sdk.views.adapters.mix.CampaignsMixRecyclerAdapter.Builder Builder} (recycler, campaignRequest, userAdapter).adapt();
 *
 * </pre>
 * Using the {@link CampaignsMixRecyclerAdapter.Builder Builder} will return you a new adapter mixing
 * your previously applied adapter and campaign items.
 *
 * @see {@link ly.warp.sdk.views.CampaignItemWebHolder CampaignItemWebHolder}
 */
public class CampaignsMixRecyclerAdapter<VH extends CampaignItemViewHolder> extends RecyclerView.Adapter implements CampaignsMixController.MixControllerListener {

    private int mWebItemWidth = 0;
    private int mWebItemHeight = 0;
    private RecyclerView mRecycler;
    private Class<VH> mViewHolderClass;
    private RecyclerView.Adapter mUserAdapter;
    private CampaignsMixController mMixController;

    /**
     * Build a new CampaignMixRecyclerAdapter.
     * Please call .adapt() to return the new adapter you need.
     */
    public static class Builder<VH extends CampaignItemViewHolder> {

        private RecyclerView recycler;
        private WarplyInboxRequest campaignsRequest;
        private Class<VH> viewHolderClass;
        private RecyclerView.Adapter userAdapter;
        // CONFIGURATION CONFIGS
        private int webItemWidth = 0;
        private int webItemHeight = 0;
        // MIXLIST CONFIGS
        private boolean isRepeatableSet = false;
        private int startPosition = CampaignsMixController.CAMPAIGN_START_POSITION;
        private int frequency = CampaignsMixController.CAMPAIGN_FREQUENCY;

        /**
         * Constructs a CampaignMixRecyclerAdapter.Builder with a web holder as a basic implementation,
         * campaigns have to be rendered on load
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter) {
            // The raw-class cast lets the default web holder stand in for any VH.
            this(recycler, campaignsRequest, (Class<VH>) (Class) CampaignItemWebHolder.class, userAdapter);
        }

        /**
         * Constructs a CampaignMixRecyclerAdapter.Builder with a web holder as a basic implementation,
         * but needs dimensions for the campaigns web view to be accurately calculated and displayed
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, RecyclerView.Adapter userAdapter, int webItemWidth, int webItemHeight) {
            this(recycler, campaignsRequest, userAdapter);
            this.webItemWidth = webItemWidth;
            this.webItemHeight = webItemHeight;
        }

        /**
         * Constructs a CampaignMixRecyclerAdapter.Builder with your own ViewHolder implementation.
         */
        public Builder(RecyclerView recycler, WarplyInboxRequest campaignsRequest, Class<VH> viewHolderClass, RecyclerView.Adapter userAdapter) {
            this.recycler = recycler;
            this.campaignsRequest = campaignsRequest;
            this.viewHolderClass = viewHolderClass;
            this.userAdapter = userAdapter;
        }

        /**
         * Sets mix position and frequency
         *
         * @param startPosition set the index of the first campaign
         * @param frequency     set the position of each campaign according to the previous one
         */
        public Builder setMixBounds(int startPosition, int frequency) {
            this.startPosition = startPosition;
            this.frequency = frequency;
            return this;
        }

        /**
         * Sets reload set of campaigns when all campaigns are displayed
         * in a mix list.
         *
         * @see ly.warp.sdk.views.adapters.mix.CampaignsMixController#setRepeatableSet(boolean)
         */
        public Builder setRepeatableSet(boolean isRepeatable) {
            this.isRepeatableSet = isRepeatable;
            return this;
        }

        /**
         * Starts adapting and returns the built adapter
         *
         * @return the campaign mix adapter
         */
        public CampaignsMixRecyclerAdapter adapt() {
            return new CampaignsMixRecyclerAdapter<VH>(this);
        }
    }

    /**
     * @param builder
     */
    protected CampaignsMixRecyclerAdapter(Builder<VH> builder) {
        mRecycler = builder.recycler;

        mMixController = new CampaignsMixController(mRecycler.getContext(), builder.campaignsRequest, this);
        mMixController.setRepeatableSet(builder.isRepeatableSet);
        // The bounds are applied before any request is made, while the controller still holds no
        // campaigns, so they take effect.
        mMixController.setMixBounds(builder.startPosition, builder.frequency);

        // Set config properties
        this.mWebItemHeight = builder.webItemHeight;
        this.mWebItemWidth = builder.webItemWidth;

        mViewHolderClass = builder.viewHolderClass;
        mUserAdapter = builder.userAdapter;
        mUserAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Positions are trimmed before the refresh, so rebinding does not map into
                // campaign slots beyond the new user count.
                super.onChanged();
                // IMPORTANT !
                mMixController.resetCampaignsPositions();
                notifyDataSetChanged();
            }

            // Range and move notifications shift the mixed positions, so each is forwarded as a
            // full change.
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });

        mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                RecyclerView.LayoutManager lm = rv.getLayoutManager();
                // Campaign impressions are tracked only for LinearLayoutManager, including its
                // subclasses such as GridLayoutManager. Other layouts report nothing.
                if (lm instanceof LinearLayoutManager) {
                    int firstPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                    int lastPosition = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                    mMixController.trackCampaignsView(firstPosition, lastPosition);
                }
            }
        });

        // The adapter attaches itself to the recycler during construction, so building it replaces
        // the adapter the recycler already has.
        start();
    }

    @Override
    public int getItemCount() {
        return mMixController.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Asking for a view type may place a campaign at this position, which changes getItemCount
        // afterwards.
        return mMixController.getItemViewType(position);
    }

    // ================================================================================
    // Controller Listener Methods
    // ================================================================================
    @Override
    public void onMixControllerUpdate() {
        notifyDataSetChanged();
    }

    @Override
    public int getUserAdapterCount() {
        return mUserAdapter.getItemCount();
    }

    @Override
    public long getUserAdapterItemId(int position) {
        return mUserAdapter.getItemId(position);
    }

    @Override
    public int getUserAdapterViewTypeCount() {
        // Large enough that the campaign view type never collides with a user view type
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public int getUserAdapterItemViewType(int position) {
        return mUserAdapter.getItemViewType(position);
    }

    // ================================================================================
    // Recycler Data
    // ================================================================================
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemViewType) {
        // Type matching decides which factory is used, and binding checks the same type.
        if (itemViewType == mMixController.getCampaignItemViewType()) {
            // CAMPAIGN
            return createCampaignViewHolder(viewGroup);
        } else {
            // USER ADAPTER VIEWS
            return mUserAdapter.onCreateViewHolder(viewGroup, itemViewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // NOTE: One thing to be noted here is, may require a way to handle viewTypes in
        // its creating and binding method (getUserAdapterViewTypeCount and getUserAdapterViewType)
        if (viewHolder.getItemViewType() == mMixController.getCampaignItemViewType()) {
            // CAMPAIGN
            bindCampaignViewHolder((CampaignItemViewHolder) viewHolder, position);
        } else {
            // USER ADAPTER VIEWS
            mUserAdapter.onBindViewHolder(viewHolder, mMixController.getUserAdapterPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // ================================================================================
    // Private Helpers
    // ================================================================================

    protected void start() {
        mRecycler.setAdapter(CampaignsMixRecyclerAdapter.this);
    }

    private VH createCampaignViewHolder(ViewGroup viewGroup) {
        try {
            // The web holder is built with the configured item dimensions
            if (mViewHolderClass == CampaignItemWebHolder.class) {
                // CampaignItemWebHolder is built through its (ViewGroup, int, int) constructor.
                // Any other holder class needs a public-or-declared (ViewGroup) constructor.
                return mViewHolderClass.getDeclaredConstructor(ViewGroup.class,
                        int.class, int.class).newInstance(viewGroup, mWebItemWidth, mWebItemHeight);
            } else {
                return mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(viewGroup);
            }
        } catch (Exception e) {
            if (WarpConstants.DEBUG)
                e.printStackTrace();
        }
        // Return null if fails
        return null;
    }

    private void bindCampaignViewHolder(CampaignItemViewHolder viewHolder, int position) {
        Campaign item = mMixController.getCampaignItem(position);
        // If the controller has no campaign at this slot, for example after a clear, the holder
        // keeps its previous contents and click listener.
        if (viewHolder != null && item != null) {
            viewHolder.bindData(item, position);
            // A new tracking listener wraps the holder on every bind, so clicks are tracked and
            // then handed to the holder.
            viewHolder.itemView.setOnClickListener(mMixController.getTrackCampaignClickListener(viewHolder));
        }
    }

    // ================================================================================
    // Controller Getters and Setters
    // ================================================================================
    /**
     * @see CampaignsMixController#getCampaigns
     */
    public CampaignList getCampaigns() {
        return mMixController.getCampaigns();
    }

    /**
     * @see CampaignsMixController#getCurrentUnreadMessages()
     */
    public int getCurrentUnreadMessages() {
        return mMixController.getCurrentUnreadMessages();
    }

    /**
     * @see CampaignsMixController#setCampaignsListener
     */
    public void setCampaignsListener(SimpleCallbackReceiver<CampaignList> listener) {
        this.mMixController.setCampaignsListener(listener);
    }

    /**
     * @see CampaignsMixController#updateCampaigns
     */
    public void updateCampaigns(WarplyInboxRequest newRequest) {
        this.mMixController.updateCampaigns(newRequest);
    }
}
