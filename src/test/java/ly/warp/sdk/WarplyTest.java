/*
 * Runs the SDK's requests against a replacement server that is started before each test and
 * stopped after it. The tests check that a signed-in consumer's token fetches that consumer and
 * only that consumer's coupons, that couponsets are filtered to the settings' language, and that
 * an unreachable server fails with the connection error. Each test saves tokens from the server's
 * data, initialises the SDK, issues one request and blocks on a TestHost.Answer until its callback
 * runs.
 */
package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.models.CouponsetsList;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCouponsetsRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WarplyTest {

    private ReplacementServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void registersTheDeviceThenSignsItsRequests() throws Exception {
        // Saves the tokens of the data's first consumer before init, so the consumer request
        // carries them.
        JSONObject consumer = TestHost.signIn(mServer, 0);
        Warply.getInitializer(TestHost.context()).init();

        TestHost.Answer<Consumer> answer = new TestHost.Answer<>();
        WarplyManager.getConsumer(new WarplyConsumerRequest(), answer);

        // await fails the test if no callback comes within 15 s; a failure callback leaves result
        // null, so getUuid would throw here.
        assertEquals(consumer.getString("uuid"), answer.await().result.getUuid());
        assertFalse(WarpUtils.getWebId(TestHost.context()).isEmpty());
        assertNotEquals(WarpUtils.getWebId(TestHost.context()), WarpUtils.getApiKey(TestHost.context()));
    }

    @Test
    public void userCouponsAreTheTokensOwnAndAnUnknownTokenIsRefused() throws Exception {
        JSONArray own = TestHost.signIn(mServer, 1).getJSONArray("coupons");
        Warply.getInitializer(TestHost.context()).init();
        // Double-brace form: the anonymous Answer's initializer issues the request with itself as
        // the receiver, so the call starts while the object is built and await then blocks on it.
        CouponList coupons = new TestHost.Answer<CouponList>() {{
            WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), this);
        }}.await().result;

        assertEquals(own.length(), coupons.size());
        for (int i = 0; i < own.length(); i++) {
            String created = own.getJSONObject(i).getString("created");
            assertEquals(own.getJSONObject(i).getString("coupon"), coupons.get(i).getCoupon());
            // The server's created value starts with yyyy-MM-dd and must come back from the Coupon
            // model reordered as dd/MM/yyyy: characters 8 to 10 are the day, 5 to 7 the month and
            // 0 to 4 the year.
            assertEquals(created.substring(8, 10) + "/" + created.substring(5, 7) + "/" + created.substring(0, 4), coupons.get(i).getCreated());
        }

        // Replacing the saved tokens with ones the server does not know must make the same request
        // fail, with HTTP status 401 passed as the error code.
        WarplyDBHelper.getInstance(TestHost.context()).saveAuthAccess("unknown", "unknown");
        assertEquals(401, new TestHost.Answer<CouponList>() {{
            WarplyManager.getUserCoupons(new WarplyUserCouponsRequest(), this);
        }}.await().errorCode);
    }

    @Test
    public void couponsetsComeInTheSettingsLanguage() throws Exception {
        Warply.getInitializer(TestHost.context()).init();
        String language = WarplyProperty.getLanguage(TestHost.context());
        CouponsetsList couponsets = new TestHost.Answer<CouponsetsList>() {{
            WarplyManager.getCouponsets(new WarplyGetCouponsetsRequest().setLanguage(language), this);
        }}.await().result;

        JSONArray all = mServer.getData().getJSONArray("couponsets");
        int inLanguage = 0;
        for (int i = 0; i < all.length(); i++) {
            if (language.equals(all.getJSONObject(i).getString("language"))) {
                // Only couponsets in this language are matched, in the server's order, each
                // against the next entry of the result; a result that is too short makes get throw
                // here.
                assertEquals(all.getJSONObject(i).getString("uuid"), couponsets.get(inLanguage++).getUuid());
            }
        }
        // Ensures the result holds nothing beyond the matched couponsets; for example, two of five
        // in the language must give a size of exactly two.
        assertEquals(inLanguage, couponsets.size());
    }

    @Test
    public void anUnreachableServerGivesTheConnectionError() throws Exception {
        // Stopped before init, so the SDK's first request already finds nothing listening on the
        // port.
        mServer.stop();
        Warply.getInitializer(TestHost.context()).init();
        // getContext reports through the receiver; errorCode stays 0 unless onFailure runs.
        assertEquals(Warply.ERROR_CONNECTION, new TestHost.Answer<JSONObject>() {{
            Warply.getContext(this);
        }}.await().errorCode);
    }
}
