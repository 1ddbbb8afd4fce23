/* Stand-in for Google Play services' PendingResult, which no registry serves:
 * holds a finished result and hands it to a callback on the main looper. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult {
    private final Result result;

    public PendingResult(Result result) {
        this.result = result;
    }

    /** The callback gets the result, posted on the main looper. */
    public void setResultCallback(final ResultCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
