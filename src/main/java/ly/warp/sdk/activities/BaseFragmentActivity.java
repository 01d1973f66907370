/*
 * Loads the consumer, inbox campaigns, couponsets and user coupons through a chain of callbacks,
 * where each success starts the next request, and then builds the bottom-tab screen. The chain
 * starts on a background thread in onCreate. Every failure, and the last success, posts initViews
 * to the main looper, so the views are built when the chain ends, at whatever stage it stops.
 * Results live in static fields, which other screens such as BillPaymentActivity read through the
 * static getters. initViews also handles the launching deep link, which can show a participations
 * dialog or open the bill payment screen.
 */
package ly.warp.sdk.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.HashMap;

import ly.warp.sdk.R;
import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.fragments.HomeFragment;
import ly.warp.sdk.fragments.LoyaltyFragment;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.Couponset;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;

public class BaseFragmentActivity extends FragmentActivity implements NavigationBarView.OnItemSelectedListener
{

    /**
     * Found in onCreate, but its listener is attached only in initViews, so tab taps have no
     * effect until the loading chain has ended.
     */
    private BottomNavigationView mBottomNavigationView;
    private Fragment             mFragmentToSet = null;
    /**
     * Static and shared across screens; it stays null until the consumer request succeeds, and the
     * lucky-draw URLs then send an empty auth_token.
     */
    private static Consumer mConsumer;
    /**
     * Campaigns grouped by trimmed offer category, cleared and refilled on each inbox success; the
     * "lucky_draw" group feeds every lucky-draw URL in both activities.
     */
    private static HashMap<String, CampaignList> mUniqueCampaignList = new HashMap<>();
    /**
     * Coupons enriched with couponset data; cleared before each refill, so it holds only the
     * latest successful load.
     */
    private static CouponList                    mCouponList         = new CouponList();
    /**
     * Instance field that carries couponsets from the couponsets callback to the user coupons
     * callback, where coupons are matched against it.
     */
    private        CouponsetsList                mCouponsetsList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WarplySessionManager.onCreateActivity(this);

        setContentView(R.layout.activity_base_fragment);
        mBottomNavigationView = findViewById(R.id.bt_tabs);

