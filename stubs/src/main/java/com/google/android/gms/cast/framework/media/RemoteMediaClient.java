// Stand-in for the Google Cast SDK (not served) and the receiver device behind it. Each command
// is answered later on the main looper: the result callback first, then the listeners. It keeps
// the queue (item ids given in order), the current item, the player state and the position, and
// reads an item's duration from its URL when it starts.
package com.google.android.gms.cast.framework.media;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progress, long duration);
    }

    public interface MediaChannelResult extends Result {
    }

    /**
     * A command run on the receiver; false when it fails and changes nothing.
     */
    private interface Command {
        boolean run();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new LinkedHashMap<>();
    private final List<MediaQueueItem> queue = new ArrayList<>();
    private int nextItemId = 1;
    private int currentIndex = -1;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    /** Position at positionTime (uptime), in ms. */
    private long position, positionTime;
    private boolean queueChanged;

    private final Runnable endOfItem = new Runnable() {
        @Override
        public void run() {
            if (currentIndex < queue.size() - 1) {
                start(currentIndex + 1, 0);
            } else {
                setState(MediaStatus.PLAYER_STATE_IDLE);
            }
            publish();
            notifyListeners();
        }
    };

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean hasMediaSession() {
        return mediaStatus != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public boolean isPlaying() {
        return mediaStatus != null && playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isPaused() {
        return mediaStatus != null && playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean addProgressListener(final ProgressListener listener, final long periodMs) {
        progressListeners.put(listener, periodMs);
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!progressListeners.containsKey(listener)) {
                    return;
                }
                // A stream of unknown length (a live one, or one not read yet) reports duration 0.
                if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
                    listener.onProgressUpdated(currentPosition(), mediaInfo.getStreamDuration());
                }
                main.postDelayed(this, periodMs);
            }
        }, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * Items and startIndex are not checked at the call: an empty array or a startIndex out of
     * range throws IndexOutOfBoundsException later on the main looper, while the real client
     * throws IllegalArgumentException at once.
     */
    public PendingResult<MediaChannelResult> queueLoad(final MediaQueueItem[] items, final int startIndex, final long playPosition, JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                for (MediaQueueItem item : items) {
                    if (!isHttpUrl(item)) {
                        return false;
                    }
                }
                queue.clear();
                for (MediaQueueItem item : items) {
                    queue.add(new MediaQueueItem(item, nextItemId++));
                }
                start(startIndex, playPosition);
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> queueAppendItem(final MediaQueueItem item, JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (!isHttpUrl(item)) {
                    return false;
                }
                queue.add(new MediaQueueItem(item, nextItemId++));
                queueChanged = true;
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> queueJumpToItem(final int itemId, JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                int index = indexOf(itemId);
                if (index < 0) {
                    return false;
                }
                start(index, 0);
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> queueNext(JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (currentIndex < 0 || currentIndex >= queue.size() - 1) {
                    return false;
                }
                start(currentIndex + 1, 0);
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> queuePrev(JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (currentIndex <= 0) {
                    return false;
                }
                start(currentIndex - 1, 0);
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> queueRemoveItem(final int itemId, JSONObject customData) {
        return answer(new Command() {
            @Override
            public boolean run() {
                int index = indexOf(itemId);
                if (index < 0) {
                    return false;
                }
                queue.remove(index);
                queueChanged = true;
                if (index < currentIndex) {
                    currentIndex--;
                } else if (index == currentIndex) {
                    // The removed item was playing: the next one plays, or the player goes idle.
                    if (index < queue.size()) {
                        start(index, 0);
                    } else {
                        currentIndex = -1;
                        setState(MediaStatus.PLAYER_STATE_IDLE);
                    }
                }
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> play() {
        return switchState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.PLAYER_STATE_PLAYING);
    }

    public PendingResult<MediaChannelResult> pause() {
        return switchState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.PLAYER_STATE_PAUSED);
    }

    private PendingResult<MediaChannelResult> switchState(final int from, final int to) {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (playerState != from) {
                    return false;
                }
                setState(to);
                return true;
            }
        });
    }

    public PendingResult<MediaChannelResult> seek(final long seekPosition) {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                    return false;
                }
                position = seekPosition;
                positionTime = SystemClock.uptimeMillis();
                scheduleEnd();
                return true;
            }
        });
    }

    /**
     * Ends the media session: the queue is dropped and no media status or info remains.
     */
    public PendingResult<MediaChannelResult> stop() {
        return answer(new Command() {
            @Override
            public boolean run() {
                if (mediaStatus == null) {
                    return false;
                }
                setState(MediaStatus.PLAYER_STATE_IDLE);
                queue.clear();
                currentIndex = -1;
                mediaInfo = null;
                return true;
            }
        });
    }

    /**
     * The session's volume changed: the receiver sends a new status.
     */
    public void volumeChanged() {
        if (mediaStatus != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }
    }

    /**
     * The session ended: the receiver sends nothing more.
     */
    public void disconnect() {
        main.removeCallbacks(endOfItem);
        progressListeners.clear();
        listeners.clear();
    }

    private PendingResult<MediaChannelResult> answer(final Command command) {
        final Reply reply = new Reply();
        main.post(new Runnable() {
            @Override
            public void run() {
                boolean success = command.run();
                if (success) {
                    publish();
                }
                reply.setResult(Reply.result(new Status(success ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR)));
                if (success) {
                    // Posted after the result, so the callback runs before the listeners.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyListeners();
                        }
                    });
                }
            }
        });
        return reply;
    }

    private void start(int index, long startPosition) {
        currentIndex = index;
        mediaInfo = queue.get(index).getMedia();
        mediaInfo.setStreamDuration(readDuration(mediaInfo.getContentId()));
        queueChanged = true;
        position = startPosition;
        positionTime = SystemClock.uptimeMillis();
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        scheduleEnd();
    }

    private void setState(int state) {
        position = currentPosition();
        positionTime = SystemClock.uptimeMillis();
        playerState = state;
        scheduleEnd();
    }

    private long currentPosition() {
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING) {
            return position;
        }
        return position + SystemClock.uptimeMillis() - positionTime;
    }

    private void scheduleEnd() {
        main.removeCallbacks(endOfItem);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && mediaInfo.getStreamDuration() > 0) {
            // An item plays to its end, or only for its playback duration (s) when that is shorter.
            double end = Math.min(mediaInfo.getStreamDuration(), queue.get(currentIndex).getPlaybackDuration() * 1000);
            main.postDelayed(endOfItem, Math.max(0, (long) end - position));
        }
    }

    private void publish() {
        mediaStatus = mediaInfo == null ? null : new MediaStatus(playerState, queue);
    }

    private void notifyListeners() {
        boolean queueUpdate = queueChanged;
        queueChanged = false;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onStatusUpdated();
            if (queueUpdate) {
                listener.onQueueStatusUpdated();
            }
        }
    }

    private int indexOf(int itemId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isHttpUrl(MediaQueueItem item) {
        String url = item.getMedia().getContentId();
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The duration in ms, or 0 when the stream can't be read.
     */
    private static long readDuration(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    private static class Reply extends BasePendingResult<MediaChannelResult> {
        Reply() {
            super(Looper.getMainLooper());
        }

        @Override
        protected MediaChannelResult createFailedResult(Status status) {
            return result(status);
        }

        static MediaChannelResult result(final Status status) {
            return new MediaChannelResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    }
}
