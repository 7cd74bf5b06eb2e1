/*
 * Holds one castable video link and turns a list of them into numbered labels for a picker. The
 * three constructors chain: the widest forwards its height as quality, the middle one fixes the
 * MIME type to MP4, and the narrowest sets the basic fields.
 */
package com.zalmetia.cast;

import java.util.List;

/**
 * A video stream found on a page: by its MIME type (CastWebClient) or by a site parser, whose
 * links are progressive MP4 streams.
 */
public class VideoLink {
    public String url;
    public String title;
    /**
     * Fixed to "video/mp4" by the four- and six-argument constructors; only the three-argument
     * constructor takes it from the caller.
     */
    public String mimeType;
    public String duration;
    public String thumbnail;
    /**
     * Frame height in pixels, 0 while unknown.
     */
    public int quality;
    /**
     * Set only by the six-argument constructor, otherwise 0.
     */
    public int width;

    public VideoLink(String url, String title, String mimeType) {
        this.url = url;
        this.title = title;
        this.mimeType = mimeType;
    }

    public VideoLink(String url, String title, String duration, int quality) {
        this(url, title, "video/mp4");
        this.duration = duration;
        this.quality = quality;
    }

    public VideoLink(String url, String title, String duration, int width, int height, String thumbnail) {
        // The height becomes quality, which is what buildLabels prints before "p".
        this(url, title, duration, height);
        this.width = width;
        this.thumbnail = thumbnail;
    }

    /**
     * One label per link, in order, numbered so that links with the same title and quality still
     * differ, e.g. "2. 720p  Title (02:05)". A link without a title shows its URL.
     */
    public static String[] buildLabels(List<VideoLink> links) {
        String[] labels = new String[links.size()];
        for (int i = 0; i < labels.length; i++) {
            VideoLink link = links.get(i);
            // Numbering starts at 1: the first link gets "1. ".
            String label = (i + 1) + ". ";
            if (link.quality > 0) {
                label += link.quality + "p  ";
            }
            // An empty title counts the same as a null one.
            label += link.title == null || link.title.length() == 0 ? link.url : link.title;
            if (link.duration != null && link.duration.length() > 0) {
                label += " (" + link.duration + ")";
            }
            labels[i] = label;
        }
        return labels;
    }
}
