package ly.warp.sdk.activities;

import android.app.Activity;

/**
 * The base Activity of the SDK's web view activity (WarpViewActivity).
 */
public class WarpBaseActivity extends Activity {
}
