/* Stand-in for Google Mobile Ads' AdListener, which no registry serves: told about ad events (none happen here). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
