package com.zalmetia.cast;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zalmetia.cast.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the app started as the launcher starts it, a local HTTP server on 127.0.0.1, and
 * the WebView's part, which Robolectric's WebView does not play.
 */
class TestSupport {

    /** Started past the welcome tutorial (StartTest covers it). */
    static ActivityController<MainActivity> startBrowser() {
        // popupShown is a static field, so a value left by an earlier test in the same JVM would
        // otherwise carry over.
        AppUtils.setBooleanPref(RuntimeEnvironment.getApplication(), AppUtils.gotItKey, true);
        MainActivity.popupShown = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 10 s of real time. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms gives about 10 s; the condition is checked before each sleep and
        // once more for the assertion, so a condition that already holds costs no sleep.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("waited in vain", condition.call());
    }

    /**
     * What a WebView does on loading a page: it loads the address (WV polls it), starts the page,
     * receives the title, requests each resource and finishes.
     */
    static void playPage(final MainActivity activity, final String url, String title, String... resources) throws Exception {
        activity.webView.loadUrl(url);
        // The shadow WebView does not navigate; the history entry makes the new address visible to
        // WV's polling, and waitFor holds until it reaches webView.url.
        shadowOf(activity.webView).pushEntryToHistory(url);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return url.equals(activity.webView.url);
            }
        });
        // Callbacks run in the order a real load fires them: started, title, each resource,
        // finished; the final idle runs whatever they posted.
        activity.webView.getWebViewClient().onPageStarted(activity.webView, url, null);
        activity.chromeClient.onReceivedTitle(activity.webView, title);
        for (String resource : resources) {
            activity.webView.getWebViewClient().shouldInterceptRequest(activity.webView, resource);
        }
        activity.webView.getWebViewClient().onPageFinished(activity.webView, url);
        idle();
    }

    /**
     * Lets Audience Network's background tasks end (they fail fast without network), so that none
     * binds a service after this test's host is reset. Called after each test.
     */
    static void settle() throws InterruptedException {
        // At most about 5 s (250 × 20 ms); nothing is asserted, so a task still running only
        // delays the next test.
        for (int i = 0; i < 250 && adTaskRunning(); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean adTaskRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Any thread with a frame from that package anywhere on its stack counts as a
                // running ad task.
                if (frame.getClassName().startsWith("com.facebook.ads")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the "more" menu and taps the entry with that id. */
    static void menu(MainActivity activity, int itemId) {
        activity.findViewById(R.id.btnMore).performClick();
        idle();
        // If the button showed no popup, getLatestPopupWindow gives null and this throws; findList
        // takes the first ListView depth-first.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            // Every item with a matching id is clicked; with no match nothing happens and nothing
            // fails.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof guard ends the walk at leaf views, and null comes back when no ListView
        // exists below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Serves given answers on 127.0.0.1 and records each path asked for. */
    static class LocalServer {
        final HttpServer server;
        /**
         * Answers are keyed by raw path only, so "/page?next" is served the "/page" answer while
         * requested records "/page?next"; the concurrent collections are used because the handler
         * runs on server threads while the test reads them.
         */
        final Map<String, String[]> answers = new ConcurrentHashMap<>();
        final List<String> requested = new CopyOnWriteArrayList<>();

        LocalServer() throws IOException {
            // Port 0 lets the system pick a free port, which port() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                requested.add(query == null ? path : path + "?" + query);
                String[] answer = answers.get(path);
                // An unknown path gets a 404 with an empty text/plain body; otherwise answer[0] is
                // the content type and answer[1] the body.
                byte[] body = answer == null ? new byte[0] : answer[1].getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : answer[0]);
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // -1 means no body, as HEAD requires; an empty GET body has length 0, which
                // HttpServer sends chunked, still giving an empty body.
                exchange.sendResponseHeaders(answer == null ? 404 : 200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
            // Every new server overwrites this property, and the https redirect reads it.
            System.setProperty("test.local.port", String.valueOf(port()));
        }

        int port() {
            return server.getAddress().getPort();
        }

        String url(String path) {
            return "http://127.0.0.1:" + port() + path;
        }

        LocalServer serve(String path, String contentType, String body) {
            answers.put(path, new String[]{contentType, body});
            return this;
        }

        void stop() {
            server.stop(0);
        }
    }

    /**
     * Sends https requests for the fixed hosts in the parsers to the local server, never the
     * internet. Installed once for the JVM.
     */
    static void redirectHttpsToLocalServer() {
        try {
            // The factory can be set only once per JVM, and a second call throws an Error, which
            // is caught below; returning null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!u.getHost().equals("player.vimeo.com") && !u.getHost().equals("www.youtube.com")) {
                        throw new IOException("no network in tests: " + u);
                    }
                    return new URL("http://127.0.0.1:" + System.getProperty("test.local.port") + u.getFile()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // installed by an earlier test of this JVM
        }
    }
}
