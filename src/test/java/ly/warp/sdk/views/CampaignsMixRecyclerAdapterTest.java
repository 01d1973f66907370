/*
 * Tests an adapter that mixes inbox campaigns into an app's own RecyclerView list, against a
 * ReplacementServer started for each test. The app list has 10 rows described as "item n", and
 * Holder describes a campaign by its session UUID. settle idles the main looper and records the
 * description at each visible adapter position. The first test scrolls through the whole mixed
 * list and checks where campaigns land, that a click opens WarpViewActivity, that seen and click
 * events reach the server, and that a change in the app list reaches the mix's observers. The
 * second test checks that an inbox failure leaves only the app's rows.
 */
package ly.warp.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import ly.warp.sdk.TestHost;
import ly.warp.sdk.Warply;
import ly.warp.sdk.activities.WarpViewActivity;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;
import ly.warp.sdk.io.models.Campaign;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.request.WarplyInboxRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.views.adapters.mix.CampaignsMixRecyclerAdapter;
import ly.warp.stubs.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignsMixRecyclerAdapterTest {

    private ReplacementServer mServer;
    private Activity mActivity;
    private RecyclerView mRecycler;
    private final Map<Integer, String> mShown = new TreeMap<>();

    /**
     * Campaign row of fixed 100 px height, the same as the app rows, so each scroll of 100 px
     * moves exactly one row.
     */
    public static class Holder extends CampaignItemViewHolder {
        public Holder(ViewGroup parent) {
            super(new FrameLayout(parent.getContext()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        }

        @Override
        protected void setData(Campaign campaign, int position) {
            itemView.setContentDescription(campaign.getSessionUUID());
        }
    }

    /**
     * The app's own list: always 10 rows, each 100 px high.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mItems = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView item = new TextView(parent.getContext());
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setContentDescription("item " + position);
        }

        @Override
        public int getItemCount() {
            return 10;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mRecycler = new RecyclerView(mActivity);
        mRecycler.setLayoutManager(new LinearLayoutManager(mActivity));
        // The recycler is 300 px high, so about three 100 px rows are laid out at a time and
        // settle sees only those.
        mActivity.setContentView(mRecycler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Lets the debounced updates and layouts run, then notes what each shown position holds */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        mShown.clear();
        for (int i = 0; i < mRecycler.getChildCount(); i++) {
            View child = mRecycler.getChildAt(i);
            // Keyed by adapter position, so the TreeMap gives the rows in list order whatever the
            // child order.
            mShown.put(mRecycler.getChildAdapterPosition(child), String.valueOf(child.getContentDescription()));
        }
    }

    /**
     * Gives the session_uuid from the action_metadata of each server event with that event_id, in
     * arrival order.
     */
    private List<String> events(String eventId) {
        return mServer.getEvents().stream().filter(e -> eventId.equals(e.optString("event_id")))
                .map(e -> e.optJSONObject("action_metadata").optString("session_uuid")).collect(Collectors.toList());
    }

    @Test
    public void mixesCampaignsIntoTheAppsListAndLogsThem() throws Exception {
        // With bounds 1 and 3, the expected list below puts c0 after one app row (position 1) and
        // then one campaign after every three app rows (positions 5 and 9). That makes 10 + 3 = 13
        // rows.
        CampaignsMixRecyclerAdapter<Holder> mix = new CampaignsMixRecyclerAdapter.Builder<>(mRecycler,
                new WarplyInboxRequest(), Holder.class, mItems).setMixBounds(1, 3).adapt();
        TestHost.waitFor(() -> mix.getCampaigns() != null);

        Map<Integer, String> all = new TreeMap<>();
        // Twenty steps of 100 px cover more than the 13 rows, so merging each snapshot into all
        // records every position.
        for (int i = 0; i < 20; i++) {
            settle();
            all.putAll(mShown);
            mRecycler.scrollBy(0, 100);
        }
        CampaignList c = mix.getCampaigns();
        String c0 = c.get(0).getSessionUUID(), c1 = c.get(1).getSessionUUID(), c2 = c.get(2).getSessionUUID();
        assertEquals(Arrays.asList("item 0", c0, "item 1", "item 2", "item 3", c1, "item 4", "item 5", "item 6",
                c2, "item 7", "item 8", "item 9"), new ArrayList<>(all.values()));
        assertEquals(13, mix.getItemCount());

        // Back at the top, child 1 is at position 1, which is c0.
        mRecycler.scrollBy(0, -2000);
        settle();
        mRecycler.getChildAt(1).performClick();
        Intent page = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WarpViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(c0, page.getStringExtra("sessionUUID"));
        TestHost.waitFor(() -> !events("NB_CAMPAIGN_CLICK").isEmpty());
        assertEquals(Arrays.asList(c0), events("NB_CAMPAIGN_CLICK"));
        // Each of the three campaigns is logged as seen exactly once, in list order, although
        // scrolling laid them out repeatedly.
        assertEquals(Arrays.asList(c0, c1, c2), events("NB_CAMPAIGN_SEEN"));

        // the app's list notices a changed item, and so does the mixed list
        AtomicInteger changes = new AtomicInteger();
        mix.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        // Only onChanged is counted, so the test expects the mix to pass the app's single-row
        // change on as a whole-data change.
        mItems.notifyItemChanged(3);
        assertEquals(1, changes.get());
    }

    @Test
    public void failedInboxCollapsesToTheAppsItems() throws Exception {
        // No holder class is given here; CampaignItemWebHolder is only the type argument.
        CampaignsMixRecyclerAdapter<CampaignItemWebHolder> mix = new CampaignsMixRecyclerAdapter.Builder<CampaignItemWebHolder>(mRecycler,
                new WarplyInboxRequest(), mItems).setMixBounds(0, 1).adapt();
        AtomicInteger failures = new AtomicInteger();
        AtomicInteger code = new AtomicInteger();
        mix.setCampaignsListener(new SimpleCallbackReceiver<CampaignList>() {
            @Override
            public void onSuccess(CampaignList result) {
            }

            @Override
            public void onFailure(int errorCode) {
                code.set(errorCode);
                failures.incrementAndGet();
            }
        });
        // More than 10 rows means the campaigns have been mixed in.
        TestHost.waitFor(() -> {
            settle();
            return mix.getItemCount() > 10;
        });

        // The server refuses an unregistered web id with 403, so the next inbox update fails.
        WarpUtils.setWebId(TestHost.context(), "unknown");
        mix.updateCampaigns(new WarplyInboxRequest());
        TestHost.waitFor(() -> {
            settle();
            return code.get() == 403;
        });
        // Two more settles let any update that was queued after the failure run and lay out.
        settle();
        settle();
        // A request behind any the list made, so their answers are in
        new TestHost.Answer<CampaignList>() {{
            Warply.getInbox(new WarplyInboxRequest(), this);
        }}.await();
        // The listener hears the failure only once, and the mix falls back to the app's 10 rows,
        // with no campaign at the top.
        assertEquals(1, failures.get());
        assertEquals(10, mix.getItemCount());
        assertEquals(Arrays.asList("item 0", "item 1", "item 2"), new ArrayList<>(mShown.values()));
        // The test expects Warply to keep the 10 campaigns from the earlier success, since neither
        // failing request replaces them.
        assertEquals(10, Warply.INSTANCE.getLastReceivedCampaigns().size());
    }
}
