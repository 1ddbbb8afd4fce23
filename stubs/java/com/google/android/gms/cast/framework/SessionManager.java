/* Stand-in for Google Cast's SessionManager, which no registry serves:
 * holds the current session (none until startSession(), as there is no device here) and tells
 * the registered listeners when sessions start and end. */
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionManager {
    private final Map<SessionManagerListener, Class<? extends Session>> listeners = new LinkedHashMap<>();
    private CastSession current;

    SessionManager() {
    }

    /** Null when there is none. */
    public synchronized CastSession getCurrentCastSession() {
        return current;
    }

    public synchronized void addSessionManagerListener(SessionManagerListener listener, Class<? extends Session> sessionType) {
        if (listener == null || sessionType == null) {
            throw new NullPointerException("listener and session type are required");
        }
        listeners.put(listener, sessionType);
    }

    public synchronized void removeSessionManagerListener(SessionManagerListener listener, Class<? extends Session> sessionType) {
        if (listeners.get(listener) == sessionType) {
            listeners.remove(listener);
        }
    }

    /** For tests: starts a session with a new RemoteMediaClient (ending any current one) and makes it current. */
    public CastSession startSession() {
        endCurrentSession(true);
        CastSession session = new CastSession();
        List<SessionManagerListener> told = listenersFor(session);
        for (SessionManagerListener listener : told) {
            listener.onSessionStarting();
        }
        synchronized (this) {
            current = session;
        }
        for (SessionManagerListener listener : told) {
            listener.onSessionStarted(session);
        }
        return session;
    }

    /** With stopCasting the remote media is stopped and cleared first. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = getCurrentCastSession();
        if (session == null) {
            return;
        }
        List<SessionManagerListener> told = listenersFor(session);
        for (SessionManagerListener listener : told) {
            listener.onSessionEnding();
        }
        if (stopCasting) {
            session.getRemoteMediaClient().stop();
        }
        synchronized (this) {
            if (current == session) {
                current = null;
            }
        }
        for (SessionManagerListener listener : told) {
            listener.onSessionEnded();
        }
    }

    private synchronized List<SessionManagerListener> listenersFor(Session session) {
        List<SessionManagerListener> result = new ArrayList<>();
        for (Map.Entry<SessionManagerListener, Class<? extends Session>> entry : listeners.entrySet()) {
            if (entry.getValue().isInstance(session)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
