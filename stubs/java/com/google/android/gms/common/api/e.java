/* Stand-in for Google Play services' PendingResult (obfuscated name "e"), which no registry serves:
 * holds a finished result and hands it to a callback on the main looper. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class e {
    private final f result;

    public e(f result) {
        this.result = result;
    }

    /** setResultCallback: the callback gets the result, posted on the main looper. */
    public void a(final g callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
    }
}
