/*
 * Robolectric tests for the bookmark star and list, the settings screen, the help screen and the
 * shortcut store. Each test starts a browser through TestSupport, drives it through its menu or
 * views, and opens the target screen by taking the intent the browser started and building that
 * activity from it. tearDown settles pending work so no background task leaks into the next test.
 */
package com.zalmetia.cast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetia.cast.model.Shortcut;
import com.zalmetia.cast.utils.AppUtils;
import com.zalmetia.cast.utils.ShortcutStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks, settings, and help with its banner. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksSettingsHelpTest {
    MainActivity activity;

    @Before
    public void setUp() {
        // A fresh browser per test, started through TestSupport.
        activity = TestSupport.startBrowser().get();
    }

    @After
    public void tearDown() throws Exception {
        // Lets outstanding work finish before the next test starts.
        TestSupport.settle();
    }

    /**
     * Returns the resource id the bookmark button's current drawable was made from, so the star
     * state can be compared by drawable id.
     */
    private int star() {
        return shadowOf(((ImageView) activity.findViewById(R.id.btnBookmark)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Picks the menu item, checks the browser started the expected screen, then builds that screen
     * with the same intent, runs it through setup and idles so its first work is done.
     */
    private <T extends Activity> ActivityController<T> openFromMenu(int itemId, Class<T> screen) {
        TestSupport.menu(activity, itemId);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestSupport.idle();
        return controller;
    }

    @Test
    public void starSavesTheAddressAndTheListOpensASavedSite() throws Exception {
        TestSupport.playPage(activity, "http://a.example/", "A");
        // A favicon is supplied before starring so the saved shortcut carries an icon, which the
        // list row shows later.
        activity.chromeClient.onReceivedIcon(activity.webView, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        activity.bookmarkButton.performClick();
        assertEquals(R.drawable.ic_star_blue, star());
        // A second click unstars and removes the entry; the third click stars it again, leaving
        // exactly one saved site.
        activity.bookmarkButton.performClick();
        assertEquals(R.drawable.ic_star_black, star());
        assertFalse(ShortcutStore.containsSite(activity, "http://a.example/"));
        activity.bookmarkButton.performClick();

        // The star follows the current address: black on a page that is not saved, blue again on
        // the saved one.
        TestSupport.playPage(activity, "http://b.example/", "B");
        assertEquals(R.drawable.ic_star_black, star());
        TestSupport.playPage(activity, "http://a.example/", "A");
        assertEquals(R.drawable.ic_star_blue, star());

        ListBookmark list = openFromMenu(R.id.bookmarks, ListBookmark.class).get();
        ListView rows = (ListView) list.findViewById(R.id.lstBookmark);
        // One row proves the unstar removed the first entry rather than adding a duplicate.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("http://a.example/", ((TextView) row.findViewById(R.id.sub)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.ico)).getDrawable());
        // Tapping a row finishes the list, which is how its result goes back.
        row.performClick();
        assertTrue(list.isFinishing());

        // The address bar holds a different URL, so the final check shows the page came from the
        // returned result and not from the typed text.
        activity.urlInput.setText("http://b.example/");
        // Feeds the list's result code and intent back to the browser as the answer to the request
        // it started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("http://a.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void settingsOpenWithStoredValuesAndTheBrowserHonoursChanges() {
        // Stored before the screen opens so onCreate has values to show.
        AppUtils.setStringPref(activity, AppUtils.searchEngineKey, "Bing");
        AppUtils.setBooleanPref(activity, AppUtils.useSuggestKey, false);
        ActivityController<Settings> controller = openFromMenu(R.id.settings, Settings.class);
        Settings settings = controller.get();
        Spinner engines = (Spinner) settings.findViewById(R.id.search_engine);
        assertEquals("Bing", engines.getSelectedItem());
        assertFalse(((CheckBox) settings.findViewById(R.id.use_suggest)).isChecked());
        // The ad-block box is checked though never stored, because its default is true.
        assertTrue(((CheckBox) settings.findViewById(R.id.use_adblock)).isChecked());

        // Entry 2 of the engine array is the one the later search expects to go to DuckDuckGo.
        engines.setSelection(2);
        ((Spinner) settings.findViewById(R.id.when_starts)).setSelection(1);
        ((EditText) settings.findViewById(R.id.homepage)).setText("http://home.example/");
        ((CheckBox) settings.findViewById(R.id.use_suggest)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.use_adblock)).setChecked(false);
        // The up arrow only triggers back; the values are written by the pause that follows.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        controller.pause().stop();

        assertTrue(AppUtils.getBooleanPref(activity, AppUtils.useSuggestKey, false));
        assertFalse(AppUtils.getBooleanPref(activity, AppUtils.useAdblockKey, true));
        assertEquals("http://home.example/", AppUtils.getStringPref(activity, AppUtils.homepageKey));
        activity.urlInput.setText("cats");
        TestSupport.menu(activity, R.id.refresh);
        // The refresh searches the typed words with the engine chosen in settings.
        assertEquals("https://duckduckgo.com/?q=cats", shadowOf(activity.webView).getLastLoadedUrl());
        // With the start choice at index 1, a newly started browser's last loaded URL is empty
        // rather than the stored homepage.
        assertEquals("", shadowOf(TestSupport.startBrowser().get().webView).getLastLoadedUrl());
    }

    @Test
    public void helpShowsItsTextAndFallsBackToTheAdMobBannerWithoutNetwork() throws Exception {
        final Help help = openFromMenu(R.id.help, Help.class).get();
        assertEquals(help.getString(R.string.help), ((android.support.v7.widget.Toolbar) help.findViewById(R.id.toolbar)).getTitle());
        // Polls until the ad view turns visible, as the test expects with no network.
        TestSupport.waitFor(() -> help.findViewById(R.id.ad).getVisibility() == View.VISIBLE);
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    @Test
    public void shortcutStoreSavesChecksAndRemovesByExactSite() {
        assertTrue(ShortcutStore.loadShortcuts(activity).isEmpty());
        // A value that is not JSON loads as an empty list rather than failing.
        AppUtils.setStringPref(activity, AppUtils.bookmarkKey, "not json");
        assertTrue(ShortcutStore.loadShortcuts(activity).isEmpty());
        // The same site saved twice is kept twice, giving three entries.
        for (String site : new String[]{"http://a.example/", "http://b.example/", "http://a.example/"}) {
            Shortcut shortcut = new Shortcut();
            shortcut.setSite(site);
            ShortcutStore.saveShortcut(activity, shortcut);
        }
        assertEquals(3, ShortcutStore.loadShortcuts(activity).size());
        // Lookup is exact, so the address without its trailing slash does not match.
        assertFalse(ShortcutStore.containsSite(activity, "http://a.example"));
        // Removal is case-sensitive, so the upper-case host removes nothing.
        ShortcutStore.removeShortcut(activity, "http://A.example/");
        assertEquals(3, ShortcutStore.loadShortcuts(activity).size());
        // Removing the site drops one of its two entries (3 to 2); b is then first and a is still
        // present, so the first match goes.
        ShortcutStore.removeShortcut(activity, "http://a.example/");
        assertEquals(2, ShortcutStore.loadShortcuts(activity).size());
        assertEquals("http://b.example/", ShortcutStore.loadShortcuts(activity).get(0).getSite());
        assertTrue(ShortcutStore.containsSite(activity, "http://a.example/"));
    }
}
