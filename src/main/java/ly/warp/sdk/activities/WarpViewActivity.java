/*
 * Hosts a WarpView web page inside a layout built in code, with a pulsing logo and a thin progress
 * bar shown while the page loads. onCreate notifies the session manager, builds the views, runs
 * the Warply initializer and then loads the page chosen from the intent; onNewIntent repeats only
 * the loading for a reused instance. The page comes from the session UUID extra when it is
 * non-empty, otherwise from the sessionUrl extra, and the static factory methods build intents
 * with those extras. Opening from a notification source also logs engagement and schedules a
 * delayed background send of the clicked event.
 */
package ly.warp.sdk.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.security.SecureRandom;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import ly.warp.sdk.Warply;
import ly.warp.sdk.services.PushEventsClickedWorkerService;
import ly.warp.sdk.utils.WarpJSONParser;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyPreferences;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.managers.WarplyAnalyticsManager;
import ly.warp.sdk.utils.managers.WarplySessionManager;
import ly.warp.sdk.views.WarpView;

public class WarpViewActivity extends WarpBaseActivity {

    private WarpView mWarpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WarplySessionManager.onCreateActivity(this);
        initViews();
        Warply.getInitializer(this).init();
        // Runs after initViews because loading goes through mWarpView, which initViews creates.
        setPageAccordingToIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so getIntent inside setPageAccordingToIntent reads
        // the new extras instead of the launch ones.
        setIntent(intent);
        setPageAccordingToIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        WarplySessionManager.onStartActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        WarplySessionManager.onStopActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back first walks the web view's history. Only when there is no page to return to does
        // the default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWarpView.canGoBack()) {
            mWarpView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.WHITE);

        // Views stack in the order they are added: the logo, then the full-size web view, then the
        // progress bar on top.
        final ImageView ivLogo = new ImageView(this);
        RelativeLayout.LayoutParams ivLogoParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ivLogoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(ivLogo, ivLogoParams);

        ivLogo.setImageDrawable(WarplyProperty.getProgressDrawable(this));
        ivLogo.startAnimation(WarpUtils.getPulseAnimation());

        mWarpView = new WarpView(this);
        RelativeLayout.LayoutParams warpViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(mWarpView, warpViewParams);

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(WarpUtils.getHorizontalProgressDrawable(WarplyProperty.getProgressColor(this)));

        // The height is 7dp converted to pixels and rounded: at density 3.0 that is 7 * 3 + 0.5 =
        // 21.5, cast to 21 px.
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (7 * getResources().getDisplayMetrics().density + 0.5f));

        mWarpView.setProgressChangeListener(new WarpView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);

                // At 100 the logo and bar both fade out. Any lower value, as when a new page
                // starts loading, shows them again.
                if (progressBar.getProgress() == 100) {
                    WarpUtils.animateVisibility(ivLogo, View.INVISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.INVISIBLE);
                } else {
                    WarpUtils.animateVisibility(ivLogo, View.VISIBLE);
                    WarpUtils.animateVisibility(progressBar, View.VISIBLE);
                }
            }
        });

        root.addView(progressBar, progressBarParams);
        setContentView(root);
    }

    private void setPageAccordingToIntent() {
        Intent intent = getIntent();
        String sessionUUID = intent.getStringExtra("sessionUUID");

        // Push event clicked
        if (intent.hasExtra("source") && intent.getStringExtra("source").equalsIgnoreCase("from_notification_status")) {
            setUpPushEvents(sessionUUID);
        }

        // Clear the cached inbox timestamps when the opened campaign is one of the last received
        if (Warply.INSTANCE.getLastReceivedCampaigns() != null
                && Warply.INSTANCE.getLastReceivedCampaigns().containsUuid(sessionUUID))
            new WarplyPreferences(this).clearInboxLastCachedTimeStamps();

        // A null or empty session UUID falls back to the sessionUrl extra, which
        // createIntentFromURL sets.
        if (!TextUtils.isEmpty(sessionUUID)) {
            mWarpView.loadWarpSessionUUID(sessionUUID);
        } else {
            mWarpView.loadWarpUrl(getIntent().getStringExtra("sessionUrl"));
        }
    }

    /*
    Logs the push engagement and schedules the clicked event to be sent with a random delay once a network is available.
    */
    private void setUpPushEvents(String sessionUUID) {
        WarplyAnalyticsManager.logUserEngagedPush(WarpJSONParser.createJSONObjectFromString("session_uuid", sessionUUID));
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // The work runs only once a network is connected, and not before the random delay in
        // minutes has passed.
        OneTimeWorkRequest sendEvent = new OneTimeWorkRequest.Builder(PushEventsClickedWorkerService.class)
                .setConstraints(constraints)
                .setInitialDelay(defineRandomStart(), TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance().enqueue(sendEvent);
    }

    private int defineRandomStart() {
        // Random delay between 20 and 60 minutes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The upper bound of nextInt is exclusive, so 60 + 1 yields 20 to 60 inclusive.
            return ThreadLocalRandom.current().nextInt(20, 60 + 1);
        } else {
            SecureRandom rand = new SecureRandom();
            // nextInt(41) yields 0 to 40, so adding 20 gives the same range of 20 to 60.
            return rand.nextInt((60 - 20) + 1) + 20;
        }
    }

    /**
     * source is stored only when non-empty. setPageAccordingToIntent treats
     * "from_notification_status" as an open from a notification.
     */
    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID, String source) {
        Intent intent = new Intent(context, WarpViewActivity.class);
        intent.putExtra("sessionUUID", sessionUUID);
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("source", source);
        }
        return intent;
    }

    public static Intent createIntentFromSessionUUID(Context context, String sessionUUID) {
        return createIntentFromSessionUUID(context, sessionUUID, null);
    }

    /**
     * Sets only sessionUrl, so the opened activity loads this URL because no session UUID is
     * present.
     */
    public static Intent createIntentFromURL(Context context, String url) {
        return new Intent(context, WarpViewActivity.class)
                .putExtra("sessionUrl", url);
    }
}
