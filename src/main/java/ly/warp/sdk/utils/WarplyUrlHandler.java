package ly.warp.sdk.utils;

import android.content.Context;

/**
 * Handles urls that a campaign page opens. The app names its own handler class in the settings
 * (WebActionHandler); WarpView hands it every url it claims.
 */
public interface WarplyUrlHandler {

    /**
     * @return true if this handler takes the url
     */
    boolean canHandleUrl(String url);

    /**
     * Handles a url for which canHandleUrl returned true.
     */
    void handleUrl(Context context, String url);
}
