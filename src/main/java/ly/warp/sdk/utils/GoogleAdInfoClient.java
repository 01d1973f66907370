package ly.warp.sdk.utils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id through Google Play services.
 */
public class GoogleAdInfoClient {

    /**
     * The advertising id and whether the user limited ad tracking.
     */
    public static class GoogleAdInfo {
        /**
         * Both fields are final and set only through the package-private constructor.
         */
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        GoogleAdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        /** @return the advertising id */
        public String getId() {
            return mId;
        }

        /** @return true if the user limited ad tracking */
        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Blocks, so call it off the main thread.
     *
     * @return the device's advertising info, or null when Google Play services can't give it
     */
    public static GoogleAdInfo getGoogleAdvertisingInfo(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new GoogleAdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            WarpUtils.log("Google advertising info is not available", e);
            return null;
        }
    }
}
