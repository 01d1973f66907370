/*
 * Drives the loyalty wallet, coupon detail and bill payment screens under Robolectric, against a
 * replacement server that setUp starts and tearDown stops for each test. Three of the tests first
 * call TestHost.signIn with the server and 0, then start and close the app through TestHost, and
 * only then build a screen. The coupon test without a barcode builds its own Coupon from JSON and
 * skips both steps. Small helpers read a TextView's text, read the sessionUrl extra of the next
 * activity a screen started, and check which of two groups of chart views is visible.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import ly.warp.sdk.R;
import ly.warp.sdk.TestHost;
import ly.warp.sdk.io.models.Coupon;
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
public class LoyaltyScreensTest {

    /**
     * Replaced in every setUp and stopped in tearDown, so no test reuses the server instance of an
     * earlier test.
     */
    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String text(Activity activity, int id) {
        // The cast assumes the id names a TextView; an id missing from the layout gives null here
        // and the test fails with a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String startedUrl(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so successive calls
        // walk through the started activities in order. If nothing was started it returns null and
        // getStringExtra throws.
        return shadowOf(activity).getNextStartedActivity().getStringExtra("sessionUrl");
    }

    /**
     * With redemptions true, all five redemption views must be VISIBLE and all three coupon views
     * must not be; with false it is the reverse. For example, assertShown(a, false) needs
     * cl_inner_chart2 visible and sp_redemption GONE or INVISIBLE, since anything other than
     * VISIBLE counts as hidden.
     */
    private static void assertShown(Activity activity, boolean redemptions) {
        int[] redemptionViews = {R.id.sp_redemption, R.id.cl_tab_analysis, R.id.cl_inner_chart, R.id.analysis_tab, R.id.analysis_tab3};
        int[] couponViews = {R.id.cl_inner_chart2, R.id.analysis_tab4, R.id.analysis_tab5};
        for (int id : redemptionViews) assertEquals(redemptions, activity.findViewById(id).getVisibility() == View.VISIBLE);
        for (int id : couponViews) assertEquals(!redemptions, activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void walletSwitchesItsChartAndOpensItsPages() throws Exception {
        TestHost.signIn(mServer, 0);
        TestHost.startApp().close();
        try (ActivityController<LoyaltyActivity> controller = Robolectric.buildActivity(LoyaltyActivity.class).setup()) {
            LoyaltyActivity wallet = controller.get();
            assertEquals("Μαρία Παπαδοπούλου", text(wallet, R.id.tv_card_username));
            assertEquals(1, ((RecyclerView) wallet.findViewById(R.id.rv_loyalty_burnt_coupons)).getAdapter().getItemCount());
            Spinner spinner = wallet.findViewById(R.id.sp_coupons);
            spinner.setSelection(1);
            // Idling the main looper lets the pending selection reach the spinner's listener
            // before the visibility checks run.
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(wallet, false);
            // Switching back to position 0 proves the change goes both ways, not just once away
            // from the initial state.
            spinner.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertShown(wallet, true);

            wallet.findViewById(R.id.tv_questionnaire).performClick();
            // Consumes the questionnaire page's intent, so the next getNextStartedActivity call
            // sees the intent from the analysis details click.
            assertTrue(startedUrl(wallet).contains("/campaigns/questionnaire.html?web_id="));
            wallet.findViewById(R.id.tv_analysis_details).performClick();
            assertEquals(CouponTransactionActivity.class.getName(),
                    shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The coupon goes in as the "coupon" extra, and setup() drives the activity to resumed so its
     * views are filled. The caller owns the controller and closes it in try-with-resources.
     */
    private static ActivityController<CouponInfoActivity> couponScreen(Coupon coupon) {
        return Robolectric.buildActivity(CouponInfoActivity.class,
                new Intent(TestHost.context(), CouponInfoActivity.class).putExtra("coupon", coupon)).setup();
    }

    @Test
    public void couponScreenShowsTheCouponAndItsBarcode() throws Exception {
        TestHost.signIn(mServer, 0);
        TestHost.startApp().close();
        // Takes the first coupon from the list BaseFragmentActivity holds after the app start
        // above.
        try (ActivityController<CouponInfoActivity> controller = couponScreen(BaseFragmentActivity.getCouponList().get(0))) {
            CouponInfoActivity screen = controller.get();
            assertEquals("5207305739092", text(screen, R.id.textView16));
            assertEquals("Δωρεάν καφές", text(screen, R.id.textView13));
            assertEquals("Ένας καφές φίλτρου δώρο σε συνεργαζόμενα καταστήματα", text(screen, R.id.textView14));
            assertEquals("Ημερομηνία: 12/01/2026", text(screen, R.id.textView17));
            BitmapDrawable barcode = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_barcode)).getDrawable();
            // The barcode drawable must be a BitmapDrawable 1024 pixels wide.
            assertEquals(1024, barcode.getBitmap().getWidth());
        }
    }

    @Test
    public void couponWithoutAnEan13CodeOpensWithoutABarcode() throws Exception {
        // Only the code and creation time are set, and "ABC-123" is not a 13-digit code. The
        // screen must still open, showing the code, and leave the barcode ImageView with no
        // drawable.
        Coupon coupon = new Coupon(new JSONObject().put("coupon", "ABC-123").put("created", "2026-01-12 10:15:00"));
        try (ActivityController<CouponInfoActivity> controller = couponScreen(coupon)) {
            assertEquals("ABC-123", text(controller.get(), R.id.textView16));
            assertNull(((ImageView) controller.get().findViewById(R.id.iv_barcode)).getDrawable());
        }
    }

    @Test
    public void payShowsTheDialogThenANotificationThatOpensTheLuckyDraw() throws Exception {
        TestHost.signIn(mServer, 0);
        TestHost.startApp().close();
        try (ActivityController<BillPaymentActivity> controller = Robolectric.buildActivity(BillPaymentActivity.class).setup()) {
            BillPaymentActivity bill = controller.get();
            bill.findViewById(R.id.button_pay).performClick();
            // The pay click is expected to show a dialog, and getLatestDialog picks the most
            // recently shown one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(R.id.tv_lucky_draw)).getText().toString().startsWith("My Lucky Day Draw"));
            dialog.findViewById(R.id.constraintLayout).performClick();
            assertTrue(startedUrl(bill).contains("/campaigns/lucky_draw.html?web_id="));

            NotificationManager manager = bill.getSystemService(NotificationManager.class);
            // Two seconds of looper time pass with no notification and one more second brings
            // exactly one. So the post is delayed by more than two seconds and at most three.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            assertEquals(1, posted.size());
            // The notification's content intent is read back from its PendingIntent without
            // sending it, so it can be delivered in two ways below.
            Intent reopen = shadowOf(posted.get(0).contentIntent).getSavedIntent();
            assertEquals(BillPaymentActivity.class.getName(), reopen.getComponent().getClassName());
            // Delivered to the still-running activity through onNewIntent, the same intent must
            // open the lucky draw page again.
            controller.newIntent(reopen);
            assertTrue(startedUrl(bill).contains("/campaigns/lucky_draw.html?web_id="));
            // once the screen is gone, the tap starts it afresh
            try (ActivityController<BillPaymentActivity> fresh = Robolectric.buildActivity(BillPaymentActivity.class, reopen).setup()) {
                // Used as the launch intent of a new activity, the saved intent also leads
                // straight to the lucky draw page.
                assertTrue(startedUrl(fresh.get()).contains("/campaigns/lucky_draw.html?web_id="));
            }
        }
    }
}
