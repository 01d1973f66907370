package ly.warp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.Consumer;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.managers.WarplyManager;
import ly.warp.stubs.ReplacementServer;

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
        JSONObject consumer = TestHost.signIn(mServer, 0);
        Warply.getInitializer(TestHost.context()).init();

        TestHost.Answer<Consumer> answer = new TestHost.Answer<>();
        WarplyManager.getConsumer(new WarplyConsumerRequest(), answer);

        assertEquals(consumer.getString("uuid"), answer.await().result.getUuid());
        assertFalse(WarpUtils.getWebId(TestHost.context()).isEmpty());
        assertNotEquals(WarpUtils.getWebId(TestHost.context()), WarpUtils.getApiKey(TestHost.context()));
    }

    @Test
    public void inboxAnswersFromTheCacheUntilItIsCleared() throws Exception {
        Warply.getInitializer(TestHost.context()).init();
        CampaignList first = new TestHost.Answer<CampaignList>() {{
            Warply.getInbox(new WarplyInboxRequest().setUseCache(true), this);
        }}.await().result;
        assertEquals(mServer.getData().getJSONArray("campaigns").length(), first.size());

        TestHost.Answer<CampaignList> cached = new TestHost.Answer<>();
        Warply.getInbox(new WarplyInboxRequest().setUseCache(true), cached);
        assertSame(first, cached.await().result);
    }
}
