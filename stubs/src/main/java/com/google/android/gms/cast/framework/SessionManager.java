// Stand-in for the Google Cast SDK (not served): keeps the current session with the stand-in
// receiver and tells the listeners of its life, later on the main looper as a device would.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession current;
    private int sessionCount;

    public CastSession getCurrentCastSession() {
        return current;
    }

    /**
     * The type argument is ignored and every listener hears of CastSessions; the real manager
     * reports only sessions of that type.
     */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        if (!listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    /**
     * What choosing the receiver in the route chooser does: a new session, or the running one
     * resumed.
     */
    public void connectReceiver() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
                        l.onSessionResumed(current, false);
                    }
                    return;
                }
                CastSession session = new CastSession();
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
                    l.onSessionStarting(session);
                }
                session.connected = true;
                current = session;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
                    l.onSessionStarted(session, "session-" + (++sessionCount));
                }
            }
        });
    }

    /**
     * stopCasting is ignored and the media client is always cut off; the real manager leaves the
     * receiver app running when it is false.
     */
    public void endCurrentSession(boolean stopCasting) {
        main.post(new Runnable() {
            @Override
            public void run() {
                CastSession session = current;
                if (session == null) {
                    return;
                }
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
                    l.onSessionEnding(session);
                }
                session.connected = false;
                session.remoteMediaClient.disconnect();
                current = null;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) {
                    l.onSessionEnded(session, 0);
                }
            }
        });
    }
}
