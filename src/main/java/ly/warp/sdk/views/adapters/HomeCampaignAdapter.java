package ly.warp.sdk.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ly.warp.sdk.R;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;

/**
 * Shows campaigns as a list of items, each with the campaign's logo and title. The clicked
 * campaigns are emitted through {@link #getPositionClicks()}.
 */
public class HomeCampaignAdapter extends RecyclerView.Adapter<HomeCampaignAdapter.CampaignViewHolder> {

    private final Context mContext;
    private final CampaignList mCampaigns;
    /**
     * A PublishSubject replays nothing, so clicks made before a subscription are lost.
     */
    private final PublishSubject<Campaign> mOnClickSubject = PublishSubject.create();

    /**
     * @param context   The context the items are inflated and their logos loaded with
     * @param campaigns The campaigns to show; null shows none
     */
    public HomeCampaignAdapter(Context context, CampaignList campaigns) {
        mContext = context;
        // An empty list stands in for null, so getItemCount and get never see null.
        mCampaigns = campaigns != null ? campaigns : new CampaignList();
    }

    @NonNull
    @Override
    public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent, because RecyclerView attaches the item itself.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_campaign, parent, false);
        return new CampaignViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull CampaignViewHolder holder, int position) {
        Campaign campaign = mCampaigns.get(position);
        holder.mTvTitle.setText(campaign.getTitle());
        // The placeholder also stands when the logo is missing or fails to load
        Glide.with(mContext)
                .load(campaign.getLogoUrl())
                .placeholder(R.drawable.ic_launcher)
                .into(holder.mIvLogo);
        // The listener is set again on each bind, so a recycled holder emits the campaign it shows
        // now.
        holder.itemView.setOnClickListener(v -> mOnClickSubject.onNext(campaign));
    }

    @Override
    public int getItemCount() {
        return mCampaigns.size();
    }

    /**
     * @return The campaigns of the clicked items, one for each click
     */
    public Observable<Campaign> getPositionClicks() {
        // The subject itself, typed as Observable so callers subscribe rather than emit.
        return mOnClickSubject;
    }

    static class CampaignViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mIvLogo;
        private final TextView mTvTitle;

        CampaignViewHolder(View itemView) {
            super(itemView);
            mIvLogo = itemView.findViewById(R.id.iv_campaign_logo);
            mTvTitle = itemView.findViewById(R.id.tv_campaign_title);
        }
    }
}
