/* Stand-in for the StartApp ads SDK's StartAppAd, which no registry serves: there is no ad
 * network here, so showAd never shows anything. */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public static void showAd(Context context) {
        // no ad is ever available
    }
}
