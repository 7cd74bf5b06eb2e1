/*
 * Watches pages loaded in the browser's WebView for playable video links and hands them to the
 * activity. onPageStarted clears the per-page state: it stops fetch threads, clears the video list
 * and pending items and resets the popup flag, then starts a background fetch for recognised
 * watch-page URLs. shouldInterceptRequest runs for each subresource off the UI thread. It filters
 * URLs by extension, host and ad keyword, fetches the rest, and records those whose MIME type
 * looks like video, up to five. FetchThread passes watch pages to site parsers, whose callbacks
 * append to the same list, and onPageFinished offers the collected links in a dialog that casts
 * the chosen one.
 */
package com.zalmetia.cast.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmetia.cast.MainActivity;
import com.zalmetia.cast.R;
import com.zalmetia.cast.VideoLink;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastWebClient  extends WebViewClient {

    private MainActivity activity;
    /**
     * Last URL seen by onPageStarted or shouldOverrideUrlLoading, compared with the WebView's url
     * in shouldInterceptRequest to notice navigation that never reached onPageStarted.
     */
    private String currentUrl;
    // Fetch threads and WebView threads add to it while the UI thread reads and clears it.
    public CopyOnWriteArrayList<VideoLink> videos;
    /**
     * URL of the current page, set in onPageStarted, or by the first intercepted request if no
     * page has started yet.
     */
    private String firstUrl;
    private String[] videoHosts = new String[] { "dailymotion", "youtube", "vimeo"  };

    public ArrayList<Object> pendingItems = new ArrayList<Object>();

    private String [] imageExtensions = new String []{".jpg", ".png", ".gif", ".bmp"};
    private String [] resourceExtensions = new String []{".js", ".css", ".htm", ".html", ".php", ".ttf"};
    private String [] skipHosts = new String []{ "facebook.com", "google.com", "analytic"};
    /**
     * Matched as substrings anywhere in the URL, so "ads." hits any host or path containing it;
     * consulted only while the adblock preference is on, which defaults to true.
     */
    private String [] adKeywords = new String []{"googlesyndication", "admicro", "admob", "airpush", "mopub", "leadbolt", "doubleclick", "ads.", "adsrvr", "popclck", "googletagservices.com", "polyad.net", "eclick.vn"};

    /**
     * Every thread created by startFetch, kept so the next page start can interrupt them; guarded
     * by the instance lock through the two synchronized methods.
     */
    private ArrayList<FetchThread> fetchThreads = new ArrayList<FetchThread>();

    /**
     * Only registers the thread; callers must call start() on the returned object.
     */
    private synchronized FetchThread startFetch(String url){
        FetchThread thread = new FetchThread(url);
        fetchThreads.add(thread);
        return thread;
    }

    /**
     * Interrupting only sets each thread's flag; FetchThread.run never checks it itself.
     */
    public synchronized void stopFetchThreads(){
        for(int i = 0; i< fetchThreads.size(); i++)
            fetchThreads.get(i).interrupt();
        fetchThreads.clear();
    }

    public CastWebClient (MainActivity activity){
        this.activity = activity;
        this.videos = new CopyOnWriteArrayList<VideoLink>();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // popupShown is static and reset in onPageStarted, so the picker appears at most once per
        // page load, and only if links were found by the time the page finishes.
        if(videos.size() > 0 && !MainActivity.popupShown){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setItems(VideoLink.buildLabels(videos), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the label position, used as an index into videos
                                // because buildLabels was given that same list.
                                activity.selectedLinkIndex = which;
                                activity.castLink(videos.get(which));
                            }
                        });
                        builder.create().show();
                        MainActivity.popupShown = true;
                    }
                    catch (Exception e){e.getLocalizedMessage();}
                }
            });
        }


        // History is recorded for every finished page, whether or not videos were found, using the
        // chrome client's current title.
        AppUtils.addHistory(activity, url , activity.chromeClient.title);

        activity.updateBackButton();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        activity.suppressSearch++;
        currentUrl = url;
        // Local file pages leave the address bar empty instead of showing the file path.
        if(url.startsWith("file://"))
            activity.urlInput.setText("");
        else
            activity.urlInput.setText(url);

        if(true) {
            Log.e("interrupt", "interrupt");
            // Per-page reset: threads from the previous page are interrupted before its links are
            // cleared, so the new page starts from an empty list and the popup can show again.
            stopFetchThreads();
            videos.clear();
            pendingItems.clear();
            firstUrl = url;
            MainActivity.popupShown = false;
            activity.clearLinks();
        }

        // Same tests as FetchThread.run, so a thread started here always matches a parser; for
        // example ".../watch?v=abc" contains both "youtube.com" and "v=".
        if(url.contains("dailymotion.com/video/")
                || (url.contains("youtube.com") && url.contains("v=") )
                || url.contains("vimeo.com/")){

            startFetch(url).start();
        }
        if(ShortcutStore.containsSite(activity, url))
            activity.bookmarkButton.setImageResource(R.drawable.ic_star_blue);
        else
            activity.bookmarkButton.setImageResource(R.drawable.ic_star_black);

        // pageIcon holds the Base64 form of the favicon, or "" when there is none.
        if(favicon == null)
            activity.pageIcon = "";
        else
        activity.pageIcon = AppUtils.bitmapToBase64(favicon);

        super.onPageStarted(view, url, favicon);

        activity.updateBackButton();


    }

    /**
     * Converts the request to its URL string and delegates, so both API levels share one filtering
     * path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                      WebResourceRequest request) {

        if (request.getUrl() != null) {
            return shouldInterceptRequest(view, request.getUrl().toString());
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if(firstUrl == null)
            firstUrl = url;


        // A WebView URL that differs from the last seen one means navigation happened without
        // onPageStarted. The start handling is replayed on the UI thread. The 1x1 bitmap makes
        // pageIcon a Base64 string rather than "".
        if(currentUrl == null)
            currentUrl = activity.webView.url;
        else if(!currentUrl.equals(activity.webView.url)){
            // The replay below runs on the UI thread because onPageStarted touches views.
            Log.e("old url =/= new", currentUrl + " / " + activity.webView.url);
            currentUrl = activity.webView.url;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    onPageStarted(view, activity.webView.url, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
                }
            });
        }
        for (String host: videoHosts){
            if(firstUrl.contains(host)){
            }
        }
        boolean blocked = false;
        for (String extension: resourceExtensions)
            if(url.endsWith(extension) || url.contains(extension + "?"))
                blocked = true;
        for (String extension: imageExtensions)
            if(url.endsWith(extension) || url.contains(extension + "?"))
                blocked = true;
        for (String s: skipHosts)
            if(url.contains(s))
                blocked = true;

        boolean adBlocked = false ;

        if(AppUtils.getBooleanPref(activity, AppUtils.useAdblockKey, true))
            for (String s: adKeywords)
                if(url.contains(s)){
                    adBlocked = true;
                    blocked = true;
                }

        // Only unblocked http(s) URLs are fetched here; the response serves just to read its MIME
        // type.
        if (url.startsWith("http") && !blocked) {
            final WebResourceResponse res = AppUtils.fetchResourceResponse(url, "Mozilla/5.0 (Linux; U; Android 4.4.4; Nexus 5 Build/KTU84P) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30", true);
            // A MIME type containing "video" or "mpeg" counts, so both video/mp4 and audio/mpeg
            // are taken as videos.
            if (res != null && res.getMimeType() != null && (res.getMimeType().contains("video") || res.getMimeType().contains("mpeg"))) {


                final VideoLink link = new VideoLink(url,
                        activity.chromeClient.title,
                        res.getMimeType());

                // quality becomes the stream's pixel height when the metadata can be read;
                // otherwise the link keeps its default.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());
                    link.quality = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
                catch(Exception e){ Log.e("url", url); e.getMessage(); }
                finally { try { retriever.release(); } catch(Exception e){ e.getMessage(); } }

                // Duplicates are detected by exact URL equality only.
                boolean hasSameVid = false;
                for(int i = 0; i< videos.size(); i++){
                    String u = videos.get(i).url;

                    if(u.equals(link.url))
                        hasSameVid = true;
                }

                // A repeated URL returns null so the WebView loads it normally, while a new video,
                // even one over the limit, gets an empty body instead of its content.
                if(hasSameVid)
                    return null;
                else {
                    // The list is capped at five links from this path; FetchThread callbacks add
                    // without this cap.
                    if(videos.size() < 5) {
                        Log.e("----find url", url)  ;
                        videos.add(link);
                        activity.updateLinks();
                    }
                    else
                        Log.e("----find url", " but ignored " + url)  ;
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
            }
            else{
                // Non-video responses still get a FetchThread, but run does nothing unless the URL
                // matches one of the three site patterns.
                startFetch(url).start();
            }



        }


        // Ad-keyword matches get an empty HTML reply; other blocked URLs fall through to normal
        // loading.
        return adBlocked
                ? new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(new byte[0]))
                : super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null && request.getUrl() != null) {
            // Keeps currentUrl on the target, so the next intercepted request does not treat this
            // navigation as missed.
            currentUrl = request.getUrl().toString();
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        currentUrl = url;
        return super.shouldOverrideUrlLoading(view, url);
    }


    /**
     * Picks a parser by URL substring, checking Dailymotion first, then YouTube, then Vimeo; each
     * callback appends every returned link without the duplicate check used in
     * shouldInterceptRequest.
     */
    private class FetchThread extends Thread{

        String url;
        FetchThread(String url){this.url = url;}
        public void run() {
              if(url.contains("dailymotion.com/video/")){
                DailymotionParser.parseVideos(url, new VideoListCallback() {
                @Override
                public void onVideosParsed(ArrayList<VideoLink> links) {
                if(links.size() > 0){
                videos.addAll(links);
                activity.updateLinks();
                }
                }
                });
                }
                else if(url.contains("youtube.com") && url.contains("v=") ){
                YouTubeExtractor.extract(url, new VideoListCallback() {
                @Override
                public void onVideosParsed(ArrayList<VideoLink> links) {
                if(links.size() > 0){
                videos.addAll(links);
                activity.updateLinks();
                }
                }
                });
                }
                else if(url.contains("vimeo.com/")){
                VimeoParser.parse(url, new VideoListCallback() {
                @Override
                public void onVideosParsed(ArrayList<VideoLink> links) {
                if(links.size() > 0){
                videos.addAll(links);
                activity.updateLinks();
                }
                }
                });
                }
        }

    }





}
