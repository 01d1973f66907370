package ly.warp.sdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * The SDK's settings, read once from assets/warply.properties.
 */
public class WarplyProperty {

    private static final String PROPERTIES_FILE = "warply.properties";
    private static Properties mProperties;

    private static synchronized String getProperty(Context context, String key) {
        // Loaded once per process under the class lock. A missing or unreadable file still leaves
        // an empty Properties that is never reloaded, so every setting then reads as "".
        if (mProperties == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
                // Read as UTF-8. Properties.load on a bare InputStream would read ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (WarpConstants.DEBUG) e.printStackTrace();
            }
            mProperties = properties;
        }
        // Trimmed, so stray spaces in the file don't break the number, boolean or color parsing.
        return mProperties.getProperty(key, "").trim();
    }

    private static int getDrawableResId(Context context, String key) {
        // The setting holds a drawable name, not an id. getIdentifier returns 0 when the name is
        // empty or no such drawable exists.
        return context.getResources().getIdentifier(getProperty(context, key), "drawable", context.getPackageName());
    }

    /** @return the app's uuid at the server */
    public static String getAppUuid(Context context) {
        return getProperty(context, "Uuid");
    }

    /** @return the server's base url */
    public static String getBaseUrl(Context context) {
        return getProperty(context, "BaseURL");
    }

    /** @return the language of the content */
    public static String getLanguage(Context context) {
        return getProperty(context, "Language");
    }

    /** @return the merchant id of the products */
    public static String getMerchantId(Context context) {
        return getProperty(context, "MerchantId");
    }

    /** @return true if the app is in development mode */
    public static boolean isInDevelopmentMode(Context context) {
        // Only "true", in any case, turns it on. A missing or misspelled value reads as false.
        return Boolean.parseBoolean(getProperty(context, "InDevelopmentMode"));
    }

    /** @return the scheme of the app's deep links */
    public static String getDlUrlScheme(Context context) {
        return getProperty(context, "DlUrlScheme");
    }

    /** @return the class name of the app's WarplyUrlHandler, empty when it has none */
    public static String getWebActionListenerClassName(Context context) {
        return getProperty(context, "WebActionHandler");
    }

    /** @return the color of the campaign page's progress bar */
    public static int getProgressColor(Context context) {
        String color = getProperty(context, "ProgressColor");
        // parseColor accepts "#RRGGBB", "#AARRGGBB" or a color name. Any other non-empty value
        // throws IllegalArgumentException.
        return TextUtils.isEmpty(color) ? Color.GRAY : Color.parseColor(color);
    }

    /** @return the logo shown while a campaign page loads, null when the settings name none */
    public static Drawable getProgressDrawable(Context context) {
        int resId = getDrawableResId(context, "ProgressDrawable");
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }

    /** @return the small icon of the notifications, the app's icon when the settings name none */
    public static int getPushIconResId(Context context) {
        int resId = getDrawableResId(context, "PushIcon");
        return resId == 0 ? context.getApplicationInfo().icon : resId;
    }
}
