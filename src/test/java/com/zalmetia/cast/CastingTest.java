/*
 * Robolectric tests for casting picked video links, the browser's mini control bar and the
 * Controller remote screen. setUp serves a page and three MP4 links whose metadata gives each a
 * duration of 754000 ms, then plays the page so the link picker lists them. Helpers pick a link,
 * answer the replace-or-queue dialog, read icons and queue rows, and long-press a view. Session
 * state is read through the shared CastContext, so a second browser or the Controller see the same
 * receiver.
 */
package com.zalmetia.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Casting a link, the mini control bar and the remote-control screen. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    TestSupport.LocalServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TestSupport.LocalServer().serve("/page", "text/html", "<html></html>");
        activity = TestSupport.startBrowser().get();
        for (int i = 1; i <= 3; i++) {
            server.serve("/v" + i, "video/mp4", "x");
            // Each video gets a duration of 754000 ms, shown later as 12:34.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/v" + i), new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "754000");
        }
        // The page lists three video links, so the picker has three entries.
        TestSupport.playPage(activity, server.url("/page"), "Clips", server.url("/v1"), server.url("/v2"), server.url("/v3"));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    /**
     * Null while no cast session exists.
     */
    private RemoteMediaClient receiver() {
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    private void pickLink(int index) {
        activity.findViewById(R.id.links).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        TestSupport.idle();
    }

    /**
     * Answers the dialog shown when a session is already playing: item 0 replaces the queue, item
     * 1 appends.
     */
    private void castOption(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        TestSupport.idle();
    }

    private static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedLinkStartsASessionAndIsCastThenReplacesOrJoinsTheQueue() {
        assertNull(receiver());
        // With no session the first pick starts one and casts at once, without the
        // replace-or-queue dialog.
        pickLink(0);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver().getMediaStatus().getPlayerState());
        assertEquals(server.url("/v1"), receiver().getMediaInfo().getContentId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.pendingCast);

        // Appending keeps v1 playing and makes the queue two long.
        pickLink(1);
        castOption(1);
        assertEquals(2, receiver().getMediaStatus().getQueueItemCount());
        assertEquals(server.url("/v1"), receiver().getMediaInfo().getContentId());
        // Replacing leaves one item, v3, playing.
        pickLink(2);
        castOption(0);
        assertEquals(1, receiver().getMediaStatus().getQueueItemCount());
        assertEquals(server.url("/v3"), receiver().getMediaInfo().getContentId());
    }

    @Test
    public void aFailedLoadAsksForResolutionOnceThenEndsTheSession() {
        pickLink(0);
        // Pausing first means the current item is v1, not a playing stream.
        receiver().pause();
        TestSupport.idle();
        // The first failed load asks for resolution with request code 11 and keeps the session on
        // v1; the second failure ends it.
        activity.castLink(new VideoLink("rtmp://example/live", "live", "video/mp4"));
        TestSupport.idle();
        assertEquals(11, activity.resolutionRequestCode);
        assertTrue(receiver() != null && receiver().getMediaInfo().getContentId().equals(server.url("/v1")));
        activity.castLink(new VideoLink("rtmp://example/live", "live", "video/mp4"));
        TestSupport.idle();
        assertNull(receiver());
    }

    @Test
    public void pendingLinkIsCastWhenTheRunningSessionResumesOrSendsAStatus() throws Exception {
        pickLink(0);
        // A second browser shares the running session, so its pick gets the dialog and appends.
        MainActivity second = TestSupport.startBrowser().get();
        TestSupport.playPage(second, server.url("/page"), "Clips", server.url("/v2"));
        pickLinkIn(second);
        castOption(1);
        assertEquals(2, receiver().getMediaStatus().getQueueItemCount());

        // A pending link is cast when the session sends a status; the volume change sends one,
        // clearing the flag and opening the dialog.
        second.pendingCast = true;
        second.selectedLinkIndex = 0;
        CastContext.getSharedInstance(second).getSessionManager().getCurrentCastSession().setVolume(0.5);
        TestSupport.idle();
        assertFalse(second.pendingCast);
        castOption(1);
        // Appending the pending link makes the queue three long.
        assertEquals(3, receiver().getMediaStatus().getQueueItemCount());
    }

    private void pickLinkIn(MainActivity browser) {
        browser.findViewById(R.id.links).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
    }

    @Test
    public void controlBarFollowsTheReceiverAndDrivesIt() {
        View bar = activity.findViewById(R.id.control);
        // The bar stays hidden until something is cast.
        assertEquals(View.GONE, bar.getVisibility());
        pickLink(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Clips", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // 377000 ms is half of 754000 ms, so progress reads 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(377000));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.progress_cast)).getProgress());

        activity.findViewById(R.id.pause).performClick();
        TestSupport.idle();
        assertTrue(receiver().isPaused());
        // While paused the button shows the play icon.
        assertEquals(R.drawable.ic_control_play_black_36dp, icon(activity.findViewById(R.id.pause)));
        activity.findViewById(R.id.pause).performClick();
        TestSupport.idle();
        assertTrue(receiver().isPlaying());

        activity.findViewById(R.id.vol).performClick();
        TestSupport.idle();
        // Muting sets volume 0 and shows the volume-up icon; the next click restores it and shows
        // volume-off.
        assertEquals(0, CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().getVolume(), 0);
        assertEquals(R.drawable.ic_control_volume_up_black_36dp, icon(activity.findViewById(R.id.vol)));
        activity.findViewById(R.id.vol).performClick();
        TestSupport.idle();
        assertEquals(R.drawable.ic_control_volume_off_black_36dp, icon(activity.findViewById(R.id.vol)));

        // Tapping the bar opens Controller.
        bar.performClick();
        assertEquals(Controller.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Stop ends the media session and hides the bar.
        activity.findViewById(R.id.stop).performClick();
        TestSupport.idle();
        assertFalse(receiver().hasMediaSession());
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * Queues all three links by appending the second and third, then opens Controller.
     */
    private Controller queueOfThreeInController() {
        pickLink(0);
        pickLink(1);
        castOption(1);
        pickLink(2);
        castOption(1);
        Controller controller = Robolectric.buildActivity(Controller.class).setup().get();
        TestSupport.idle();
        return controller;
    }

    private static String row(Controller controller, int index) {
        return ((TextView) ((LinearLayout) controller.findViewById(R.id.lv)).getChildAt(index)).getText().toString();
    }

    /**
     * The current queue item is drawn with a dark grey background.
     */
    private static boolean highlighted(Controller controller, int index) {
        View row = ((LinearLayout) controller.findViewById(R.id.lv)).getChildAt(index);
        return ((ColorDrawable) row.getBackground()).getColor() == Color.DKGRAY;
    }

    @Test
    public void controllerShowsTheQueueAndDrivesTheReceiver() {
        Controller controller = queueOfThreeInController();
        // Rows are numbered and show the page title.
        assertEquals("1.  Clips", row(controller, 0));
        assertEquals(3, ((LinearLayout) controller.findViewById(R.id.lv)).getChildCount());
        assertTrue(highlighted(controller, 0));

        ((LinearLayout) controller.findViewById(R.id.lv)).getChildAt(1).performClick();
        TestSupport.idle();
        assertEquals(server.url("/v2"), receiver().getMediaInfo().getContentId());
        assertTrue(highlighted(controller, 1) && !highlighted(controller, 0));

        // A long press does not change what plays; the dialog's negative button removes that item,
        // leaving two.
        longPress(((LinearLayout) controller.findViewById(R.id.lv)).getChildAt(2));
        assertEquals(server.url("/v2"), receiver().getMediaInfo().getContentId());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(2, receiver().getMediaStatus().getQueueItemCount());

        controller.findViewById(R.id.play).performClick();
        TestSupport.idle();
        assertTrue(receiver().isPaused());
        controller.findViewById(R.id.play).performClick();
        TestSupport.idle();
        assertTrue(receiver().isPlaying());

        SeekBar seek = (SeekBar) controller.findViewById(R.id.sb);
        // Seek and volume changes count as user moves; volume 35 gives 0.35.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40, true);
        SeekBar volume = (SeekBar) controller.findViewById(R.id.sb_volume);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 35, true);
        TestSupport.idle();
        CastSession session = CastContext.getSharedInstance(controller).getSessionManager().getCurrentCastSession();
        assertEquals(0.35, session.getVolume(), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // 40% of 754000 ms is 301600 ms; one second more of play gives 302600 ms, shown as 05:02.
        assertEquals("05:02", ((TextView) controller.findViewById(R.id.time)).getText().toString());
        assertEquals("12:34", ((TextView) controller.findViewById(R.id.time_max)).getText().toString());

        // Mute drops volume and slider to 0; unmute sets the slider to 100.
        controller.findViewById(R.id.mute).performClick();
        assertEquals(0, session.getVolume(), 0);
        assertEquals(0, volume.getProgress());
        controller.findViewById(R.id.un_mute).performClick();
        assertEquals(100, volume.getProgress());

        // The queue dialog numbers its items and checks the current one, position 1.
        controller.list(null);
        AlertDialog queue = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2.  Clips", shadowOf(queue).getItems()[1].toString());
        assertEquals(1, queue.getListView().getCheckedItemPosition());

        controller.findViewById(R.id.stop).performClick();
        // The screen finishes within 1100 ms of stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(controller.isFinishing());
    }

    /**
     * Holds the touch past the long-press timeout before lifting it.
     */
    private static void longPress(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.idle();
    }

    @Test
    public void controllerRedrawsOncePerSecondAndOnlyWhileInFront() throws Exception {
        pickLink(0);
        ActivityController<Controller> screen = Robolectric.buildActivity(Controller.class).setup();
        CastSession session = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
        final int[] redraws = {0};
        ((TextView) screen.get().findViewById(R.id.time)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                redraws[0]++;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Two status changes inside one second yield one redraw of the time.
        session.setVolume(0.5);
        session.setVolume(0.6);
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, redraws[0]);

        // While paused no redraw happens, whatever the session sends.
        screen.pause();
        session.setVolume(0.7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1, redraws[0]);
        screen.resume();
        // Resuming restarts the once-per-second redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, redraws[0]);
    }

    @Test
    public void aStreamOfUnknownLengthPlaysOnTheBarAndInController() throws Exception {
        server.serve("/live", "video/mp4", "x");
        pickLink(0);
        activity.castLink(new VideoLink(server.url("/live"), "live", "video/mp4"));
        castOption(0);
        activity.castButton.performClick();
        TestSupport.idle();
        Controller controller = Robolectric.buildActivity(Controller.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession().setVolume(0.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(server.url("/live"), receiver().getMediaInfo().getContentId());
        // A stream of unknown length shows 00:00 as its end time, and the bar stays visible.
        assertEquals("00:00", ((TextView) controller.findViewById(R.id.time_max)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control).getVisibility());
    }

    @Test
    public void nextAndPrevStopAtTheEndsOfTheQueue() {
        Controller controller = queueOfThreeInController();
        // Prev on the first item stays on v1.
        controller.findViewById(R.id.prev).performClick();
        TestSupport.idle();
        assertEquals(server.url("/v1"), receiver().getMediaInfo().getContentId());
        controller.findViewById(R.id.next).performClick();
        TestSupport.idle();
        controller.findViewById(R.id.next).performClick();
        TestSupport.idle();
        assertEquals(server.url("/v3"), receiver().getMediaInfo().getContentId());
        // Next on the last item sends nothing, so the listener sees no status update.
        RemoteMediaClient.Listener spy = new CountingListener();
        receiver().addListener(spy);
        controller.findViewById(R.id.next).performClick();
        TestSupport.idle();
        assertEquals(0, ((CountingListener) spy).updates);
        controller.findViewById(R.id.prev).performClick();
        TestSupport.idle();
        // Prev from v3 moves to v2.
        assertEquals(server.url("/v2"), receiver().getMediaInfo().getContentId());
    }

    @Test
    public void controllerClosesAtOnceWithoutASession() {
        // Without a session Controller finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(Controller.class).setup().get().isFinishing());
    }

    /**
     * Counts status updates only; the other callbacks are empty.
     */
    static class CountingListener implements RemoteMediaClient.Listener {
        int updates;

        public void onStatusUpdated() {
            updates++;
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }
}
