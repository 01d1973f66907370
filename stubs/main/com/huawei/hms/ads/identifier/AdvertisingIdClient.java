/*
 * Stand-in for Huawei's ad identifier client (an ad service, not served on any registry this
 * build reaches). It answers as a device whose user limited ad tracking: an empty id, never a
 * made-up one.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * The advertising id.
     */
    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        /** @return the advertising id, empty when ad tracking is limited */
        public String getId() {
            return mId;
        }
    }

    /**
     * @return the advertising info of a device whose user limited ad tracking
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Ignores context and never throws IOException, unlike the real client.
        return new Info("");
    }
}