        // Consumer, inbox, couponsets and user coupons are loaded in a chain; the views are set up at
        // its end, or with what is loaded when a request fails
        Thread thread = new Thread(() ->
        {
            if (!Thread.currentThread()
                    .isInterrupted())
            {
                // First link of the chain; the receivers below decide whether to continue to the
                // next request or to build the views.
                WarplyManager.getConsumer(new WarplyConsumerRequest(), mConsumerReceiver);
            }
        });
        thread.start();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        WarplySessionManager.onStartActivity(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        WarplySessionManager.onStopActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Each tap builds a fresh fragment and replaces the container, adding the change to the
        // back stack so Back returns to the previous tab. Returning true shows the item as
        // selected; any other id returns false and leaves the selection unchanged.
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_loyalty)
        {
            mFragmentToSet = LoyaltyFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment, mFragmentToSet)
                    .addToBackStack(null)
                    .commit();
            return true;
        }

        if (itemId == R.id.menu_home)
        {
            mFragmentToSet = HomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_fragment, mFragmentToSet)
                    .addToBackStack(null)
                    .commit();
            return true;
        }

        return false;
    }

    /**
     * The two checks are independent: a URI with path "/payment" and a "participations" query
     * shows the dialog and also starts BillPaymentActivity. For example, "?participations=5" puts
     * "5" into the dialog title.
     */
    private void handleIntent(Intent intent)
    {
        final Uri data = intent.getData();
        if (data != null)
        {
            if (intent.getData()
                    .getQueryParameterNames()
                    .size() > 0)
            {
                if (intent.getData()
                        .getQueryParameterNames()
                        .contains("participations"))
                {
                    String parameter = String.valueOf(intent.getData()
                            .getQueryParameter("participations"));
                    showDialog(parameter);
                }
            }
            if (data.getPath()
                    .equals("/payment"))
            {
                Intent intentBill = new Intent(this, BillPaymentActivity.class);
                startActivity(intentBill);
            }
        }
    }

    /**
     * Formats the deep-link value into the title, and makes the redeem row open the first
     * lucky_draw campaign in WarpViewActivity.
     */
    private void showDialog(String parameter)
    {
        final Dialog dialog = new Dialog(this, R.style.PopUpDialog);
        dialog.setContentView(R.layout.dl_dialog);
        dialog.getWindow()
                .setBackgroundDrawableResource(R.drawable.banner_border_white);
        dialog.show();

        final TextView tvDlTitle = dialog.findViewById(R.id.tv_dl_subtitle);
        final LinearLayout llRedeem = dialog.findViewById(R.id.ll_dl_redeem);

        tvDlTitle.setText(String.format(getResources().getString(R.string.cos_dl_title), parameter));

        llRedeem.setOnClickListener(view ->
        {
            // With no lucky_draw campaign loaded, for example after a failed inbox request, the
            // tap does nothing and the dialog stays open.
            if (mUniqueCampaignList != null &&
                    !mUniqueCampaignList.isEmpty() &&
                    mUniqueCampaignList.containsKey("lucky_draw") &&
                    mUniqueCampaignList.get("lucky_draw")
                            .size() > 0)
            {
                String tempUrl = mUniqueCampaignList.get("lucky_draw")
                        .get(0)
                        .getIndexUrl();
                // The query carries web id, app UUID, API key, the campaign's session UUID and the
                // stored auth and client values, in the same layout used by BillPaymentActivity.
                tempUrl += "?web_id=" + WarpUtils.getWebId(this) +
                        "&app_uuid=" + WarplyProperty.getAppUuid(this) +
                        "&api_key=" + WarpUtils.getApiKey(this) +
                        "&session_uuid=" + mUniqueCampaignList.get("lucky_draw")
                        .get(0)
                        .getSessionUUID() +
                        "&access_token=" + WarplyDBHelper.getInstance(this)
                        .getAuthValue("access_token") +
                        "&refresh_token=" + WarplyDBHelper.getInstance(this)
                        .getAuthValue("refresh_token") +
                        "&client_id=" + WarplyDBHelper.getInstance(this)
                        .getClientValue("client_id") +
                        "&client_secret=" + WarplyDBHelper.getInstance(this)
                        .getClientValue("client_secret");

                if (mConsumer != null)
                    tempUrl += "&auth_token=" + mConsumer.getUuid();
                else
                    tempUrl += "&auth_token=";
                final Intent intent = WarpViewActivity.createIntentFromURL(this, tempUrl);
                startActivity(intent);
                // Dismissed only after the web view has been launched, so a guarded-out tap keeps
                // the dialog visible.
                dialog.dismiss();
            }
        });
    }

    /**
     * These getters return the static references themselves, so callers see later refills of the
     * same objects.
     */
    public static Consumer getConsumer()
    {
        return mConsumer;
    }

    public static HashMap<String, CampaignList> getUniqueCampaignList()
    {
        return mUniqueCampaignList;
    }

    public static CouponList getCouponList()
    {
        return mCouponList;
    }

    /**
     * Runs on the main thread once per chain. The first fragment uses add without the back stack,
     * so it stays as the base under later tab replacements.
     */
    private void initViews()
    {
        handleIntent(getIntent());

        mFragmentToSet = HomeFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_fragment, mFragmentToSet)
                .commit();
        // Set before the listener is attached, so this selection does not call
        // onNavigationItemSelected and does not create a second HomeFragment.
        mBottomNavigationView.setSelectedItemId(R.id.menu_home);
        mBottomNavigationView.setOnItemSelectedListener(this);
    }

    private final CallbackReceiver<Consumer> mConsumerReceiver = new CallbackReceiver<Consumer>()
    {

        @Override
        public void onSuccess(Consumer result)
        {
            mConsumer = result;
            // Caching is turned off, so the campaign groups are always rebuilt from a fresh inbox
            // response.
            Warply.getInbox(new WarplyInboxRequest().setUseCache(false), mInboxReceiver);
        }

        @Override
        public void onFailure(int errorCode)
        {
            Thread.currentThread()
                    .interrupt();
            // Ends the chain; fragment and view work must run on the UI thread, whichever thread
            // delivered this callback.
            new Handler(Looper.getMainLooper()).post(BaseFragmentActivity.this::initViews);
        }
    };

    private final CallbackReceiver<CampaignList> mInboxReceiver = new CallbackReceiver<CampaignList>()
    {

        @Override
        public void onSuccess(CampaignList result)
        {
            // Grouping key is the trimmed category, so "lucky_draw " and "lucky_draw" fall into
            // one list; order within a list follows the inbox order.
            mUniqueCampaignList.clear();
            for (Campaign campaign : result)
            {
                if (mUniqueCampaignList.containsKey(campaign.getOfferCategory()
                        .trim()))
                {
                    CampaignList tempCampaignList = mUniqueCampaignList.get(campaign.getOfferCategory()
                            .trim());
                    tempCampaignList.add(campaign);
                    mUniqueCampaignList.put(campaign.getOfferCategory()
                            .trim(), tempCampaignList);
                }
                else
                {
                    CampaignList tempCampaignList = new CampaignList();
                    tempCampaignList.add(campaign);
                    mUniqueCampaignList.put(campaign.getOfferCategory()
                            .trim(), tempCampaignList);
                }
            }

            // Requests couponsets in the app's language; their names and descriptions are copied
            // onto coupons in the next step.
            WarplyManager.getCouponsets(new WarplyGetCouponsetsRequest().setLanguage(WarplyProperty.getLanguage(BaseFragmentActivity.this)), mCouponsetsReceiver);
        }

        @Override
        public void onFailure(int errorCode)
        {
            Thread.currentThread()
                    .interrupt();
            new Handler(Looper.getMainLooper()).post(BaseFragmentActivity.this::initViews);
        }
    };

    private CallbackReceiver<CouponsetsList> mCouponsetsReceiver = new CallbackReceiver<CouponsetsList>()
    {

        @Override
        public void onSuccess(CouponsetsList result)
        {
            mCouponsetsList = result;
            WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), mUserCouponsReceiver);
        }

        @Override
        public void onFailure(int errorCode)
        {
            Thread.currentThread()
                    .interrupt();
            new Handler(Looper.getMainLooper()).post(BaseFragmentActivity.this::initViews);
        }
    };

    private final CallbackReceiver<CouponList> mUserCouponsReceiver = new CallbackReceiver<CouponList>()
    {

        @Override
        public void onSuccess(CouponList result)
        {
            // Each coupon is checked against every couponset. A match copies the short
            // description, preview image and name onto the coupon and adds it, and coupons with no
            // matching couponset are left out.
            mCouponList.clear();
            for (Coupon coupon : result)
            {
                for (Couponset couponset : mCouponsetsList)
                {
                    if (coupon.getCouponsetUuid()
                            .equals(couponset.getUuid()))
                    {
                        coupon.setDescription(couponset.getShortDescription());
                        coupon.setImage(couponset.getImgPreview());
                        coupon.setName(couponset.getName());
                        mCouponList.add(coupon);
                    }
                }
            }
            Thread.currentThread()
                    .interrupt();
            new Handler(Looper.getMainLooper()).post(BaseFragmentActivity.this::initViews);
        }

        @Override
        public void onFailure(int errorCode)
        {
            Thread.currentThread()
                    .interrupt();
            new Handler(Looper.getMainLooper()).post(BaseFragmentActivity.this::initViews);
        }
    };

}
