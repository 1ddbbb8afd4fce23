/* Stand-in for Google Cast's CastContext, which no registry serves:
 * one shared instance per process, owning the session manager. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Bundle;

public class CastContext {
    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    /** The same shared instance, for an activity being created. */
    public static CastContext getSharedInstance(Context context, Bundle savedInstanceState) {
        return getSharedInstance(context);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
