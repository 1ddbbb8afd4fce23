/* Stand-in for Google Analytics' GoogleAnalytics (obfuscated name "e"), which no registry serves:
 * one shared instance per process that hands out trackers. */
package com.google.android.gms.analytics;

import android.content.Context;

public class e {
    private static e instance;

    private e() {
    }

    public static synchronized e a(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** newTracker: a fresh tracker. */
    public i b() {
        return new i();
    }
}
