/*
 * Drives the SDK's launcher activity under Robolectric against a replacement server that is
 * restarted for each test. The tests cover the Home tab's lists and the pages their items open,
 * the loyalty tab and its wallet, deep links that show a lucky-draw dialog or open bill payment,
 * and a start with a token the server does not know. The helpers treat the fragment in fl_fragment
 * as the current tab and click the first item of one of its lists, returning the intent of the
 * activity that click started. Each activity runs inside try-with-resources, so its controller is
 * closed when the test's block ends.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.fragments.LoyaltyFragment;
import ly.warp.sdk.io.models.Coupon;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static View tab(BaseFragmentActivity activity) {
        // Returns null both before any fragment is attached and while the fragment has no view
        // yet, which lets waitFor poll on it.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        return fragment == null ? null : fragment.getView();
    }

    private static RecyclerView list(View tab, int id) {
        return tab.findViewById(id);
    }

    private static Intent clickItem(BaseFragmentActivity activity, int listId) {
        // Needs the list to be laid out with a holder at position 0; getNextStartedActivity
        // returns null when the click started nothing, and the callers' getComponent would then
        // throw.
        list(tab(activity), listId).findViewHolderForAdapterPosition(0).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheHomeTabWhoseItemsOpenTheirPages() throws Exception {
        JSONObject consumer = TestHost.signIn(mServer, 0);
        Context ctx = TestHost.context();
        // Client id and secret are saved so that they appear as client_id and client_secret in the
        // campaign page's URL checked below.
        WarplyDBHelper.getInstance(ctx).saveClientAccess("cid", "csecret");
        try (ActivityController<BaseFragmentActivity> controller = TestHost.startApp()) {
            BaseFragmentActivity activity = controller.get();
            View home = tab(activity);
            assertEquals("Καλώς ήρθες, Μαρία Παπαδοπούλου!",
                    ((TextView) home.findViewById(R.id.welcome_user_txt)).getText().toString());
            // Counts expected from the server's data for the first consumer, one for each list on
            // the Home tab.
            assertEquals(3, list(home, R.id.rv_home_campaigns).getAdapter().getItemCount());
            assertEquals(3, list(home, R.id.rv_home_coupons).getAdapter().getItemCount());

            Intent page = clickItem(activity, R.id.rv_home_campaigns);
            assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
            // The session URL must match exactly, with its parameters in this order: the base URL
            // and the campaign's page path, then the web id, app uuid, API key, the campaign's
            // session uuid, the saved access and refresh tokens, the client pair saved above, and
            // the consumer's uuid as auth_token.
            assertEquals(WarplyProperty.getBaseUrl(ctx) + "/campaigns/welcome.html?web_id=" + WarpUtils.getWebId(ctx)
                    + "&app_uuid=" + WarplyProperty.getAppUuid(ctx) + "&api_key=" + WarpUtils.getApiKey(ctx)
                    + "&session_uuid=6513270e269e0d37f2a74de452e6b438&access_token=" + consumer.getString("access_token")
                    + "&refresh_token=" + consumer.getString("refresh_token")
                    + "&client_id=cid&client_secret=csecret&auth_token=" + consumer.getString("uuid"),
                    page.getStringExtra("sessionUrl"));

            Intent coupon = clickItem(activity, R.id.rv_home_coupons);
            assertEquals(CouponInfoActivity.class.getName(), coupon.getComponent().getClassName());
            // The coupon travels as a Serializable extra; its code identifies the first coupon
            // shown in the list.
            assertEquals("5207305739092", ((Coupon) coupon.getSerializableExtra("coupon")).getCoupon());
        }
    }

    @Test
    public void loyaltyTabShowsTheConsumerAndOpensTheWallet() throws Exception {
        TestHost.signIn(mServer, 0);
        try (ActivityController<BaseFragmentActivity> controller = TestHost.startApp()) {
            BaseFragmentActivity activity = controller.get();
            activity.findViewById(R.id.menu_loyalty).performClick();
            // Idling runs the tab switch posted to the main looper, so the fragment lookup sees
            // LoyaltyFragment.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof LoyaltyFragment);
            View loyalty = tab(activity);
            assertEquals("Μαρία Παπαδοπούλου", ((TextView) loyalty.findViewById(R.id.tv_name)).getText().toString());
            assertEquals(2, list(loyalty, R.id.rv_deals).getAdapter().getItemCount());

            loyalty.findViewById(R.id.cl_rewards_wallet).performClick();
            assertEquals(LoyaltyActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private static ActivityController<BaseFragmentActivity> open(String link) throws Exception {
        // Unlike startApp, the activity is started with an ACTION_VIEW intent carrying the link,
        // and the wait ends as soon as any tab has a view.
        ActivityController<BaseFragmentActivity> controller = Robolectric.buildActivity(BaseFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        TestHost.waitFor(() -> tab(controller.get()) != null);
        return controller;
    }

    @Test
    public void deepLinksShowTheLuckyDrawDialogOrOpenBillPayment() throws Exception {
        TestHost.signIn(mServer, 0);
        // The participations query value, 3 here, must show up in the dialog's subtitle.
        try (ActivityController<BaseFragmentActivity> controller = open("loyalty://app?participations=3")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Έχεις 3 συμμετοχές στην κλήρωση",
                    ((TextView) dialog.findViewById(R.id.tv_dl_subtitle)).getText().toString());
            dialog.findViewById(R.id.ll_dl_redeem).performClick();
            // Redeeming in the dialog opens the lucky-draw page; only the path is checked here,
            // since the Home test already covers the rest of the URL.
            assertTrue(shadowOf(controller.get()).getNextStartedActivity().getStringExtra("sessionUrl")
                    .contains("/campaigns/lucky_draw.html?web_id="));
        }
        // A second launch, this time with the payment path, must start the bill payment activity.
        try (ActivityController<BaseFragmentActivity> controller = open("loyalty://app/payment")) {
            assertEquals(BillPaymentActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void unknownTokenStillShowsTheHomeTab() throws Exception {
        // This token is absent from the server's data, so consumer requests fail; startApp must
        // still reach a tab with a view, and the loyalty tab must still open.
        WarplyDBHelper.getInstance(TestHost.context()).saveAuthAccess("unknown", "unknown");
        try (ActivityController<BaseFragmentActivity> controller = TestHost.startApp()) {
            controller.get().findViewById(R.id.menu_loyalty).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment) instanceof LoyaltyFragment);
        }
    }
}
