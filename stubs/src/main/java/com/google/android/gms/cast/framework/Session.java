// Stand-in for the Google Cast SDK (not served): a session with a receiver, connected from its
// start to its end.
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
