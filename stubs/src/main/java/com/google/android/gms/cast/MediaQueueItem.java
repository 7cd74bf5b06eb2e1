// Stand-in for the Google Cast SDK (not served): one entry of a receiver's queue. The receiver
// gives each entry its item id.
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;
    private final int itemId;
    private boolean autoplay;
    private double playbackDuration = Double.POSITIVE_INFINITY;

    public MediaQueueItem(MediaQueueItem item, int itemId) {
        this(item.media, itemId);
        autoplay = item.autoplay;
        playbackDuration = item.playbackDuration;
    }

    MediaQueueItem(MediaInfo media, int itemId) {
        this.media = media;
        this.itemId = itemId;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public int getItemId() {
        return itemId;
    }

    public double getPlaybackDuration() {
        return playbackDuration;
    }

    public static class Builder {
        private final MediaQueueItem item;

        /**
         * This stub accepts null media without complaint, unlike the Google Cast SDK, whose
         * Builder throws IllegalArgumentException when media is null.
         */
        public Builder(MediaInfo media) {
            item = new MediaQueueItem(media, 0);
        }

        public Builder setAutoplay(boolean autoplay) {
            item.autoplay = autoplay;
            return this;
        }

        public Builder setPlaybackDuration(double playbackDuration) {
            item.playbackDuration = playbackDuration;
            return this;
        }

        public MediaQueueItem build() {
            return item;
        }
    }
}
