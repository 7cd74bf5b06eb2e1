/*
 * Fetches a video page, cuts out the JSON object assigned to a page configuration variable, and
 * reports one VideoLink per listed quality through the callback. The static parsing flag is true
 * while a call runs. The fetch blocks, and the callback runs on the calling thread, even with an
 * empty list.
 */
package com.zalmetia.cast.utils;

import android.util.Log;

import com.zalmetia.cast.VideoLink;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailymotionParser {
    static boolean parsing = false;

    public static void parseVideos(String link, VideoListCallback callback) {
        parsing = true;
        ArrayList<VideoLink> videoLinks = new ArrayList<>();
        String html = AppUtils.fetchPage(link);
        if (html.length() > 0) {
            try {
                String find = "var __DMP_CONFIG__";
                int start = html.indexOf(find);
                // skip past " = " to the opening brace
                start += find.length() + 3;
                // end points at the closing brace of the first "};" after start, and end + 1 keeps
                // that brace in the substring.
                int end = html.indexOf("};", start);
                String json = html.substring(start, end + 1);

                Log.e("html", " " + json);
                videoLinks = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(json).getJSONObject("metadata");
                String title = jsonObject.getString("title");
                JSONObject qualities = jsonObject.getJSONObject("qualities");
                Iterator<?> keys = qualities.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // The "auto" entry is skipped. Every other key is parsed as an integer
                    // quality, and the second stream listed under it supplies the URL.
                    if ("auto".equals(key)) {
                        continue;
                    }
                    JSONArray jsonArray = qualities.getJSONArray(key);
                    JSONObject stream = jsonArray.getJSONObject(1);
                    VideoLink videoLink = new VideoLink(stream.getString("url"), title, jsonObject.getInt("duration") + "", Integer.parseInt(key));
                    // Inserting at index 0 reverses the keys' iteration order. If an exception
                    // occurs, the callback still receives the links added before it.
                    videoLinks.add(0, videoLink);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        callback.onVideosParsed(videoLinks);
        parsing = false;
    }
}
