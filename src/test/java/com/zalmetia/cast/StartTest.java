/*
 * Robolectric tests of MainActivity's startup: which address the WebView loads first, the welcome
 * tutorial dialog and its "got it" preference, and the thread whose class name ends in
 * WV$UrlPoller. start() builds the activity and drains the looper, and loadedUrl reads the
 * shadow's last loaded address. Preferences written during a test persist across further start()
 * calls in that test, so a later launch sees what an earlier one stored.
 */
package com.zalmetia.cast;

import android.app.Dialog;
import android.os.Looper;

import com.zalmetia.cast.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() throws Exception {
        // Waits for ad-library threads before the environment is reset for the next test.
        TestSupport.settle();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void firstStartLoadsDefaultHomepageAndShowsTutorialUntilGotIt() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.default_homepage), loadedUrl(activity));
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.findViewById(R.id.got_it).performClick();
        assertFalse(tutorial.isShowing());
        assertTrue(AppUtils.getBooleanPref(activity, AppUtils.gotItKey, false));

        // Clearing the shadow's record means a null at the next check proves that the second
        // launch showed no dialog, rather than seeing the dismissed one.
        ShadowDialog.reset();
        start();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void storedHomepageAndWhenStartsChoiceAreHonoured() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        AppUtils.setStringPref(context, AppUtils.homepageKey, "http://example.org/home");
        assertEquals("http://example.org/home", loadedUrl(start()));

        // With entry 1 of arr_when_starts stored, start loads an empty address, even though the
        // homepage stored above is still set.
        AppUtils.setStringPref(context, AppUtils.whenStartsKey, context.getResources().getStringArray(R.array.arr_when_starts)[1]);
        assertEquals("", loadedUrl(start()));
    }

    private static long addressPollers() {
        // Counts live threads by their class name, so any other thread of that class running in
        // the JVM also counts.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("WV$UrlPoller")).count();
    }

    @Test
    public void theAddressPollerEndsWhenTheBrowserIsDestroyed() throws Exception {
        long before = addressPollers();
        ActivityController<MainActivity> browser = TestSupport.startBrowser();
        // Exactly one poller thread is added per started browser.
        assertEquals(before + 1, addressPollers());
        browser.pause().stop().destroy();
        // The thread ends asynchronously after destroy, so this polls for up to about 10 s instead
        // of asserting at once.
        TestSupport.waitFor(() -> addressPollers() == before);
    }
}
