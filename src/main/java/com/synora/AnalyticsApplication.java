/*
 * Keeps one application-wide Google Analytics tracker, created on the first getTracker call;
 * synchronization makes concurrent first calls share that single instance.
 */
package com.synora;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker tracker;

    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker();
        }

        return tracker;
    }
}
