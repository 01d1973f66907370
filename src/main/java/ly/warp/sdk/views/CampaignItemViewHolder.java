/*
 * Abstract list row that keeps the Campaign it was last bound to and opens WarpViewActivity for
 * that campaign's session UUID when the row is tapped. bindData stores the campaign before calling
 * the subclass's setData, so onClick and getCampaign always see the bound item.
 */
package ly.warp.sdk.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.models.Campaign;

public abstract class CampaignItemViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {
    protected Campaign mCampaign;

    public CampaignItemViewHolder(ViewGroup root) {
        super(root);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps on a row that was never bound do nothing.
        if(mCampaign != null) {
            v.getContext()
                    .startActivity(WarpViewActivity.createIntentFromSessionUUID(v.getContext(), mCampaign.getSessionUUID()));
        }
    }

    public void bindData(Campaign campaign, int position) {
        mCampaign = campaign;
        setData(campaign, position);
    }

    protected abstract void setData(Campaign campaign, int position);

    @Nullable
    public Campaign getCampaign() {
        return mCampaign;
    }
}
