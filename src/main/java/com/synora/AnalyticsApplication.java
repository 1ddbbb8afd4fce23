package com.synora;

import android.app.Application;

public class AnalyticsApplication extends Application {
    private com.google.android.gms.analytics.i tracker;

    /**
     * synchronized keeps concurrent first calls from creating two trackers. The tracker is built
     * once and reused.
     */
    public final synchronized com.google.android.gms.analytics.i getTracker() {
        if (tracker == null) {
            com.google.android.gms.analytics.e analytics = com.google.android.gms.analytics.e.a(this);
            tracker = analytics.b();
        }

        return tracker;
    }
}
