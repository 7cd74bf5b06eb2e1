/*
 * Gathers static helpers used across the browser: HTTP GET fetching with optional WebView cookies
 * and user agent, search suggestion lookup, browsing history and other settings kept in
 * SharedPreferences, Base64 conversion of bitmaps, duration formatting, and intents for feedback
 * and the store page. Each preference lives in its own SharedPreferences file named after its key,
 * stored under that same key. History is a JSON array of PageLink entries that loadHistory,
 * addHistory and removeHistory read and rewrite whole. The network helpers block the calling
 * thread; fetchSuggestions calls one from an AsyncTask background step.
 */
package com.zalmetia.cast.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.zalmetia.cast.R;
import com.zalmetia.cast.model.PageLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {
    /**
     * Name of both the preferences file and the key inside it that hold the history JSON.
     */
    private static String historyKey = "history";
    public static String gotItKey = "gotit";
    public static String bookmarkKey = "bookmark";
    public static String useSuggestKey = "use_suggest";
    public static String useAdblockKey = "use_adblock";
    public static String searchEngineKey = "search_engine";
    public static String whenStartsKey = "when_starts";
    public static String homepageKey = "homepage";

    //interfaces
    public interface SuggestCallback {
        void onSuggestions(JSONArray suggestions);
    }

    /**
     * Returns the task without starting it, so the caller must execute it. The request runs in
     * doInBackground, and onPostExecute hands the parsed array to the callback on the UI thread,
     * or null if fetching or parsing failed.
     */
    public static AsyncTask<Void, Void, Void> fetchSuggestions(String query, SuggestCallback callback) {
        return new AsyncTask<Void, Void, Void>() {
            JSONArray suggestions;

            @Override
            protected Void doInBackground(Void... voids) {
                String url = "http://google.com/complete/search?client=chrome&q=";
                try {
                    url += URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Sent with an empty user agent and no cookies; a failed fetch returns an empty
                // string, which fails to parse as a JSONArray and leaves suggestions null.
                String response = fetchPageWithAgent(url, "", false);
                try {
                    suggestions = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) callback.onSuggestions(suggestions);
            }
        };
    }

    /**
     * Formats seconds as [h:]mm:ss, adding the hour part only when it is nonzero: 3725 gives hr 1,
     * min 2, sec 5, so "1:02:05"; 65 gives "01:05".
     */
    public static String formatDuration(int seconds) {
        int hr = seconds / 3600;
        int min = (seconds - hr * 3600) / 60;
        int sec = (seconds - hr * 3600) - (min * 60);
        String s = "";
        if (hr > 0) {
            s += hr + ":";
        }
        if (min < 10) {
            s += "0" + min;
        } else {
            s += min;
        }
        s += ":";
        if (sec < 10) {
            s += "0" + sec;
        } else {
            s += sec;
        }
        return s;
    }

    /**
     * Compresses to PNG, which ignores the quality value, and Base64-encodes with DEFAULT flags,
     * which insert line breaks; any exception, such as from a null bitmap, yields an empty string.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String encodedImage = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedImage;
    }

    /**
     * Performs a GET with the cookies the WebView holds for the URL's host and a 6 second read
     * timeout. It returns the body decoded as UTF-8, or an empty string if anything throws,
     * including an HTTP error status that makes getInputStream fail.
     */
    public static String fetchPage(String pageUrl) {
        String result = "";
        try {
            URL url = new URL(pageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CookieManager cookieManager = CookieManager.getInstance();
            conn.setRequestMethod("GET");
            String cookie = cookieManager.getCookie(url.getHost());
            conn.addRequestProperty("Cookie", cookie);
            // setFollowRedirects is static, so it sets the default for every HttpURLConnection
            // created afterwards, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            conn.setReadTimeout(6000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            // The bytes are decoded as UTF-8 once all have arrived, so no character is split
            // between two reads.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works like fetchPage, but sets the given User-Agent header and attaches cookies only when
     * sendCookie is true.
     */
    public static String fetchPageWithAgent(String pageUrl, String agent, boolean sendCookie) {
        String result = "";
        try {
            URL url = new URL(pageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CookieManager cookieManager = CookieManager.getInstance();
            conn.setRequestMethod("GET");
            if (sendCookie) {
                String cookie = cookieManager.getCookie(url.getHost());
                conn.addRequestProperty("Cookie", cookie);
            }
            conn.addRequestProperty("User-Agent", agent);
            HttpURLConnection.setFollowRedirects(true);
            conn.setReadTimeout(6000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            // The bytes are decoded as UTF-8 once all have arrived, so no character is split
            // between two reads.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read = -1;
            while ((read = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the stored history array and defaults to an empty array when nothing has been saved; a
     * corrupt value gives an empty or partial list through PageLink.fromJsonArray.
     */
    public static ArrayList<PageLink> loadHistory(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(historyKey, Context.MODE_PRIVATE);
        String json = prefs.getString(historyKey, "[]");
        return PageLink.fromJsonArray(json);
    }

    /**
     * Matches by case-sensitive substring on url or title. The size check runs after each add, so
     * the loop stops once six matches are collected: seven matching links give six results, and an
     * empty query returns the first six links.
     */
    public static ArrayList<PageLink> filterHistory(String query, ArrayList<PageLink> historyLinks) {
        ArrayList<PageLink> filtered = new ArrayList<>();
        for (PageLink pageLink : historyLinks) {
            if (pageLink.url.contains(query) || pageLink.title.contains(query)) {
                filtered.add(pageLink);
            }
            if (filtered.size() > 5) {
                break;
            }
        }
        return filtered;
    }

    /**
     * Opens a chooser for an email app addressed to the feedback mailbox, with a subject built
     * from two string resources and an empty body.
     */
    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@developer.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_for_application) + " " + activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_feedback)));
    }

    /**
     * Tries the store app through the market scheme first; if no activity handles it, opens the
     * store web page for the same package instead.
     */
    public static void openInMarket(Activity activity, String appPackageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * A null url clears the whole history. Otherwise only the first entry with exactly that url is
     * removed, and the list is written back even when nothing matched.
     */
    public static void removeHistory(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(historyKey, Context.MODE_PRIVATE);
        if (url == null) {
            prefs.edit().putString(historyKey, "[]").apply();
        } else {
            ArrayList<PageLink> pageLinks = loadHistory(context);
            for (int i = 0; i < pageLinks.size(); i++) {
                if (pageLinks.get(i).url.equals(url)) {
                    pageLinks.remove(i);
                    break;
                }
            }
            prefs.edit().putString(historyKey, PageLink.toJsonArray(pageLinks)).apply();
        }
    }

    /**
     * Entries are unique by url: if the url is already present, nothing changes, including the
     * stored title. New links are appended, so the list keeps the order in which urls were first
     * added.
     */
    public static void addHistory(@NonNull Context context, String url, String title) {
        SharedPreferences prefs = context.getSharedPreferences(historyKey, Context.MODE_PRIVATE);
        ArrayList<PageLink> pageLinks = loadHistory(context);
        for (int i = 0; i < pageLinks.size(); i++) {
            if (pageLinks.get(i).url.equals(url)) {
                return;
            }
        }
        pageLinks.add(new PageLink(title, url));
        String json = PageLink.toJsonArray(pageLinks);
        prefs.edit().putString(historyKey, json).apply();
    }

    /**
     * Reads from a preferences file named after the key, matching setBooleanPref; defaultValue
     * applies until a value is stored.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Reverses bitmapToBase64 and returns null when the text is not valid Base64 or the bytes are
     * not a decodable image.
     */
    public static Bitmap decodeBase64Bitmap(String base64) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds a WebResourceResponse that streams the fetched body, taking the MIME type and
     * encoding from the response headers. On any failure it returns an empty text/html response
     * rather than null.
     */
    public static WebResourceResponse fetchResourceResponse(String pageUrl, String agent, boolean sendCookie) {
        WebResourceResponse response = null;
        try {
            URL url = new URL(pageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            CookieManager cookieManager = CookieManager.getInstance();
            conn.setRequestMethod("GET");
            if (sendCookie) {
                String cookie = cookieManager.getCookie(url.getHost());
                conn.addRequestProperty("Cookie", cookie);
            }
            conn.addRequestProperty("User-Agent", agent);
            HttpURLConnection.setFollowRedirects(true);
            conn.setReadTimeout(6000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            response = new WebResourceResponse(conn.getContentType(), conn.getContentEncoding(), inputStream);
        } catch (Exception e) {
            e.getMessage();
            byte[] empty = new byte[0];
            response = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(empty));
        }
        return response;
    }

    /**
     * Returns an empty string for a key never set, which ShortcutStore detects by checking the
     * length.
     */
    public static String getStringPref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * apply writes to disk asynchronously, but later reads through the same SharedPreferences see
     * the new value at once.
     */
    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
