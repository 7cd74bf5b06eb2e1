/*
 * Scrapes a video watch page for direct stream URLs. extract reduces the URL to a canonical watch
 * URL and fetches the HTML with a desktop agent. It then takes the stream map, title, thumbnail
 * and duration out of the HTML by plain string search. Each comma-separated stream entry yields a
 * decoded URL and an itag mapped to a frame size, and only URLs that a HEAD probe confirms as
 * video are kept. The callback is always called, with an empty list when the fetch or parsing
 * fails.
 */
package com.zalmetia.cast.utils;

import android.util.Log;

import com.zalmetia.cast.VideoLink;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class YouTubeExtractor {

    /**
     * True from the start of extract until after its callback returns; it is a plain static field
     * with no locking.
     */
    static boolean running = false;

    private static String decodeUnicodeEscapes(String input) {
        // Support double-escaped literals (such as \\u003d).
        input = input.replace("\\\\", "\\");

        StringBuilder result = new StringBuilder(input);

        for (int index = 0; (index = result.indexOf("\\u", index)) >= 0;) {
            try {
                // Skip past the escape if it cannot be parsed (such as \xxxx's)
                int ch = Integer.parseInt(result.substring(index + 2, index + 6), 16);
                result.delete(index, index + 6);
                result.insert(index, Character.toChars(ch));
            } catch (Exception e) {
                // Moving one past the backslash keeps the loop from retrying the same escape; a
                // substring past the end throws and lands here too.
                ++index;
            }
        }

        return result.toString();
    }


    public static void extract(String url, VideoListCallback callback){

        running = true;
        Log.e("ythelper", "start");
        if(url.contains("v=")){
            // The id runs from just after the first "v=" to the next "&", so "...watch?v=abc&t=5"
            // gives "abc".
            String code =   url.substring(url.indexOf("v=") + 2, url.length());
            if(code.contains("&"))
                code =  code.substring(0, code.indexOf("&"));

            url = "https://www.youtube.com/watch?v=" + code;
            Log.e("url", url);
        }
        String html = "";
        ArrayList<VideoLink> out = new ArrayList<VideoLink>();
        html = AppUtils.fetchPageWithAgent(url, "Mozilla/5.0 (Windows NT 6.3; rv:36.0) Gecko/20100101 Firefox/36.04", false);
        // An empty page skips parsing, so the callback gets an empty list.
        if(html.length() > 0){
            try {
                // The key is 26 characters, so adding 29 also skips the three characters after it;
                // the map ends at the next double quote.
                int indexMapStart = html.indexOf("url_encoded_fmt_stream_map") + 29;
                String all = html.substring(indexMapStart, html.indexOf("\"", indexMapStart));
                Log.e("all ", all);

                int titleIndex = html.indexOf("<title>") + 7;
                String title = html.substring(titleIndex, html.indexOf("<", titleIndex)).replace(" - YouTube", "");
                int thumbnailIndex = html.indexOf("thumbnail_url");
                // "thumbnail_url" is 13 characters; adding 16 skips it and the three characters
                // after it, and escaped slashes are then restored.
                String thumbnail = html.substring(thumbnailIndex + 16, html.indexOf("\"", thumbnailIndex + 16)).replace("\\/", "/");

                // For "length_seconds":"212" the slice is "212"; a slice of one character or fewer
                // is retried one position later, then cut at a backslash, brace or comma.
                int durIndex = html.indexOf("length_seconds") + 17;
                String dur = html.substring(durIndex, html.indexOf("\"", durIndex));
                if(dur.length() <= 1)
                    dur = html.substring(durIndex + 1, html.indexOf("\"", durIndex));
                if (dur.contains("\\"))
                    dur = dur.substring(0, dur.indexOf("\\"));
                if (dur.contains("}"))
                    dur = dur.substring(0, dur.indexOf("}"));
                if (dur.contains(","))
                    dur = dur.substring(0, dur.indexOf(","));
                dur = dur.trim();
                // A duration that does not parse throws into the outer catch and abandons every
                // link.
                String duration = AppUtils.formatDuration(Integer.parseInt(dur));

                out = new ArrayList<VideoLink>();


                for (String f: all.split(",")){
                    if(f.indexOf("url=") < 0)
                        continue;

                    // The url= value ends at the first "&" or backslash, then has its escapes
                    // expanded and is URL-decoded.
                    String s = f.substring(f.indexOf("url=") + 4, f.length());
                    if(s.contains("&"))
                        s = s.substring(0, s.indexOf("&"));
                    if(s.contains("\\"))
                        s = s.substring(0, s.indexOf("\\"));

                    s = URLDecoder.decode(decodeUnicodeEscapes(s), "UTF-8");
                    Log.e("sti", " " + f + " // " + s);
                    String itagStr = f.substring(f.indexOf("itag=") + 5, f.length());
                    if(itagStr.contains(","))
                        itagStr = itagStr.substring(0, itagStr.indexOf(","));
                    if (itagStr.contains("\\"))
                        itagStr = itagStr.substring(0, itagStr.indexOf("\\"));
                    if (itagStr.contains("&"))
                        itagStr = itagStr.substring(0, itagStr.indexOf("&"));
                    // 22 is kept when the itag text does not parse.
                    int itag = 22;
                    try {
                        itag = Integer.parseInt(itagStr);
                    }
                    catch (Exception e){
                        Log.e("format error", f.substring(f.indexOf("itag=") + 5, f.length()));
                    }
                    int h, w;

                    // Unlisted itags are treated as 1920x1080; for example itag 18 gives 640x360.
                    switch (itag){
                        case 17: h = 144;   w = 176; break;
                        case 18: h = 360;   w = 640; break;
                        case 22: h = 720;   w = 1280; break;
                        case  36:h = 240;   w = 320; break;
                        case 43: h = 360;   w = 640; break;
                        default: h = 1080;   w = 1920; break;
                    }

                    // Inserting at index 0 reverses the map order in the output.
                    if(isVideoUrl(s))
                        out.add(0,new VideoLink(s, title, duration, w, h, thumbnail));
                }
            }
            catch (Exception e){
                Log.e("ythelper","error");
                e.printStackTrace();
            }

        }
        // Runs on the caller's thread, here a FetchThread, even after a parsing exception.
        callback.onVideosParsed(out);
        Log.e("ythelper", "complete");
        running = false;

    }






    /**
     * Sends a HEAD request and is true only for a 2xx status whose Content-Type contains "video";
     * any exception, including a missing content type, yields false. setFollowRedirects is static,
     * so it changes the default for every HttpURLConnection in the process.
     */
    private static boolean isVideoUrl(String url){
        HttpURLConnection huc = null;
        try {
            URL u = new URL(url);
            huc =  (HttpURLConnection)  u.openConnection();
            huc.setRequestMethod("HEAD");
            huc.setFollowRedirects(true);
            huc.setReadTimeout(6000);
            huc.connect();

                if (huc.getResponseCode() >= 200 && huc.getResponseCode() < 300 && huc.getContentType().contains("video")) {
                    return true;
                }
            }

        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        finally {
            if (huc != null) huc.disconnect();
        }
        return false;

    }
}
