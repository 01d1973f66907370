package ly.warp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved state: the app's foreground/background status and the inbox cache timestamps.
 */
public class WarplyPreferences {

    /**
     * Package-private so that WarpUtils opens the same file.
     */
    static final String PREFERENCES_NAME = "ly.warp.sdk.preferences";
    private static final String KEY_APP_STATUS = "app_status";
    private static final String PREFIX_INBOX_TIMESTAMP = "inbox_last_cached_";

    private final Context mContext;

    public WarplyPreferences(Context context) {
        mContext = context;
    }

    /**
     * The preferences are opened on each call, so an instance made before the SDK has a context
     * (PermissionsUtil's field) works once the context is there.
     */
    private SharedPreferences getPreferences() {
        // Calling this before a context exists throws a NullPointerException, so no method may run
        // until one is set.
        return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return "foreground" while an activity of the app is started, "background" otherwise
     */
    public String getAppStatus() {
        // Returns "background" when nothing has been saved.
        return getPreferences().getString(KEY_APP_STATUS, "background");
    }

    /**
     * Saves the app status, "foreground" or "background".
     */
    public void saveAppStatus(String status) {
        getPreferences().edit().putString(KEY_APP_STATUS, status).apply();
    }

    /**
     * @return true if the app is in the foreground
     */
    public boolean isForeground() {
        // Any value other than "foreground", including the default, counts as background.
        return getAppStatus().equals("foreground");
    }

    /**
     * @return when the inbox of the request with that signature was last fetched, 0 if never
     */
    public long getInboxLastCachedTimeStamp(String signature) {
        // One key per signature: the prefix followed by the signature string.
        return getPreferences().getLong(PREFIX_INBOX_TIMESTAMP + signature, 0);
    }

    /**
     * Saves when the inbox of the request with that signature was fetched.
     */
    public void saveInboxLastCachedTimeStamp(String signature, long timestamp) {
        getPreferences().edit().putLong(PREFIX_INBOX_TIMESTAMP + signature, timestamp).apply();
    }

    /**
     * Forgets every inbox timestamp, so the next cached inbox request fetches again.
     */
    public void clearInboxLastCachedTimeStamps() {
        // All matching keys are removed through one editor and written by a single apply.
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String key : getPreferences().getAll().keySet()) {
            if (key.startsWith(PREFIX_INBOX_TIMESTAMP)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
