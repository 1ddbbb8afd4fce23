/* Stand-in for Google Cast's SessionManager (obfuscated name "f"), which no registry serves:
 * holds the current session (none until startSession(), as there is no device here) and tells
 * the registered listeners when sessions start and end. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class f {
    private final Map<g, Class<? extends e>> listeners = new LinkedHashMap<>();
    private c current;

    f() {
    }

    /** getCurrentCastSession: null when there is none. */
    public synchronized c b() {
        return current;
    }

    /** addSessionManagerListener. */
    public synchronized void a(g listener, Class<? extends e> sessionType) {
        if (listener == null || sessionType == null) {
            throw new NullPointerException("listener and session type are required");
        }
        listeners.put(listener, sessionType);
    }

    /** removeSessionManagerListener. */
    public synchronized void b(g listener, Class<? extends e> sessionType) {
        if (listeners.get(listener) == sessionType) {
            listeners.remove(listener);
        }
    }

    /** For tests: starts a session with a new RemoteMediaClient (ending any current one) and makes it current. */
    public c startSession() {
        a(true);
        c session = new c();
        List<g> told = listenersFor(session);
        for (g listener : told) {
            listener.a();
        }
        synchronized (this) {
            current = session;
        }
        for (g listener : told) {
            listener.a(session);
        }
        return session;
    }

    /** endCurrentSession: with stopCasting the remote media is stopped and cleared first. */
    public void a(boolean stopCasting) {
        c session = b();
        if (session == null) {
            return;
        }
        List<g> told = listenersFor(session);
        for (g listener : told) {
            listener.c();
        }
        if (stopCasting) {
            com.google.android.gms.cast.framework.media.b client = session.b;
            client.a(new com.google.android.gms.cast.framework.media.b$6(client, client.a));
        }
        synchronized (this) {
            if (current == session) {
                current = null;
            }
        }
        for (g listener : told) {
            listener.b();
        }
    }

    private synchronized List<g> listenersFor(e session) {
        List<g> result = new ArrayList<>();
        for (Map.Entry<g, Class<? extends e>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
