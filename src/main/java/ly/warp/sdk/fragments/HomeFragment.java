/*
 * Builds the home screen. It fills three option tiles with fixed counts and icons and greets the
 * current consumer. It also shows two horizontal lists: campaigns stored under the "homescreen"
 * key and coupons, both read from static state on BaseFragmentActivity each time the view is
 * created. A tapped campaign opens WarpViewActivity on a URL that carries app, session and auth
 * query parameters. A tapped coupon opens CouponInfoActivity with the coupon attached, and the
 * bill payment row is routed through onClick to BillPaymentActivity.
 */
package ly.warp.sdk.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.activities.BillPaymentActivity;
import ly.warp.sdk.activities.CouponInfoActivity;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.adapters.HomeCampaignAdapter;
import ly.warp.sdk.views.adapters.HomeCouponAdapter;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout mOptionOne;
    private RelativeLayout mOptionTwo;
    private RelativeLayout mOptionThree;
    private LinearLayout mLlBillPayment;

    private RecyclerView mRecyclerCampaigns;
    private HomeCampaignAdapter mAdapterCampaigns;
    private RecyclerView mRecyclerCoupons;
    private HomeCouponAdapter mAdapterCoupons;

    private TextView mTvUsername;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Home fragment options
        mOptionOne = view.findViewById(R.id.info_button);
        // All three tiles contain children with the ids option_text and option_icon, so each
        // lookup runs on its own tile and not on the whole view.
        TextView optionOneText = mOptionOne.findViewById(R.id.option_text);
        ImageView optionOneImage = mOptionOne.findViewById(R.id.option_icon);
        // The tile texts are literals rather than data: tile one shows "2", tiles two and three
        // show "1".
        optionOneText.setText("2");
        optionOneImage.setImageResource(R.drawable.mobile_option);

        mOptionTwo = view.findViewById(R.id.info_button2);
        TextView optionTwoText = mOptionTwo.findViewById(R.id.option_text);
        ImageView optionTwoImage = mOptionTwo.findViewById(R.id.option_icon);
        optionTwoText.setText("1");
        optionTwoImage.setImageResource(R.drawable.phone_option);

        mOptionThree = view.findViewById(R.id.info_button3);
        TextView optionThreeText = mOptionThree.findViewById(R.id.option_text);
        ImageView optionThreeImage = mOptionThree.findViewById(R.id.option_icon);
        optionThreeText.setText("1");
        optionThreeImage.setImageResource(R.drawable.tv_option);

        mLlBillPayment = view.findViewById(R.id.ll_bill_payment);
        // The bill payment row is the only view given this fragment as click listener, and onClick
        // matches only its id.
        mLlBillPayment.setOnClickListener(this);

        //Get and set username
        mTvUsername = view.findViewById(R.id.welcome_user_txt);

        // With no consumer the greeting keeps the text from the layout. Otherwise welcome_user is
        // formatted with the first and last name joined by one space, so "A" and "B" give "A B".
        if (BaseFragmentActivity.getConsumer() != null) {
            mTvUsername.setText(String.format(getResources().getString(R.string
                            .welcome_user),
                    BaseFragmentActivity.getConsumer().getFirstName() +
                            " " + BaseFragmentActivity.getConsumer().getLastName())
            );
        }

        //Build campaigns recycler
        mRecyclerCampaigns = view.findViewById(R.id.rv_home_campaigns);
        mRecyclerCampaigns.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView
                .HORIZONTAL, false));
        // The adapter receives whatever list the shared campaign map holds under the "homescreen"
        // key.
        mAdapterCampaigns = new HomeCampaignAdapter(getContext(), BaseFragmentActivity.getUniqueCampaignList().get("homescreen"));
        mRecyclerCampaigns.setAdapter(mAdapterCampaigns);
        // Each campaign emitted by the adapter's click stream is turned into a web view URL and
        // opened.
        mAdapterCampaigns.getPositionClicks()
                .doOnNext(campaign -> {
                    // The parameters begin with "?" and are appended straight to the campaign's
                    // index URL. Every value is read again on each click from utilities,
                    // properties and the database helper.
                    String tempUrl = campaign.getIndexUrl();
                    tempUrl += "?web_id=" + WarpUtils.getWebId(getContext()) +
                            "&app_uuid=" + WarplyProperty.getAppUuid(getContext()) +
                            "&api_key=" + WarpUtils.getApiKey(getContext()) +
                            "&session_uuid=" + campaign.getSessionUUID() +
                            "&access_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("access_token") +
                            "&refresh_token=" + WarplyDBHelper.getInstance(getContext()).getAuthValue("refresh_token") +
                            "&client_id=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_id") +
                            "&client_secret=" + WarplyDBHelper.getInstance(getContext()).getClientValue("client_secret");

                    // auth_token is always appended: it holds the consumer's UUID, or is empty
                    // when no consumer is set.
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

        //Build coupons recycler
        mRecyclerCoupons = view.findViewById(R.id.rv_home_coupons);
        mRecyclerCoupons.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView
                .HORIZONTAL, false));
        // Coupons come from a separate shared list, not from the campaign map.
        mAdapterCoupons = new HomeCouponAdapter(getContext(), BaseFragmentActivity.getCouponList());
        mRecyclerCoupons.setAdapter(mAdapterCoupons);
        mAdapterCoupons.getPositionClicks()
                .doOnNext(coupon -> {
                    Intent intent = new Intent(getContext(), CouponInfoActivity.class);
                    // The coupon object travels as an extra under the key "coupon", which the
                    // receiving activity must read with the same key.
                    intent.putExtra("coupon", coupon);
                    startActivity(intent);
                })
                .doOnError(error -> {

                })
                .subscribe();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Ids are compared because one listener could serve several views, and only the bill
        // payment row is handled.
        if (view.getId() == R.id.ll_bill_payment) {
            Intent intent = new Intent(getContext(), BillPaymentActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Takes no arguments and sets no bundle; the fragment reads everything from shared static
     * state once its view is created.
     */
    public static Fragment newInstance() {
        return new HomeFragment();
    }
}
