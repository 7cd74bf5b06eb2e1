/*
 * Turns a video page link into VideoLinks. It takes the last path segment as the video id, fetches
 * the player's JSON config for that id, and creates one entry per progressive file with its width,
 * height, formatted duration, title and thumbnail. Results reach the callback on the calling
 * thread after a blocking fetch.
 */
package com.zalmetia.cast.utils;

import com.zalmetia.cast.VideoLink;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VimeoParser {
    static boolean parsing = false;

    public static void parse(String link, VideoListCallback callback){
        String videoId;
        // A link ending in a slash has no id segment, so the call returns without setting parsing
        // or calling the callback.
        if(!link.endsWith("/")){
            parsing = true;
            videoId = link.substring(link.lastIndexOf("/") + 1);
            if(videoId.contains("?")){
                videoId = videoId.substring(0, videoId.indexOf("?"));
            }

            ArrayList<VideoLink> videoLinks = new ArrayList<>();
            String html = AppUtils.fetchPage("https://player.vimeo.com/video/video_id/config".replace("video_id", videoId));
            if(html.length()>0){
                try {
                    JSONObject jsonObject = new JSONObject(html);
                    JSONObject jsonVideo = jsonObject.getJSONObject("video");
                    JSONArray jsonProgressive = jsonObject.getJSONObject("request").getJSONObject("files")
                            .getJSONArray("progressive");
                    for(int i=0;i<jsonProgressive.length();i++){
                        JSONObject progressive = jsonProgressive.getJSONObject(i);
                        VideoLink videoLink = new VideoLink(progressive.getString("url"), jsonVideo.getString("title"),
                                AppUtils.formatDuration(jsonVideo.getInt("duration")), progressive.getInt("width"),
                                progressive.getInt("height"),
                                jsonVideo.getJSONObject("thumbs").getString("base"));
                        // Adding at index 0 reverses the config's order; if a parsing error
                        // occurs, the callback still receives the entries added before it.
                        videoLinks.add(0, videoLink);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            callback.onVideosParsed(videoLinks);
            parsing = false;
        }
    }
}
