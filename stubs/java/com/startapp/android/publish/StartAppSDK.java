/* Stand-in for the StartApp ads SDK's StartAppSDK, which no registry serves: keeps whether
 * "return ads" (ads shown when the user comes back to the app) are enabled. */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
    public static volatile boolean returnAds = true;

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
        if (context == null || appId == null) {
            throw new NullPointerException("context and appId are required");
        }
        returnAds = returnAdsEnabled;
    }

    public static void enableReturnAds(boolean enabled) {
        returnAds = enabled;
    }
}
