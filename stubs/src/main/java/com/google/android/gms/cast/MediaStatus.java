// Stand-in for the Google Cast SDK (not served): the receiver's player state and queue, as a
// snapshot taken after each change.
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private final int playerState;
    private final List<MediaQueueItem> queue;

    public MediaStatus(int playerState, List<MediaQueueItem> queue) {
        this.playerState = playerState;
        this.queue = new ArrayList<>(queue);
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getQueueItemCount() {
        return queue.size();
    }

    /**
     * Out of range throws here; the real MediaStatus returns null.
     */
    public MediaQueueItem getQueueItem(int index) {
        return queue.get(index);
    }
}
