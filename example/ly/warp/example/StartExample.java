/*
 * Plays the host app against the SDK in one Robolectric test, in an order that matters: it builds
 * a ReplacementServer from a JSON data file, stores the first consumer's tokens in the SDK
 * database before any activity exists, then launches BaseFragmentActivity. It polls until the
 * fragment in R.id.fl_fragment has a view, reads the welcome text and the item counts of two lists
 * from that view, and draws the window into a PNG. The server is stopped in a finally block
 * whether the test passes or fails.
 */
package ly.warp.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.io.FileOutputStream;

import ly.warp.sdk.R;
import ly.warp.sdk.activities.BaseFragmentActivity;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.stubs.ReplacementServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host app's part only. Starts the replacement server on its data, signs in
 * as the data's first consumer, launches BaseFragmentActivity, prints what the Home tab shows and
 * saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        // Built with a port number and the data file; getData later gives the parsed file, and
        // stop is called in the finally block below.
        ReplacementServer server = new ReplacementServer(18090, new File("stubs/data/server-data.json"));
        Application app = RuntimeEnvironment.getApplication();
        // Gives WorkManager a test instance, so any WorkManager.getInstance call made while the
        // activity starts finds one instead of throwing.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        // The host app's sign-in hands the SDK the consumer's tokens
        JSONObject consumer = server.getData().getJSONArray("consumers").getJSONObject(0);
        // Saved before the activity is built, so any request made on its behalf with the user flag
        // can read the access token from the database.
        WarplyDBHelper.getInstance(app).saveAuthAccess(consumer.getString("access_token"), consumer.getString("refresh_token"));

        // setup drives the activity through create, start and resume; the controller is closed
        // when the block ends.
        try (ActivityController<BaseFragmentActivity> controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup()) {
            BaseFragmentActivity activity = controller.get();
            Fragment home = null;
            // Polls for at most 300 × 50 ms, about 15 s; the loop ends as soon as the fragment
            // exists and has a view.
            for (int i = 0; i < 300 && (home == null || home.getView() == null); i++) {
                Thread.sleep(50);
                // Answers delivered from other threads are posted to the main looper, and under
                // Robolectric they run only when that looper is idled here.
                shadowOf(Looper.getMainLooper()).idle();
                home = activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
            }
            if (home == null || home.getView() == null) throw new AssertionError("the Home tab was not shown");
            View view = home.getView();
            System.out.println("Home tab: " + ((TextView) view.findViewById(R.id.welcome_user_txt)).getText());
            System.out.println("  homescreen campaigns: " + ((RecyclerView) view.findViewById(R.id.rv_home_campaigns)).getAdapter().getItemCount());
            System.out.println("  coupons: " + ((RecyclerView) view.findViewById(R.id.rv_home_coupons)).getAdapter().getItemCount());

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, set by the w360dp-h740dp qualifiers; the
            // NATIVE graphics mode makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/home.png");
            // Creates target/screenshots under the working directory when it is missing, so the
            // stream below can open the file.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
