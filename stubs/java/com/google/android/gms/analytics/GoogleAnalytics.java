/* Stand-in for Google Analytics' GoogleAnalytics, which no registry serves:
 * one shared instance per process that hands out trackers. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A fresh tracker. */
    public Tracker newTracker() {
        return new Tracker();
    }
}
