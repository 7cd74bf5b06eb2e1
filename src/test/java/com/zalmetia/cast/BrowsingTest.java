/*
 * Robolectric tests for the browser's address bar, suggestion panel, history, back and exit
 * handling, feedback and rate. setUp starts a local HTTP server that answers the suggestion
 * request and points the JVM's HTTP proxy at it, so the browser's online suggestions come from a
 * fixed reply. Helpers type into the address bar, wait for the suggestion list to rebuild and read
 * its rows as "title | sub" text. tearDown settles pending tasks, clears the proxy and stops the
 * server.
 */
package com.zalmetia.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetia.cast.model.PageLink;
import com.zalmetia.cast.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address bar, suggestions, history, back and exit, feedback and rate. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    TestSupport.LocalServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The suggestion host is reached through the local server, as a proxy.
        server = new TestSupport.LocalServer().serve("/complete/search", "application/json", "[\"cat\",[\"cat videos\",\"http://cats.example/\"]]");
        // The standard Java proxy properties send plain HTTP requests through the local server,
        // whose reply is the query followed by two suggestions.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        activity = TestSupport.startBrowser().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        // Cleared so later tests do not route HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Sets the text, sends an Enter key down and returns the URL the web view was last asked to
     * load.
     */
    private String enter(String text) {
        activity.urlInput.setText(text);
        activity.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * The user agent shows whether the browser chose its mobile or desktop identity for the page.
     */
    private String userAgent() {
        return activity.webView.getSettings().getUserAgentString();
    }

    @Test
    public void enterOpensAddressesAndSearchesWordsWithTheChosenEngine() {
        assertEquals("http://example.com", enter("example.com"));
        assertTrue(userAgent().contains("iPhone"));
        assertEquals(View.GONE, activity.findViewById(R.id.llRecommend).getVisibility());
        // Text with a space is searched with the default engine, encoded: "cat videos?" becomes
        // q=cat+videos%3F.
        assertEquals("https://www.google.com/search?q=cat+videos%3F", enter("cat videos?"));
        // These hosts switch to the desktop agent containing "X11", with or without a scheme.
        assertEquals("http://www.dailymotion.com/video/x1", enter("www.dailymotion.com/video/x1"));
        assertTrue(userAgent().contains("X11"));
        assertEquals("https://vimeo.com/1", enter("https://vimeo.com/1"));
        assertTrue(userAgent().contains("X11"));

        // A changed engine takes effect on the next refresh, which searches the address bar text.
        AppUtils.setStringPref(activity, AppUtils.searchEngineKey, "Bing");
        activity.urlInput.setText("cats");
        TestSupport.menu(activity, R.id.refresh);
        assertEquals("https://www.bing.com/search?q=cats", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Renders every adapter row afresh and joins its title and subtitle.
     */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.recommend);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.sub)).getText());
        }
        return rows;
    }

    /**
     * Focus comes first so the change counts as typing; the wait ends once the list holds every
     * history match and every suggestion.
     */
    private void type(String text) throws Exception {
        activity.urlInput.requestFocus();
        activity.urlInput.setText(text);
        TestSupport.waitFor(() -> activity.recommendList.getAdapter() != null
                && activity.recommendList.getAdapter().getCount() == activity.history.size() + activity.suggestions.size());
    }

    @Test
    public void typingShowsHistoryThenOnlineSuggestionsAndATapNavigates() throws Exception {
        AppUtils.addHistory(activity, "http://cat.example/a", "Cat a");
        AppUtils.addHistory(activity, "http://dog.example/", "Dogs");
        // "cat videos" starts an online request; the wait is for the two suggestions of the stub
        // reply.
        type("cat videos");
        TestSupport.waitFor(() -> activity.suggestions != null && activity.suggestions.size() == 2);
        // The request carries the chrome client parameter and the query encoded with "+" for the
        // space.
        assertTrue(server.requested.contains("/complete/search?client=chrome&q=cat+videos"));
        // Typing "cat" filters history to the one entry whose URL or title contains it.
        type("cat");
        TestSupport.waitFor(() -> activity.history.size() == 1);
        // History comes first, then suggestions; a phrase shows as a search, a URL shows itself on
        // both lines.
        assertEquals(Arrays.asList("Cat a | http://cat.example/a", "cat videos | Search for \"cat videos\"",
                "http://cats.example/ | http://cats.example/"), rows());

        // Position 1 is the "cat videos" suggestion, searched with the default engine, and the
        // panel closes.
        activity.recommendList.performItemClick(null, 1, 1);
        assertEquals("https://www.google.com/search?q=cat+videos", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.llRecommend).getVisibility());

        type("cat");
        // Tapping the panel's background hides it.
        activity.findViewById(R.id.llRecommend).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llRecommend).getVisibility());

        // The earlier request must finish first, or its late reply could add suggestions after
        // they are turned off.
        TestSupport.waitFor(() -> activity.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        AppUtils.setBooleanPref(activity, AppUtils.useSuggestKey, false);
        server.requested.clear();
        // With suggestions off only history is listed and no request reaches the server.
        type("cat");
        assertEquals(Arrays.asList("Cat a | http://cat.example/a"), rows());
        assertTrue(server.requested.isEmpty());
    }

    @Test
    public void finishedPagesAreStoredOnceAndCanBeDeletedOrCleared() throws Exception {
        // Suggestions are off so the list holds only history rows.
        AppUtils.setBooleanPref(activity, AppUtils.useSuggestKey, false);
        TestSupport.playPage(activity, "http://a.example/x/1", "One");
        TestSupport.playPage(activity, "http://b.example/x/2", "Two");
        // A page finished twice is stored once, so two entries remain.
        TestSupport.playPage(activity, "http://a.example/x/1", "One");
        assertEquals(2, AppUtils.loadHistory(activity).size());

        type("example");
        // Long-pressing row 0 opens a dialog whose first item deletes that entry, leaving only
        // "Two" listed and stored.
        activity.recommendList.getOnItemLongClickListener().onItemLongClick(activity.recommendList, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Two | http://b.example/x/2"), rows());
        assertEquals("http://b.example/x/2", AppUtils.loadHistory(activity).get(0).url);
        assertEquals(1, AppUtils.loadHistory(activity).size());

        // Clearing browsing data empties history and confirms with a toast.
        TestSupport.menu(activity, R.id.clear_browsing);
        assertTrue(AppUtils.loadHistory(activity).isEmpty());
        assertEquals(activity.getString(R.string.history_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInTheWebViewThenOffersRateOrExit() throws Exception {
        TestSupport.playPage(activity, "about:blank", "");
        TestSupport.playPage(activity, "http://a.example/", "A");
        TestSupport.playPage(activity, "http://b.example/", "B");
        // With the address bar focused, a back key down and up still goes back in the web view,
        // from b to a.
        activity.urlInput.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("http://a.example/", activity.webView.getUrl());
        assertTrue(activity.findViewById(R.id.back).isEnabled());
        // The back button reaches about:blank, which shows an empty address bar.
        activity.findViewById(R.id.back).performClick();
        assertEquals("", activity.urlInput.getText().toString());
        assertEquals("about:blank", activity.webView.getUrl());
        // Finishing about:blank with nothing earlier disables the back button.
        activity.webView.getWebViewClient().onPageFinished(activity.webView, "about:blank");
        assertFalse(activity.findViewById(R.id.back).isEnabled());

        // With no page to go back to, back opens a dialog whose positive button opens the store
        // listing.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("market://details?id=com.zalmetia.cast", shadowOf(activity).getNextStartedActivity().getDataString());
        // Back on the address bar opens the dialog again; its negative button finishes the
        // activity.
        activity.urlInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackMailsTheDevelopersAndRateFallsBackToTheWebStore() {
        TestSupport.menu(activity, R.id.send_feedback);
        // Feedback goes through a chooser that wraps a mailto intent with a fixed subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback for Zalmetia Cast", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Unresolved intents now fail to start, so the market link has no handler and rate must
        // fall back to the web listing, which gets a fake browser here.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.zalmetia.cast"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        TestSupport.menu(activity, R.id.rate);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyRulesFilterCapAndMatchWholeUrls() {
        ArrayList<PageLink> links = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight links whose URLs all contain "example"; only the last is titled "News".
            links.add(new PageLink(i == 7 ? "News" : "Page " + i, "http://site" + i + ".example/"));
        }
        // Matching caps at six results although all eight match.
        assertEquals(6, AppUtils.filterHistory("example", links).size());
        assertEquals("http://site7.example/", AppUtils.filterHistory("News", links).get(0).url);
        // Title matching is case-sensitive, so "news" finds nothing.
        assertTrue(AppUtils.filterHistory("news", links).isEmpty());

        AppUtils.addHistory(activity, "http://a.example/p", "A");
        // Adding a known URL again keeps the first entry and its title "A".
        AppUtils.addHistory(activity, "http://a.example/p", "A again");
        AppUtils.addHistory(activity, "http://a.example/", "Home");
        AppUtils.removeHistory(activity, "http://a.example/");
        assertEquals(1, AppUtils.loadHistory(activity).size());
        assertEquals("A", AppUtils.loadHistory(activity).get(0).title);
        // Removing an unknown URL changes nothing.
        AppUtils.removeHistory(activity, "http://unknown.example/");
        assertEquals(1, AppUtils.loadHistory(activity).size());
    }

    @Test
    public void pageStartsSetTheAddressWithoutStartingASearch() throws Exception {
        activity.urlInput.requestFocus();
        // Focusing the empty address bar starts a request; its arrival is waited for and then
        // forgotten.
        TestSupport.waitFor(() -> !server.requested.isEmpty());
        server.requested.clear();
        TestSupport.playPage(activity, "http://a.example/", "A");
        // The page start writes its address into the bar while suppressSearch is raised, and the
        // counter is back to 0 afterwards.
        assertEquals("http://a.example/", activity.urlInput.getText().toString());
        assertEquals(0, activity.suppressSearch);
        // The pause and idle let any delayed search run, proving none was started.
        Thread.sleep(200);
        TestSupport.idle();
        assertTrue(server.requested.isEmpty());
    }
}
