// Stand-in for the Google Cast SDK (not served): a session with the stand-in receiver, holding
// its volume (0..1) and its media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {
    final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    private double volume = 1;

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        this.volume = Math.max(0, Math.min(1, volume));
        remoteMediaClient.volumeChanged();
    }
}
