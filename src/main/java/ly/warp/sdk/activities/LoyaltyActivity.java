/*
 * Shows the loyalty screen: the signed-in consumer's name, two horizontal coupon rows built from
 * the shared coupon list, and two spinners that switch the chart and analysis tabs. onCreate finds
 * the views, some nested inside included layouts, and then initViews fills and wires them. Clicks
 * trigger the back action or open the coupon transaction screen, a coupon's detail screen, or a
 * questionnaire web page whose URL carries session and credential query parameters. Consumer,
 * campaigns and coupons all come from static getters on BaseFragmentActivity, so what the screen
 * shows depends on what those getters hold when it starts.
 */
package ly.warp.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.adapters.HomeCouponAdapter;

public class LoyaltyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private ImageView               mIvBack;
    private RecyclerView            mRecyclerCoupons, mRecyclerBurntCoupons;
    private HomeCouponAdapter       mAdapterCoupons, mAdapterBurntCoupons;
    private Spinner                 mCouponSpinner, mRedemptionSpinner;
    private TextView                mTvAnalysisButton, mTvUsername, mTvQuestionnaire;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loyalty);

        mIvBack             = findViewById(R.id.iv_back);
        mRecyclerCoupons    = findViewById(R.id.rv_loyalty_coupons);
        mRecyclerBurntCoupons = findViewById(R.id.rv_loyalty_burnt_coupons);
        mCouponSpinner      = findViewById(R.id.sp_coupons);
        mRedemptionSpinner  = findViewById(R.id.sp_redemption);
        // Each findViewById here is called on the previous result, so every id in the chain must
        // exist under its parent or the next call is made on null.
        mTvAnalysisButton   = findViewById(R.id.rl_analysis_row).findViewById(R.id.cl_chart_info).findViewById(R.id.tv_analysis_details);
        mTvUsername         = findViewById(R.id.cl_loyalty_info_banner).findViewById(R.id.tv_card_username);
        mTvQuestionnaire    = findViewById(R.id.cl_loyalty_info_banner).findViewById(R.id.tv_questionnaire);
        initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.iv_back)
            onBackPressed();
        else if(view.getId() == R.id.tv_analysis_details)
        {
            Intent intent = new Intent(LoyaltyActivity.this, CouponTransactionActivity.class);
            startActivity(intent);
        }
        else if(view.getId() == R.id.tv_questionnaire)
        {
            Campaign camp = null;

            // Takes the campaign list stored under the "more" key and picks the first campaign
            // whose session UUID equals the fixed value. If the list is missing or has no match,
            // camp stays null and the click does nothing.
            CampaignList cl = BaseFragmentActivity.getUniqueCampaignList().get("more");
            if(cl != null)
            {
                for (Campaign cn : cl)
                {
                    if (cn.getSessionUUID().equals("4fc2865e32bd4d5495a3dfdf1472da7f"))
                    {
                        camp = cn;
                        break;
                    }
                }
            }

            if(camp == null)
                return;

            // The first parameter starts with "?", so the index URL is taken to carry no query
            // string of its own. Values are concatenated as they are, without encoding.
            String tempUrl = camp.getIndexUrl();
            tempUrl += "?web_id=" + WarpUtils.getWebId(this) + "&app_uuid=" + WarplyProperty.getAppUuid(this) +
                    "&api_key=" + WarpUtils.getApiKey(this) +
                    "&session_uuid=" + camp.getSessionUUID() +
                    "&access_token=" + WarplyDBHelper.getInstance(this).getAuthValue("access_token") +
                    "&refresh_token=" + WarplyDBHelper.getInstance(this).getAuthValue("refresh_token") +
                    "&client_id=" + WarplyDBHelper.getInstance(this).getClientValue("client_id") +
                    "&client_secret=" + WarplyDBHelper.getInstance(this).getClientValue("client_secret");

            // auth_token is always appended: the consumer's UUID when one is loaded, otherwise an
            // empty value.
            if (BaseFragmentActivity.getConsumer() != null)
                tempUrl += "&auth_token=" + BaseFragmentActivity.getConsumer().getUuid();
            else
                tempUrl += "&auth_token=";

            // Opens the built URL in WarpViewActivity through its sessionUrl extra; with no
            // session UUID extra set, that activity loads the URL directly.
            startActivity(WarpViewActivity.createIntentFromURL(this, tempUrl));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Only the coupon spinner drives the layout. Selections in the redemption spinner also
        // reach this method but match no branch.
        if(parent.getId() == mCouponSpinner.getId())
        {
            // Position 1 hides the redemption spinner and the tab analysis block, swaps the inner
            // chart for the second one, and shows only analysis tabs 4 and 5. Any other position,
            // including the first selection a Spinner reports after its adapter is set, restores
            // the redemption spinner, the first chart and tabs 1 to 3.
            if(pos == 1)
            {
                mRedemptionSpinner.setVisibility(View.GONE);
                findViewById(R.id.cl_tab_analysis).setVisibility(View.GONE);
                findViewById(R.id.cl_chart).findViewById(R.id.cl_inner_chart).setVisibility(View.GONE);
                findViewById(R.id.cl_chart).findViewById(R.id.cl_inner_chart2).setVisibility(View.VISIBLE);

                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab).setVisibility(View.GONE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab2).setVisibility(View.GONE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab3).setVisibility(View.GONE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab4).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab5).setVisibility(View.VISIBLE);
            }
            else
            {
                mRedemptionSpinner.setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart).findViewById(R.id.cl_inner_chart).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart).findViewById(R.id.cl_inner_chart2).setVisibility(View.GONE);
                findViewById(R.id.cl_tab_analysis).setVisibility(View.VISIBLE);

                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab2).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab3).setVisibility(View.VISIBLE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab4).setVisibility(View.GONE);
                findViewById(R.id.cl_chart_info).findViewById(R.id.analysis_tab5).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    private void initViews()
    {
        // The name is set only when a consumer is loaded; otherwise the label keeps its layout
        // text.
        if(BaseFragmentActivity.getConsumer() != null)
            mTvUsername.setText(String.format(getResources().getString(R.string.cos_profile_loyalty_name), BaseFragmentActivity.getConsumer().getFirstName(), BaseFragmentActivity.getConsumer().getLastName()));
        mIvBack.setOnClickListener(this);
        mTvAnalysisButton.setOnClickListener(this);

        mRecyclerCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Both rows use the same list from BaseFragmentActivity. The burnt row is built with the
        // extra true argument and gets no click subscription.
        mAdapterCoupons = new HomeCouponAdapter(this, BaseFragmentActivity.getCouponList());
        mRecyclerCoupons.setAdapter(mAdapterCoupons);

        // Each emitted coupon opens CouponInfoActivity with the coupon under the "coupon" extra,
        // the key that screen reads. Errors reach the empty handler and are dropped.
        mAdapterCoupons.getPositionClicks().doOnNext(coupon -> {
            Intent intent = new Intent(LoyaltyActivity.this, CouponInfoActivity.class);
            intent.putExtra("coupon", coupon);
            startActivity(intent);
        }).doOnError(error -> {

        }).subscribe();

        mRecyclerBurntCoupons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        mAdapterBurntCoupons = new HomeCouponAdapter(this, BaseFragmentActivity.getCouponList(), true);
        mRecyclerBurntCoupons.setAdapter(mAdapterBurntCoupons);

        // Spinner entries come from string array resources. Position 1 of the coupon spinner is
        // the one onItemSelected treats specially.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.coupons_array, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_grey);

        mCouponSpinner.setAdapter(adapter);
        mCouponSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.redemption_array, R.layout.spinner_item);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item_sky_blue);

        mRedemptionSpinner.setAdapter(adapter2);
        mRedemptionSpinner.setOnItemSelectedListener(this);

        mTvQuestionnaire.setOnClickListener(this);
    }
}
