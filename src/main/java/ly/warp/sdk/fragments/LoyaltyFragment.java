/*
 * Builds the loyalty profile screen. It greets the current consumer and makes the rewards wallet
 * card open LoyaltyActivity. It fills three horizontal campaign lists from the map on
 * BaseFragmentActivity, under the keys "deals", "gifts" and "more". Clicks in every list go
 * through the same steps: the campaign's index URL gets app, session and auth query parameters and
 * opens in WarpViewActivity. The three handlers differ only in which campaign they read. All list
 * data is read once, when the view is created.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.activities.LoyaltyActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.adapters.ProfileCampaignAdapter;

public class LoyaltyFragment extends Fragment implements View.OnClickListener {

    private TextView mTvUsername;

    private ConstraintLayout mClRewardsWallet;

    private LinearLayout mLlMoreDeals;
    private LinearLayout mLlMoreGifts;
    private LinearLayout mLlMore;

    private RecyclerView mRecyclerDeals;
    private ProfileCampaignAdapter mAdapterDeals;
    private RecyclerView mRecyclerGifts;
    private ProfileCampaignAdapter mAdapterGifts;
    private RecyclerView mRecyclerMore;
    private ProfileCampaignAdapter mAdapterMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates without attaching to the container, because the fragment manager adds the
        // returned view to it.
        return inflater.inflate(R.layout.fragment_loyalty, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The wallet card is the one view whose id onClick acts on.
        mClRewardsWallet = view.findViewById(R.id.cl_rewards_wallet);
        mClRewardsWallet.setOnClickListener(this);
        mTvUsername = view.findViewById(R.id.tv_name);

        // With no consumer the name view keeps the layout's text. Otherwise cos_profile_name is
        // formatted with first and last name joined by a space, so "A" and "B" give "A B".
        if (BaseFragmentActivity.getConsumer() != null) {
            mTvUsername.setText(String.format(getResources().getString(R.string.
                            cos_profile_name),
                    BaseFragmentActivity.getConsumer().getFirstName() +
                            " " + BaseFragmentActivity.getConsumer().getLastName())
            );
        }

        // ll_more, ll_more2 and ll_more3 sit with the deals, gifts and more lists, and each
        // registers this fragment as its listener.
        mLlMoreDeals = view.findViewById(R.id.ll_more);
        mLlMoreDeals.setOnClickListener(this);

        mLlMoreGifts = view.findViewById(R.id.ll_more2);
        mLlMoreGifts.setOnClickListener(this);

        mLlMore = view.findViewById(R.id.ll_more3);
        mLlMore.setOnClickListener(this);

        mRecyclerDeals = view.findViewById(R.id.rv_deals);
        // A horizontal, non-reversed layout makes each list scroll sideways.
        mRecyclerDeals.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView
                .HORIZONTAL, false));
        // The deals list is the value the shared campaign map holds under the "deals" key.
        mAdapterDeals = new ProfileCampaignAdapter(getContext(), BaseFragmentActivity.getUniqueCampaignList().get("deals"));
        mRecyclerDeals.setAdapter(mAdapterDeals);
        // Each deal emitted by the adapter's click stream becomes a web view URL.
        mAdapterDeals.getPositionClicks()
                .doOnNext(deal -> {
                    // Parameters start with "?" after the index URL. Tokens and client values are
                    // fetched from the database helper again on every click, so the current stored
                    // values are sent.
                    String tempUrl = deal.getIndexUrl();
                    tempUrl += "?web_id=" + WarpUtils.getWebId(getContext()) +
                            "&app_uuid=" + WarplyProperty.getAppUuid(getContext()) +
                            "&api_key=" + WarpUtils.getApiKey(getContext()) +
                            "&session_uuid=" + deal.getSessionUUID() +
                            "&access_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("access_token") +
                            "&refresh_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("refresh_token") +
                            "&client_id=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_id") +
                            "&client_secret=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_secret");

                    // auth_token is always present: the consumer's UUID, or an empty value when no
                    // consumer is set.
                    if (BaseFragmentActivity.getConsumer() != null) {
                        tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer().getUuid();
                    } else {
                        tempUrl += "&auth_token=";
                    }
                    // getContext is read when the click arrives, not when the handler is built.
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), tempUrl));
                })
                .doOnError(error -> {

                })
                .subscribe();

        mRecyclerGifts = view.findViewById(R.id.rv_gifts);
        mRecyclerGifts.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView
                .HORIZONTAL, false));
        // The gifts list uses the "gifts" key; its handler repeats the deals URL steps with the
        // gift in place of the deal.
        mAdapterGifts = new ProfileCampaignAdapter(getContext(), BaseFragmentActivity.getUniqueCampaignList().get("gifts"));
        mRecyclerGifts.setAdapter(mAdapterGifts);
        mAdapterGifts.getPositionClicks()
                .doOnNext(gift -> {
                    // Same parameter order as the deals handler: web_id, app_uuid, api_key,
                    // session_uuid, then the tokens and client values.
                    String tempUrl = gift.getIndexUrl();
                    tempUrl += "?web_id=" + WarpUtils.getWebId(getContext()) +
                            "&app_uuid=" + WarplyProperty.getAppUuid(getContext()) +
                            "&api_key=" + WarpUtils.getApiKey(getContext()) +
                            "&session_uuid=" + gift.getSessionUUID() +
                            "&access_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("access_token") +
                            "&refresh_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("refresh_token") +
                            "&client_id=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_id") +
                            "&client_secret=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_secret");

                    // auth_token is always appended, left empty when no consumer is set.
                    if (BaseFragmentActivity.getConsumer() != null) {
                        tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer().getUuid();
                    } else {
                        tempUrl += "&auth_token=";
                    }
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), tempUrl));
                })
                .doOnError(error -> {

                })
                .subscribe();

        mRecyclerMore = view.findViewById(R.id.rv_more);
        mRecyclerMore.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView
                .HORIZONTAL, false));
        // The third list reads the "more" key and opens its campaigns the same way as the other
        // two.
        mAdapterMore = new ProfileCampaignAdapter(getContext(), BaseFragmentActivity.getUniqueCampaignList().get("more"));
        mRecyclerMore.setAdapter(mAdapterMore);
        mAdapterMore.getPositionClicks()
                .doOnNext(more -> {
                    // Builds the same query string from this campaign's index URL and session
                    // UUID.
                    String tempUrl = more.getIndexUrl();
                    tempUrl += "?web_id=" + WarpUtils.getWebId(getContext()) +
                            "&app_uuid=" + WarplyProperty.getAppUuid(getContext()) +
                            "&api_key=" + WarpUtils.getApiKey(getContext()) +
                            "&session_uuid=" + more.getSessionUUID() +
                            "&access_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("access_token") +
                            "&refresh_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("refresh_token") +
                            "&client_id=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_id") +
                            "&client_secret=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_secret");

                    // auth_token is always appended, left empty when no consumer is set.
                    if (BaseFragmentActivity.getConsumer() != null) {
                        tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer().getUuid();
                    } else {
                        tempUrl += "&auth_token=";
                    }
                    startActivity(WarpViewActivity.createIntentFromURL(getContext(), tempUrl));
                })
                .doOnError(error -> {

                })
                .subscribe();
    }

    @Override
    public void onClick(View view) {
        // Only the wallet card's id starts an activity; clicks from any other registered view fall
        // through.
        if (view.getId() == R.id.cl_rewards_wallet){
            Intent intent = new Intent(getContext(), LoyaltyActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Creates the fragment with no arguments bundle; its data comes from BaseFragmentActivity's
     * static state.
     */
    public static Fragment newInstance(){
        return new LoyaltyFragment();
    }
}
