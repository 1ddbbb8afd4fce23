/* Stand-in for Google Cast's CastContext (obfuscated name "b"), which no registry serves:
 * one shared instance per process, owning the session manager. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

public class b {
    private static b instance;

    private final f sessionManager = new f();

    private b() {
    }

    /** getSharedInstance. */
    public static synchronized b a(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    /** The same shared instance, for an activity being created. */
    public static b a(Context context, Bundle savedInstanceState) {
        return a(context);
    }

    /** getSessionManager. */
    public f b() {
        return sessionManager;
    }
}
