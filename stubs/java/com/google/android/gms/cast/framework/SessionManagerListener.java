/* Stand-in for Google Cast's SessionManagerListener, which no registry serves:
 * told when a session starts, resumes and ends. */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener {
    void onSessionStarted(Session session);

    void onSessionStarting();

    void onSessionResumed(Session session);

    void onSessionEnding();

    void onSessionEnded();
}
