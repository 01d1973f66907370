/*
 * Exercises the web view screen WarpViewActivity builds: the URL and loyalty-web-id header it
 * loads, how its WebViewClient routes link schemes, its geolocation prompt, the work queued when a
 * page is opened from a notification, and when opening a page clears the inbox cache. setUp starts
 * the replacement server, initializes Warply and blocks until a web id is stored, because header
 * and event assertions compare against that id. Events sent by the SDK are read back from the
 * server through event(), which polls until one with the wanted page_id arrives.
 */
package ly.warp.sdk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.views.WarpView;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WarpViewActivityTest {

    /**
     * Opening UUID is expected to clear the inbox cache and OTHER_UUID to leave it, as the last
     * test shows; both are also used as push-opened sessions.
     */
    private static final String UUID = "4fc2865e32bd4d5495a3dfdf1472da7f";
    private static final String OTHER_UUID = "not-in-the-inbox";

    private ReplacementServer mServer;
    private final Context mContext = TestHost.context();

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
        Warply.getInitializer(mContext).init();
        // Later assertions read the web id, so each test starts only once it is non-empty.
        TestHost.waitFor(() -> !WarpUtils.getWebId(mContext).isEmpty());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds and resumes the activity, then returns the first WarpView among the children of the
     * content view's first child.
     */
    private static WarpView open(Intent intent) {
        Activity activity = Robolectric.buildActivity(WarpViewActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; ; i++) {
            if (root.getChildAt(i) instanceof WarpView) return (WarpView) root.getChildAt(i);
        }
    }

    private JSONObject event(String pageId) throws InterruptedException {
        // Events may reach the server after the call that caused them, so this waits for a match
        // and then returns the first one recorded.
        TestHost.waitFor(() -> mServer.getEvents().stream().anyMatch(e -> pageId.equals(e.optString("page_id"))));
        return mServer.getEvents().stream().filter(e -> pageId.equals(e.optString("page_id"))).findFirst().get();
    }

    @Test
    public void loadsTheUrlOrTheSessionPageWithTheWebId() {
        String url = WarplyProperty.getBaseUrl(mContext) + "/campaigns/x.html";
        ShadowWebView page = shadowOf(open(WarpViewActivity.createIntentFromURL(mContext, url)));
        // A plain URL is loaded unchanged, with the web id sent in the loyalty-web-id header.
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals(WarpUtils.getWebId(mContext), page.getLastAdditionalHttpHeaders().get("loyalty-web-id"));

        page = shadowOf(open(WarpViewActivity.createIntentFromSessionUUID(mContext, UUID)));
        // A session UUID becomes the base URL plus "/api/session/" plus the UUID, with the same
        // header.
        assertEquals(WarplyProperty.getBaseUrl(mContext) + "/api/session/" + UUID, page.getLastLoadedUrl());
        assertEquals(WarpUtils.getWebId(mContext), page.getLastAdditionalHttpHeaders().get("loyalty-web-id"));
    }

    @Test
    public void pageLinksStartTheirIntentsAndLogEvents() throws Exception {
        WarpView view = open(WarpViewActivity.createIntentFromSessionUUID(mContext, UUID));
        WebViewClient client = shadowOf(view).getWebViewClient();
        Activity activity = (Activity) view.getContext();

        // Returning true means the client handled the link itself instead of loading it. A tel
        // link starts ACTION_DIAL with the same data and logs a TEL event carrying the session
        // UUID.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:2101234567"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2101234567", dial.getDataString());
        assertEquals(UUID, event("TEL").getJSONObject("action_metadata").getString("session_uuid"));

        assertTrue(client.shouldOverrideUrlLoading(view, "sms:2101234567?body=Hi"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The query is cut off the data, and its body parameter moves to the sms_body extra.
        assertEquals("sms:2101234567", sms.getDataString());
        assertEquals("Hi", sms.getStringExtra("sms_body"));

        // The address goes into the EXTRA_EMAIL array and the subject and body come from the
        // query. The body is percent-decoded, so "-20%25%20off" arrives as "-20% off".
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:info@example.com?subject=Books&body=-20%25%20off"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Books", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("-20% off", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(UUID, event("MAIL_TO").getJSONObject("action_metadata").getString("session_uuid"));

        // Web links return false so the WebView loads them itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An app-scheme link is handed on as ACTION_VIEW with the same data.
        assertTrue(client.shouldOverrideUrlLoading(view, "loyalty://app/payment"));
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("loyalty://app/payment", deepLink.getDataString());
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllows() {
        WebChromeClient chrome = shadowOf(open(WarpViewActivity.createIntentFromSessionUUID(mContext, UUID))).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        // Negative is clicked first and positive second, so the answers must come out false then
        // true, and the prompt never asks to keep the choice.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            int asked = answers.size();
            chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> {
                assertFalse(retain);
                answers.add(allow);
            });
            // The callback must not fire while the dialog is only showing; asked holds the count
            // from before the prompt.
            assertEquals("no answer before the user's", asked, answers.size());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void pushOpenedPagesQueueEventsTheWorkersSendOnce() throws Exception {
        // Two threads, so that the two works run together as they do on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build());
        // Each open with source from_notification_status should enqueue one piece of work tagged
        // with PushEventsClickedWorkerService's class name, two in total.
        open(WarpViewActivity.createIntentFromSessionUUID(mContext, UUID, "from_notification_status"));
        open(WarpViewActivity.createIntentFromSessionUUID(mContext, OTHER_UUID, "from_notification_status"));

        WorkManager workManager = WorkManager.getInstance(mContext);
        List<WorkInfo> works = workManager.getWorkInfosByTag(PushEventsClickedWorkerService.class.getName()).get();
        assertEquals(2, works.size());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(mContext);
        for (WorkInfo work : works) {
            long delay = work.getInitialDelayMillis();
            // Each piece of work waits between 20 and 60 minutes, inclusive, and needs a connected
            // network; the test driver then clears the delay and then the constraints.
            assertTrue(delay >= TimeUnit.MINUTES.toMillis(20) && delay <= TimeUnit.MINUTES.toMillis(60));
            assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
            driver.setInitialDelayMet(work.getId());
        }
        for (WorkInfo work : works) driver.setAllConstraintsMet(work.getId());
        // Exceptions from the future are rethrown as AssertionError so they fail the test instead
        // of being swallowed by the lambda.
        TestHost.waitFor(() -> works.stream().allMatch(work -> {
            try {
                return workManager.getWorkInfoById(work.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));

        // Exactly one NB_PushAck event per session must reach the server. Sorting makes the order
        // fixed: "4fc2…" sorts before "not-…" because the digit 4 comes before the letter n.
        assertEquals(Arrays.asList(UUID, OTHER_UUID), mServer.getEvents().stream()
                .filter(e -> "NB_PushAck".equals(e.optString("page_id")))
                .map(e -> e.optJSONObject("action_metadata").optString("session_uuid")).sorted().collect(Collectors.toList()));
    }

    @Test
    public void openingALastInboxCampaignClearsTheInboxCache() throws Exception {
        // The cache is turned on, so a repeat request may return the same CampaignList instance.
        WarplyInboxRequest request = new WarplyInboxRequest().setUseCache(true);
        TestHost.Answer<CampaignList> first = new TestHost.Answer<>();
        Warply.getInbox(request, first);
        CampaignList campaigns = first.await().result;

        open(WarpViewActivity.createIntentFromSessionUUID(mContext, OTHER_UUID));
        TestHost.Answer<CampaignList> cached = new TestHost.Answer<>();
        Warply.getInbox(request, cached);
        // After opening OTHER_UUID the cached list is still served, and assertSame checks that it
        // is the identical object.
        assertSame(campaigns, cached.await().result);

        open(WarpViewActivity.createIntentFromSessionUUID(mContext, UUID));
        TestHost.Answer<CampaignList> fetched = new TestHost.Answer<>();
        Warply.getInbox(request, fetched);
        // After opening UUID the cache has been cleared, so the answer is a newly fetched list.
        assertNotSame(campaigns, fetched.await().result);
    }
}
