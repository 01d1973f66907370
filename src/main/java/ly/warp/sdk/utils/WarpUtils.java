package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Helpers of the SDK: the device's keys from the registration, logging and view animations.
 */
public class WarpUtils {

    private static final String TAG = "WarpSDK";
    private static final String KEY_WEB_ID = "web_id";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_REGISTRATION_GCM = "registration_gcm";

    /**
     * This is the same file WarplyPreferences uses. Keys here must not clash with app_status or
     * the inbox_last_cached_ prefix.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(WarplyPreferences.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the web id the server gave this device, empty before the registration
     */
    public static String getWebId(Context context) {
        // Returns "" rather than null when nothing is saved.
        return getPreferences(context).getString(KEY_WEB_ID, "");
    }

    /**
     * Saves the web id the server gave this device.
     */
    public static void setWebId(Context context, String webId) {
        // apply writes to disk later. A read in this process right after it still sees the new
        // value.
        getPreferences(context).edit().putString(KEY_WEB_ID, webId).apply();
    }

    /**
     * @return the api key the server gave this device, empty before the registration
     */
    public static String getApiKey(Context context) {
        return getPreferences(context).getString(KEY_API_KEY, "");
    }

    /**
     * Saves the api key the server gave this device.
     */
    public static void setApiKey(Context context, String apiKey) {
        getPreferences(context).edit().putString(KEY_API_KEY, apiKey).apply();
    }

    /**
     * @return the saved push token, empty until one is given
     */
    public static String getRegistrationGCM(Context context) {
        return getPreferences(context).getString(KEY_REGISTRATION_GCM, "");
    }

    /**
     * Logs a debug message.
     */
    public static void log(String message) {
        if (WarpConstants.DEBUG) Log.i(TAG, message);
    }

    /**
     * Logs a debug message with its cause.
     */
    public static void log(String message, Throwable throwable) {
        if (WarpConstants.DEBUG) Log.i(TAG, message, throwable);
    }

    /**
     * Logs a warning with its cause.
     */
    public static void warn(String message, Throwable throwable) {
        // Unlike log, warnings are written even when DEBUG is off.
        Log.w(TAG, message, throwable);
    }

    /**
     * @return an endless pulse of a view around its centre
     */
    public static Animation getPulseAnimation() {
        // Scales to 120% and back. The 0.5 pivots keep the view's centre still.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each direction takes 800 ms, so one full pulse lasts 1.6 s. It never stops on its own,
        // so the caller has to clear it.
        pulse.setDuration(800);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        return pulse;
    }

    /**
     * @return a progress drawable of a horizontal ProgressBar, filled with the color
     */
    public static Drawable getHorizontalProgressDrawable(int color) {
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(color), Gravity.START, ClipDrawable.HORIZONTAL)});
        // ProgressBar finds its layers by these ids. The clip layer at index 1 is the one that
        // grows with the progress.
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        return drawable;
    }

    /**
     * Fades a view in or out to the visibility, unless it has it already.
     */
    public static void animateVisibility(final View view, final int visibility) {
        if (view.getVisibility() == visibility) return;
        final boolean show = visibility == View.VISIBLE;
        // Cancelling drops a running fade's end action, so it cannot overwrite the visibility set
        // here.
        view.animate().cancel();
        if (show) {
            // Starts from transparent so the fade-in shows. When hiding, the view stays VISIBLE
            // until the 300 ms fade ends.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1f : 0f).setDuration(300)
                .withEndAction(() -> view.setVisibility(visibility));
    }
}
