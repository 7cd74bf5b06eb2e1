/*
 * Tests of how MainActivity gathers video links: setUp serves /page locally, installs the https
 * redirect and launches the browser. Tests either feed pages and resource addresses through
 * TestSupport.playPage and inspect webClient.videos, the link badge and the list dialog, or call
 * the site parsers directly. Those calls collect the parser's callback result into the static
 * parsed field through collect(). tearDown lets ad threads finish before stopping the server.
 */
package com.zalmetia.cast;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.zalmetia.cast.utils.AppUtils;
import com.zalmetia.cast.utils.DailymotionParser;
import com.zalmetia.cast.utils.VideoListCallback;
import com.zalmetia.cast.utils.VimeoParser;
import com.zalmetia.cast.utils.YouTubeExtractor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video links found on a page, and the site parsers. */
@RunWith(RobolectricTestRunner.class)
public class VideoLinksTest {
    TestSupport.LocalServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server must be created first, because its constructor publishes the port that the
        // https redirect reads.
        server = new TestSupport.LocalServer().serve("/page", "text/html", "<html></html>");
        TestSupport.redirectHttpsToLocalServer();
        activity = TestSupport.startBrowser().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
        server.stop();
    }

    private List<String> labels(AlertDialog dialog) {
        List<String> labels = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            labels.add(item.toString());
        }
        return labels;
    }

    @Test
    public void videoResponsesBecomeLinksThatPopUpOnceAndCastWhenPicked() throws Exception {
        server.serve("/v1", "video/mp4", "x").serve("/v2", "audio/mpeg", "x");
        // The metadata lookup must match both the address and the empty header map; registering it
        // only for /v1 makes that link report a height of 720, while /v2 gets none.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/v1"), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        TestSupport.playPage(activity, server.url("/page"), "Clips", server.url("/v1"), server.url("/v2"));

        // Both the video/mp4 and the audio/mpeg responses become links.
        assertEquals(2, activity.webClient.videos.size());
        assertEquals(720, activity.webClient.videos.get(0).quality);
        TextView badge = (TextView) activity.findViewById(R.id.numLinks);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        assertEquals(Arrays.asList(VideoLink.buildLabels(activity.webClient.videos)), labels(list));
        // Comparing against a set checks that the two labels are distinct.
        assertEquals(2, new java.util.HashSet<>(labels(list)).size());

        // Picking an item only records the choice and sets pendingCast, which is all that is
        // asserted here.
        shadowOf(list).clickOnItem(1);
        assertEquals(1, activity.selectedLinkIndex);
        assertTrue(activity.pendingCast);

        list.dismiss();
        // After the automatic list is dismissed, it comes back only when the links button is
        // tapped, as a new dialog.
        activity.findViewById(R.id.links).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != list && again.isShowing());
        assertEquals(2, labels(again).size());

        // "/page?next" gets the /page answer; a new page empties the list and hides the badge.
        TestSupport.playPage(activity, server.url("/page?next"), "Next");
        assertTrue(activity.webClient.videos.isEmpty());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void atMostFiveLinksWithoutDuplicatesAndOnlyProbedResourcesCount() throws Exception {
        String[] urls = new String[7];
        for (int i = 0; i < 6; i++) {
            server.serve("/v" + i, "video/mp4", "x");
            urls[i] = server.url("/v" + i);
        }
        // urls[6] repeats urls[1], so the first load has 2 distinct links; the second load has 6
        // distinct links, of which 5 are kept.
        urls[6] = urls[1];
        TestSupport.playPage(activity, server.url("/page"), "Many", urls[0], urls[1], urls[6]);
        assertEquals(2, activity.webClient.videos.size());
        TestSupport.playPage(activity, server.url("/page"), "Many", urls);
        assertEquals(5, activity.webClient.videos.size());

        server.serve("/doubleclick/v", "video/mp4", "x").serve("/analytic/v", "video/mp4", "x");
        server.requested.clear();
        // None of these addresses is probed, so null is returned and the server sees no request,
        // even for /analytic/v, which is served as video.
        for (String path : new String[]{"/app.js", "/logo.png?size=2", "/style.css", "/analytic/v"}) {
            assertNull(activity.webClient.shouldInterceptRequest(activity.webView, server.url(path)));
        }
        // With adblock on, /doubleclick/v gets an empty local response and never reaches the
        // server.
        WebResourceResponse blocked = activity.webClient.shouldInterceptRequest(activity.webView, server.url("/doubleclick/v"));
        assertEquals(-1, blocked.getData().read());
        assertTrue(server.requested.isEmpty());

        // With adblock off, the same address is requested exactly once and becomes the first link.
        AppUtils.setBooleanPref(activity, AppUtils.useAdblockKey, false);
        TestSupport.playPage(activity, server.url("/page"), "Ads", server.url("/doubleclick/v"));
        assertEquals(Arrays.asList("/doubleclick/v"), server.requested);
        assertEquals(server.url("/doubleclick/v"), activity.webClient.videos.get(0).url);
    }

    private void assertLinks(String page, String... labels) throws Exception {
        TestSupport.playPage(activity, page, "page");
        // The parsers answer from a background thread, so this waits until at least as many links
        // as expected labels exist.
        TestSupport.waitFor(() -> activity.webClient.videos.size() >= labels.length);
        assertEquals(Arrays.asList(labels), Arrays.asList(VideoLink.buildLabels(activity.webClient.videos)));
        for (VideoLink link : activity.webClient.videos) {
            assertEquals("video/mp4", link.mimeType);
        }
    }

    @Test
    public void dailymotionVimeoAndYouTubePagesYieldTheirStreams() throws Exception {
        // Labels run from 720 down; the auto entries yield no link, the second URL of each quality
        // becomes the link, and the duration shows as the raw 95.
        server.serve("/dailymotion.com/video/x7", "text/html", "<script>var __DMP_CONFIG__ = {\"metadata\":{\"title\":\"Surf\",\"duration\":95,"
                + "\"qualities\":{\"auto\":[{\"url\":\"a\"},{\"url\":\"a\"}],\"380\":[{\"url\":\"m\"},{\"url\":\"http://dm/380.mp4\"}],"
                + "\"720\":[{\"url\":\"m\"},{\"url\":\"http://dm/720.mp4\"}]}}};</script>");
        assertLinks(server.url("/dailymotion.com/video/x7"), "1. 720p  Surf (95)", "2. 380p  Surf (95)");
        assertEquals("http://dm/720.mp4", activity.webClient.videos.get(0).url);

        server.serve("/video/4242/config", "application/json", "{\"video\":{\"title\":\"Peaks\",\"duration\":125,\"thumbs\":{\"base\":\"http://t\"}},"
                + "\"request\":{\"files\":{\"progressive\":[{\"url\":\"http://vm/360.mp4\",\"width\":640,\"height\":360},"
                + "{\"url\":\"http://vm/1080.mp4\",\"width\":1920,\"height\":1080}]}}}");
        // The page's id 4242 leads to the /video/4242/config answer, and the query is ignored; a
        // duration of 125 is shown as 02:05, and links are ordered 1080 before 360.
        assertLinks(server.url("/vimeo.com/4242?autoplay=1"), "1. 1080p  Peaks (02:05)", "2. 360p  Peaks (02:05)");
        // Each of the 700 added characters takes three bytes in UTF-8, so the title is 2101 bytes,
        // and it must come back intact.
        String title = "a" + new String(new char[700]).replace("\0", "\u20ac");
        server.serve("/video/77/config", "application/json", "{\"video\":{\"title\":\"" + title + "\",\"duration\":1,\"thumbs\":{\"base\":\"t\"}},"
                + "\"request\":{\"files\":{\"progressive\":[{\"url\":\"u\",\"width\":1,\"height\":1}]}}}");
        VimeoParser.parse(server.url("/vimeo.com/77"), collect());
        assertEquals(title, parsed.get(0).title);

        server.serve("/s18", "video/mp4", "x").serve("/s22", "video/mp4", "x").serve("/notvideo", "text/html", "x");
        String map = "url=" + enc(server.url("/s18")) + "\\u0026itag=18,url=" + enc(server.url("/notvideo")) + "\\u0026itag=17,url="
                + enc(server.url("/s22")) + "\\u0026itag=22";
        server.serve("/watch", "text/html", "<title>Cats - YouTube</title>{\"thumbnail_url\":\"http:\\/\\/yt\\/t.jpg\","
                + "\"length_seconds\":\"3725\",\"url_encoded_fmt_stream_map\":\"" + map + "\"}");
        // A length of 3725 s becomes 1:02:05; " - YouTube" is removed from the title, and the 720p
        // stream comes first.
        assertLinks(server.url("/youtube.com/watch?v=abc&t=1"), "1. 720p  Cats (1:02:05)", "2. 360p  Cats (1:02:05)");
        assertEquals(server.url("/s22"), activity.webClient.videos.get(0).url);
        // The watch page is fetched with only v=abc; the t=1 parameter is dropped.
        assertTrue(server.requested.contains("/watch?v=abc"));
    }

    private static String enc(String url) throws Exception {
        return java.net.URLEncoder.encode(url, "UTF-8");
    }

    private static ArrayList<VideoLink> parsed;

    private static VideoListCallback collect() {
        // The reset to null lets a test tell "no callback" (null) apart from "empty list".
        parsed = null;
        return new VideoListCallback() {
            @Override
            public void onVideosParsed(ArrayList<VideoLink> videoLinks) {
                parsed = videoLinks;
            }
        };
    }

    @Test
    public void parsersAnswerAnEmptyListForPagesTheyCannotParse() throws Exception {
        server.serve("/broken", "text/html", "<html>no config here</html>");
        DailymotionParser.parseVideos(server.url("/broken"), collect());
        assertEquals(0, parsed.size());
        YouTubeExtractor.extract(server.url("/broken"), collect());
        assertEquals(0, parsed.size());
        // /video/999/config is not served, so its 404 gives an empty list, while the
        // trailing-slash form below never calls back.
        VimeoParser.parse(server.url("/vimeo.com/999"), collect());
        assertEquals(0, parsed.size());
        VimeoParser.parse(server.url("/vimeo.com/999/"), collect());
        assertNull(parsed);
    }

    @Test
    public void youTubeItagsMapToFrameSizes() throws Exception {
        StringBuilder map = new StringBuilder();
        // The map here uses a plain & and no JSON braces; the expected list is compared in full
        // order, so both the size for each itag, including the unknown 99 and xx, and the order of
        // the results are fixed.
        for (String itag : new String[]{"17", "36", "43", "99", "xx"}) {
            server.serve("/i" + itag, "video/mp4", "x");
            map.append(map.length() == 0 ? "" : ",").append("url=").append(enc(server.url("/i" + itag))).append("&itag=").append(itag);
        }
        server.serve("/watch", "text/html", "<title>T</title>\"thumbnail_url\":\"t\",\"length_seconds\":\"75\","
                + "\"url_encoded_fmt_stream_map\":\"" + map + "\"");
        YouTubeExtractor.extract("https://www.youtube.com/watch?v=q", collect());
        List<String> sizes = new ArrayList<>();
        for (VideoLink link : parsed) {
            // width holds the frame width and quality the frame height.
            sizes.add(link.width + "x" + link.quality);
        }
        assertEquals(Arrays.asList("1280x720", "1920x1080", "640x360", "320x240", "176x144"), sizes);
    }

    @Test
    public void durationsAreFormattedWithHoursOnlyWhenNeeded() {
        // Under an hour, minutes and seconds are zero-padded; 3725 s is 1 h 2 min 5 s, shown as
        // 1:02:05 with the hour unpadded.
        assertEquals("00:00", AppUtils.formatDuration(0));
        assertEquals("01:05", AppUtils.formatDuration(65));
        assertEquals("59:59", AppUtils.formatDuration(3599));
        assertEquals("1:02:05", AppUtils.formatDuration(3725));
    }
}
