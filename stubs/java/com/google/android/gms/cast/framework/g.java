/* Stand-in for Google Cast's SessionManagerListener (obfuscated name "g"), which no registry
 * serves: told when a session starts, resumes and ends. */
package com.google.android.gms.cast.framework;

public interface g {
    /** onSessionStarted. */
    void a(e session);

    /** onSessionStarting. */
    void a();

    /** onSessionResumed. */
    void b(e session);

    /** onSessionEnding. */
    void c();

    /** onSessionEnded. */
    void b();
}
