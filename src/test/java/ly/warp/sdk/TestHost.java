package ly.warp.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: the replacement server on the settings' port, the host app's sign-in, and waits
 * for the SDK's worker thread.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Starts the replacement server on its data, where the settings' BaseURL points */
    public static ReplacementServer startServer() throws IOException {
        // Port 18090 must match the settings' BaseURL. Each test stops its server in tearDown, so
        // the next test can start one on the same port. The data path is relative to the working
        // directory.
        return new ReplacementServer(18090, new File("stubs/data/server-data.json"));
    }

    /** Signs in as a consumer of the data, as the host app's sign-in would; returns that consumer */
    public static JSONObject signIn(ReplacementServer server, int index) throws JSONException {
        // The index picks a consumer from the data's "consumers" array. An index out of range
        // throws a JSONException.
        JSONObject consumer = server.getData().getJSONArray("consumers").getJSONObject(index);
        // Only stores the tokens; no request reaches the server here.
        WarplyDBHelper.getInstance(context()).saveAuthAccess(consumer.getString("access_token"),
                consumer.getString("refresh_token"));
        return consumer;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds; fails after 15 s */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms gives 15 s. Each round idles the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the app's launcher activity and waits until its chain has shown the Home tab */
    public static ActivityController<BaseFragmentActivity> startApp() throws InterruptedException {
        ActivityController<BaseFragmentActivity> controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        // Both the fragment and its view are required; the view is null until the fragment has
        // created it.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment) != null
                && controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_fragment).getView() != null);
        return controller;
    }

    /** A receiver that keeps what it is called with */
    public static class Answer<T> implements CallbackReceiver<T> {
        /**
         * A count of 1: the first callback releases await, and a later one only overwrites the
         * fields.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        /**
         * Volatile because the callbacks may run on a thread other than the test's.
         */
        public volatile T result;
        public volatile int errorCode;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            mDone.countDown();
        }

        @Override
        public void onFailure(int errorCode) {
            this.errorCode = errorCode;
            mDone.countDown();
        }

        /** Waits for the call; returns this */
        public Answer<T> await() throws InterruptedException {
            // 15 s, the same limit as waitFor.
            assertTrue("no answer", mDone.await(15, TimeUnit.SECONDS));
            return this;
        }
    }
}
