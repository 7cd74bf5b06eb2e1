/*
 * Receives the video links a parser found, possibly an empty list.
 */
package com.zalmetia.cast.utils;

import com.zalmetia.cast.VideoLink;

import java.util.ArrayList;

public interface VideoListCallback {
    void onVideosParsed(ArrayList<VideoLink> videoLinks);
}
