/*
 * Runs a small web browser whose pages can be cast to a Google Cast receiver. Typing in the URL
 * field fills a panel with history and online suggestions, and navigate() turns the field text
 * into a URL or a search query and loads it in the web view. When webClient collects video links,
 * updateLinks() shows a count badge and a chooser. castLink() then either loads the link on the
 * receiver or opens the route chooser and sets pendingCast, so the session and remote listeners
 * cast it once a session is up. The control bar follows the receiver through remoteListener and
 * the two progress listeners, and ads are loaded at startup and shown from the menu and on exit.
 */
package com.zalmetia.cast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmetia.cast.model.PageLink;
import com.zalmetia.cast.model.Shortcut;
import com.zalmetia.cast.utils.AppUtils;
import com.zalmetia.cast.utils.CastChromeClient;
import com.zalmetia.cast.utils.CastWebClient;
import com.zalmetia.cast.utils.ShortcutStore;
import com.zalmetia.cast.utils.WV;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate, and used wherever a Context or Activity is needed outside
     * the activity's own methods.
     */
    private Activity activity;
    ImageButton backButton, volumeButton, pauseButton;
    public WV webView;
    public EditText urlInput;
    ProgressBar webProgress, castProgress;
    InterstitialAd interstitialAd;
    /**
     * Two separate Facebook interstitials built from the same unit id: showInterstitial() tries
     * the first, and showFanInterstitial() uses only the backup, on exit.
     */
    com.facebook.ads.InterstitialAd fanInterstitialAd, fanInterstitialAdBackup;
    private CastContext castContext;
    /**
     * The current Cast session, taken at creation and replaced whenever the session listener
     * connects or resumes, or onResume finds a current session.
     */
    private CastSession castSession;
    private SessionManagerListener<CastSession> sessionListener;
    MenuItem castMenuItem;
    public ImageButton moreButton, bookmarkButton;
    /**
     * Set only from a connected or resumed session, or in onResume, so it stays null until a
     * session has been seen; most remote actions test this field for null before acting.
     */
    RemoteMediaClient remoteClient;
    MediaRouteButton castButton;
    RelativeLayout controlLayout;
    TextView titleView;
    ListView recommendList;
    LinearLayout recommendLayout;
    RecommendAdapter recommendAdapter;
    AsyncTask<Void, Void, Void> searchTask;
    AlertDialog linksDialog;
    ImageButton linksButton;
    TextView linksCountView;
    RelativeLayout linksLayout;
    public CastChromeClient chromeClient;
    /**
     * Static, so the flag is shared by every instance of the activity: true once the link chooser
     * has popped up for the current page, false again after clearLinks().
     */
    public static boolean popupShown = false;
    /**
     * Index into webClient.videos of the link last chosen in the chooser; a pending cast reads it
     * back once a session is ready.
     */
    public int selectedLinkIndex = -1;
    /**
     * Set when castLink() had to open the route chooser; each of the three places that finish a
     * pending cast clears it after casting.
     */
    boolean pendingCast = false;
    /**
     * Substrings that mark a URL as a video site; navigate() gives those URLs the second user
     * agent.
     */
    String[] videoSites = new String[] {"dailymotion", "vimeo"};
    // Counts programmatic text changes of the URL field that must not trigger suggestions
    public int suppressSearch = 0;
    /**
     * Favicon text that the bookmark button stores in a new Shortcut; it stays empty until other
     * code sets it.
     */
    public String pageIcon = "";
    /**
     * Request code for the bookmark list, matched again in onActivityResult.
     */
    final int startRequest = 1;
    CastWebClient webClient;
    /**
     * allHistory holds every stored entry, and history holds the entries filtered by the field
     * text, which are shown above the suggestions.
     */
    ArrayList<PageLink> allHistory, history;
    /**
     * Online suggestion strings; the list is left empty when online suggestions are off.
     */
    ArrayList<String> suggestions;
    /**
     * Base URL of the chosen search engine; updateSearchEngine() sets it before each navigation,
     * and the encoded query is appended to it.
     */
    String searchPrefix = "";

    /**
     * Wires the views, the Cast context and session listener, the web view with its clients, and
     * the URL field listeners, then loads the start page and may show the tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader is set up once with default settings before any view is inflated.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        setContentView(R.layout.activity_main);
        activity = this;
        loadAds();
        // Favicons are kept in the app's private "icons" directory.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
        linksButton = (ImageButton) findViewById(R.id.links);
        moreButton = (ImageButton) findViewById(R.id.btnMore);
        bookmarkButton = (ImageButton) findViewById(R.id.btnBookmark);
        moreButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        castButton = (MediaRouteButton) findViewById(R.id.cast);
        CastButtonFactory.setUpMediaRouteButton(this, castButton);
        // Taking the shared Cast context here, before the session listener is built, is needed
        // because every later session call goes through castContext.
        castContext = CastContext.getSharedInstance(this);
        controlLayout = (RelativeLayout) findViewById(R.id.control);
        titleView = (TextView) findViewById(R.id.title);
        recommendList = (ListView) findViewById(R.id.recommend);
        recommendLayout = (LinearLayout) findViewById(R.id.llRecommend);
        webProgress = (ProgressBar) findViewById(R.id.progress_web);
        backButton = (ImageButton) findViewById(R.id.back);
        linksLayout = (RelativeLayout) findViewById(R.id.llLinks);
        linksCountView = (TextView) findViewById(R.id.numLinks);
        // A tap anywhere on the control bar opens the full Controller screen.
        controlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Controller.class);
                startActivity(intent);
            }
        });
        castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
        // May be null when nothing is being cast; castLink() treats a null session as not
        // connected.
        castSession = castContext.getSessionManager().getCurrentCastSession();
        initSessionListener();
        webView = (WV) findViewById(R.id.wv);
        urlInput = (EditText) findViewById(R.id.url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The web client gets this activity, and its videos list is what the links badge, the
        // chooser and pending casts all read.
        webClient = new CastWebClient(this);
        webView.setWebViewClient(webClient);
        // Links under a long press are only logged; returning true consumes the press so the web
        // view's own long-press handling does not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    Log.e("Link", " " + result.getExtra());
                }
                return true;
            }
        });
        castProgress = (ProgressBar) findViewById(R.id.progress_cast);
        volumeButton = (ImageButton) findViewById(R.id.vol);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setAppCacheEnabled(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        // Nested scrolling exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setNestedScrollingEnabled(true);
        }
        // The chrome client drives webProgress and also supplies chromeClient.title, the fallback
        // cast title.
        chromeClient = new CastChromeClient(this, this);
        webView.setWebChromeClient(chromeClient);
        chromeClient.setProgressBar(webProgress);
        // The listener runs for every event of the key, down and up alike, and acts on the down
        // event only. It returns false so the field still handles the key itself, except Back,
        // which it consumes so that the activity does not go back once more on the up event.
        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    navigate();
                }
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                    hideSuggestions();
                    return true;
                }
                return false;
            }
        });
        // Gaining focus swaps the toolbar buttons for the suggestion panel and fetches suggestions
        // at once; losing focus restores the toolbar.
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSuggestions();
                } else {
                    linksLayout.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    castButton.setVisibility(View.GONE);
                    recommendLayout.setVisibility(View.VISIBLE);
                    searchSuggestions();
                }
            }
        });
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each programmatic setText first does suppressSearch++, so this branch uses up
                // that one skip. For example, after navigate() raises it to 1, the next text
                // change only lowers it back to 0, and typing after that fetches again, but only
                // while the text is non-empty.
                if (suppressSearch > 0) {
                    suppressSearch--;
                } else {
                    if (s.length() > 0) {
                        searchSuggestions();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Rows map to the two lists as the adapter lays them out. With 3 history rows, position 1
        // is history entry 1, and position 4 is suggestion 4 - 3 = 1. The chosen text is put into
        // the field without a fetch and then loaded.
        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= history.size()) {
                    suppressSearch++;
                    urlInput.setText(suggestions.get(position - history.size()));
                } else {
                    suppressSearch++;
                    urlInput.setText(history.get(position).url);
                }
                recommendLayout.setVisibility(View.GONE);
                navigate();
            }
        });
        // Only history rows can be deleted. The entry is removed from the in-memory list and from
        // storage by its URL, then the adapter redraws; suggestion rows return false.
        recommendList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position < history.size()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setItems(new String[]{getString(R.string.delete_selected_site)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.removeHistory(MainActivity.this, history.remove(position).url);
                                    recommendAdapter.notifyDataSetChanged();
                                }
                            })
                            .create()
                            .show();
                    return true;
                }
                return false;
            }
        });
        // The saved start choice is matched against the resource array by its text; its index
        // picks the start behaviour, and index 0 is used when nothing matches.
        String[] whenStartsArray = getResources().getStringArray(R.array.arr_when_starts);
        String whenStartsValue = AppUtils.getStringPref(activity, AppUtils.whenStartsKey);
        int whenStarts = 0;
        for (int i = 0; i < whenStartsArray.length; i++) {
            if (whenStartsValue.equals(whenStartsArray[i])) {
                whenStarts = i;
                break;
            }
        }
        // Choice 0 loads the saved homepage, or the default homepage when none is saved; any other
        // choice skips the homepage preference.
        if (whenStarts == 0) {
            String homepage = AppUtils.getStringPref(activity, AppUtils.homepageKey);
            if (homepage.length() == 0) {
                homepage = getString(R.string.default_homepage);
            }
            webView.loadUrl(homepage);
        } else {
            webView.loadUrl("");
        }
        webView.callOnClick();
        // The tutorial is shown on every start until the gotItKey preference is true.
        if (!AppUtils.getBooleanPref(activity, AppUtils.gotItKey, false)) {
            showWelcome();
        }
    }

    /**
     * Adds a Cast route button to the action bar whose selector accepts only devices that can run
     * the receiver app with the given id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.browse, menu);
        castMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(castMenuItem);
        provider.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                .build());
        return true;
    }

    /**
     * Autoplay makes the item start by itself once it is loaded or reached in the queue, and it
     * plays to its end.
     */
    private MediaQueueItem buildQueueItem(VideoLink link) {
        return new MediaQueueItem.Builder(buildMediaInfo(link))
                .setPlaybackDuration(Double.POSITIVE_INFINITY)
                .setAutoplay(true)
                .build();
    }

    /**
     * Builds the receiver-side description of a link. The content type is the link's MIME type,
     * and the stream type depends on it: "video/mp4" contains "video" and so is buffered, while
     * any type without "video" is sent as live. The subtitle is the page URL at the time of
     * casting.
     */
    private MediaInfo buildMediaInfo(VideoLink link) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, webView.getUrl());
        // The displayed title is link.title, or the page title from chromeClient when that is
        // null. The content id is the stream URL.
        movieMetadata.putString(MediaMetadata.KEY_TITLE, link.title == null ? chromeClient.title : link.title);
        return new MediaInfo.Builder(link.url)
                .setStreamType(link.mimeType.contains("video") ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(link.mimeType)
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Lists history rows first and suggestion rows after them, reading the activity's history and
     * suggestions lists directly. Both lists must be non-null before the adapter is set, which
     * searchSuggestions() does by filling them first.
     */
    private class RecommendAdapter extends BaseAdapter {
        TextView titleView, subView;
        ImageView iconView;

        /**
         * The row count is always the sum of both lists, so it must change together with them,
         * followed by notifyDataSetChanged().
         */
        @Override
        public int getCount() {
            return history.size() + suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled rows are reused; the fields below are only scratch references to the views of
         * the row being bound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.recommend_item, parent, false);
            }
            titleView = (TextView) convertView.findViewById(R.id.title);
            subView = (TextView) convertView.findViewById(R.id.sub);
            iconView = (ImageView) convertView.findViewById(R.id.ico);
            // History entries come first, search suggestions after them
            if (position >= history.size()) {
                // A suggestion that starts with "http" is shown as a site address; any other text
                // shows as a search for that text.
                String s = suggestions.get(position - history.size());
                titleView.setText(s);
                if (s.startsWith("http") || s.startsWith("https")) {
                    subView.setText(s);
                    subView.setTextColor(getResources().getColor(R.color.color_site));
                    iconView.setImageResource(R.drawable.icon_search);
                } else {
                    subView.setText(getString(R.string.search_for) + " \"" + s + "\"");
                    subView.setTextColor(getResources().getColor(R.color.line));
                    iconView.setImageResource(R.drawable.icon_search);
                }
            } else {
                titleView.setText(history.get(position).title);
                subView.setText(history.get(position).url);
                subView.setTextColor(getResources().getColor(R.color.color_site));
                iconView.setImageResource(R.drawable.icon_his);
            }
            return convertView;
        }
    }

    /**
     * Builds the listener that onResume registers and onPause removes, so session callbacks arrive
     * only while the activity is in the foreground. Each callback casts the plain Session to
     * CastSession and calls a handler of the same name.
     */
    private void initSessionListener() {
        sessionListener = new SessionManagerListener() {
            // Shared by end, start failure and resume failure: it only rebuilds the options menu
            // and does not clear castSession or remoteClient.
            private void handleDisconnect() {
                invalidateOptionsMenu();
                Log.e("abc", "disconnected");
            }

            // Shared by start and resume: it stores the session and its remote client, then shows
            // the control bar at once when the receiver is already playing.
            private void handleConnected(CastSession session) {
                castSession = session;
                invalidateOptionsMenu();
                remoteClient = castSession.getRemoteMediaClient();
                // remoteListener is attached on every connect or resume, so the control bar
                // follows the receiver's state from here on. A copy left from an earlier connect
                // is removed first.
                remoteClient.removeListener(remoteListener);
                remoteClient.addListener(remoteListener);
                if (remoteClient.getMediaStatus() != null && remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    controlLayout.setVisibility(View.VISIBLE);
                    // This extra progress listener is anonymous, so it is never removed by
                    // progressListener removals; it updates the bar every 1000 ms.
                    remoteClient.addProgressListener(new RemoteMediaClient.ProgressListener() {
                        @Override
                        public void onProgressUpdated(long progress, long duration) {
                            // Progress as a whole percentage of duration. For example, 30000 ms of
                            // 120000 ms gives 25. An unknown duration (0) leaves the bar alone.
                            if (duration > 0) castProgress.setProgress((int) ((100 * progress) / duration));
                        }
                    }, 1000);
                } else {
                    // Nothing is playing, so the bar is hidden and its progress reset to 0.
                    controlLayout.setVisibility(View.GONE);
                    castProgress.setProgress(0);
                }
                Log.e("abc", "connected");
            }

            @Override
            public void onSessionEnded(Session session, int error) {
                handleEnded((CastSession) session, error);
            }

            public void handleEnded(CastSession session, int error) {
                handleDisconnect();
                Log.e("abc", "end");
            }

            @Override
            public void onSessionResumed(Session session, boolean wasSuspended) {
                handleResumed((CastSession) session, wasSuspended);
            }

            // A resumed session may have a link waiting: the selected link is cast right after the
            // client is stored.
            public void handleResumed(CastSession session, boolean wasSuspended) {
                handleConnected(session);
                castSession = session;
                remoteClient = castSession.getRemoteMediaClient();
                if (pendingCast) {
                    castLink(webClient.videos.get(selectedLinkIndex));
                    pendingCast = false;
                }
                Log.e("abc", "resume");
            }

            @Override
            public void onSessionSuspended(Session session, int reason) {
                handleSuspended((CastSession) session, reason);
            }

            public void handleSuspended(CastSession session, int reason) {
                Log.e("abc", "suspended");
            }

            @Override
            public void onSessionStarted(Session session, String sessionId) {
                handleStarted((CastSession) session, sessionId);
            }

            // The common path for a pending cast: castLink() opened the route chooser, and the new
            // session casts the selected link here.
            public void handleStarted(CastSession session, String sessionId) {
                handleConnected(session);
                if (pendingCast) {
                    castLink(webClient.videos.get(selectedLinkIndex));
                    pendingCast = false;
                }
                Log.e("abc", "started");
            }

            @Override
            public void onSessionStarting(Session session) {
                handleStarting((CastSession) session);
            }

            public void handleStarting(CastSession session) {
                Log.e("abc", "starting");
            }

            @Override
            public void onSessionStartFailed(Session session, int error) {
                handleStartFailed((CastSession) session, error);
            }

            @Override
            public void onSessionEnding(Session session) {
                handleEnding((CastSession) session);
            }

            public void handleEnding(CastSession session) {
                Log.e("abc", "ending");
            }

            @Override
            public void onSessionResuming(Session session, String sessionId) {
                handleResuming((CastSession) session, sessionId);
            }

            public void handleResuming(CastSession session, String sessionId) {
                Log.e("abc", "resuming");
            }

            @Override
            public void onSessionResumeFailed(Session session, int error) {
                handleResumeFailed((CastSession) session, error);
            }

            public void handleResumeFailed(CastSession session, int error) {
                handleDisconnect();
                Log.e("abc", "failed");
            }

            public void handleStartFailed(CastSession session, int error) {
                handleDisconnect();
                Log.e("abc", "start fail " + error);
            }
        };
    }

    /**
     * The tutorial popup fills the dialog before the dialog is shown.
     */
    void showWelcome() {
        Dialog dialog = new Dialog(activity);
        TutorialPopup popup = new TutorialPopup();
        popup.showTutorial(this, dialog);
        dialog.show();
    }

    /**
     * Plays a link on the receiver, or saves it for later when no session is connected.
     */
    public void castLink(final VideoLink link) {
        Log.e("cast", " " + link.mimeType + " " + link.title);
        if (castSession == null || remoteClient == null || !castSession.isConnected()) {
            // Not connected yet: open the route chooser and cast once a session starts
            castButton.performClick();
            pendingCast = true;
        } else {
            // Idle or paused receivers get the link loaded straight away; a playing receiver first
            // asks whether to replace or extend its queue.
            boolean playing = remoteClient.getMediaStatus() != null && remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
            if (!playing) {
                // The new one-item queue replaces the current one and starts at index 0.
                PendingResult<RemoteMediaClient.MediaChannelResult> result = remoteClient.queueLoad(new MediaQueueItem[]{buildQueueItem(link)}, 0, 0, null);
                handleResult(result);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setItems(R.array.cast_option, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PendingResult<RemoteMediaClient.MediaChannelResult> result;
                                // Option 0 replaces the queue with this link; any other option
                                // appends it after the current items.
                                if (which == 0) {
                                    result = remoteClient.queueLoad(new MediaQueueItem[]{buildQueueItem(link)}, 0, 0, null);
                                } else {
                                    result = remoteClient.queueAppendItem(buildQueueItem(link), null);
                                }
                                handleResult(result);
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Keeps the control bar in step with the receiver: it is visible only while playing or paused,
     * with the title from the media metadata and the play, pause and volume icons.
     */
    RemoteMediaClient.Listener remoteListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            Log.e("remote", "status updated");
            if (remoteClient.getMediaStatus() != null &&
                    (remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING ||
                            remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED)) {
                controlLayout.setVisibility(View.VISIBLE);
                titleView.setText(remoteClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
                if (remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    pauseButton.setImageResource(R.drawable.ic_control_pause_black_36dp);
                } else {
                    pauseButton.setImageResource(R.drawable.ic_control_play_black_36dp);
                }
                // The icon shows the action a tap will take, the same mapping that mute() uses:
                // volume above 0 shows volume_off.
                if (castSession.getVolume() > 0) {
                    volumeButton.setImageResource(R.drawable.ic_control_volume_off_black_36dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_control_volume_up_black_36dp);
                }
            } else {
                controlLayout.setVisibility(View.GONE);
            }
            // A status update can also complete a pending cast once the session reports it is
            // connected.
            if (castSession.isConnected() && pendingCast) {
                castLink(webClient.videos.get(selectedLinkIndex));
                pendingCast = false;
            }
            // progressListener is removed before it is added again, so each status update leaves a
            // single registration with a 1000 ms period; a failed removal is only logged.
            try {
                remoteClient.removeProgressListener(progressListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            remoteClient.addProgressListener(progressListener, 1000);
        }

        @Override
        public void onMetadataUpdated() {
            Log.e("remote", "metadata updated");
        }

        @Override
        public void onQueueStatusUpdated() {
            Log.e("remote", "list updated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Log.e("remote", "preload updated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Log.e("remote", "sending");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            Log.e("remote", "ad break");
        }
    };

    /**
     * Turns progress into a percentage of the whole. For example, 45000 ms of 90000 ms gives 50.
     * An unknown duration of 0 leaves the bar as it is.
     */
    RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progress, long duration) {
            if (duration > 0) castProgress.setProgress((int) ((100 * progress) / duration));
        }
    };

    /**
     * Shows a blocking "please wait" dialog until the receiver answers a load or append request,
     * and then handles a failure.
     */
    void handleResult(PendingResult<RemoteMediaClient.MediaChannelResult> result) {
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.please_wait));
        result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Log.e("CAST", "OK=" + mediaChannelResult.getStatus().isSuccess());
                try {
                    loadingDialog.dismiss();
                    if (!mediaChannelResult.getStatus().isSuccess()) {
                        // resolutionRequestCode starts at 10. The first failure gives 10 < 11, so
                        // a resolution is started with code 10 and the counter moves to 11. Any
                        // later failure ends the current session with stopCasting set to true.
                        if (resolutionRequestCode < 11) {
                            mediaChannelResult.getStatus().startResolutionForResult(MainActivity.this, resolutionRequestCode++);
                        } else {
                            castContext.getSessionManager().endCurrentSession(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the dialog from the latest handleResult() call is kept here, and the callback dismisses
     * whatever this field holds.
     */
    ProgressDialog loadingDialog;
    int resolutionRequestCode = 10;

    /**
     * Session callbacks are dropped while paused; onResume adds the listener back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("abc", "onPause() was called");
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
    }

    /**
     * Re-registers the session listener and, if a client was seen before and a session is still
     * current, restores the title, the bar and the progress updates.
     */
    @Override
    protected void onResume() {
        Log.d("abc", "onResume() was called");
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        // The remoteClient test means that a session found here for the first time is left to the
        // session listener.
        if (remoteClient != null && castContext.getSessionManager().getCurrentCastSession() != null) {
            castSession = castContext.getSessionManager().getCurrentCastSession();
            remoteClient = castSession.getRemoteMediaClient();
            if (remoteClient != null && remoteClient.getMediaStatus() != null && remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                titleView.setText(remoteClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
                controlLayout.setVisibility(View.VISIBLE);
            }
            if (remoteClient != null) remoteClient.addProgressListener(progressListener, 1000);
        }
        super.onResume();
    }

    /**
     * Requests one Google Mobile Ads interstitial and two Facebook interstitials when the activity
     * is created; showing them is left to showInterstitial() and showFanInterstitial().
     */
    void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.intr_ad_id));
        interstitialAd.loadAd(adRequest);

        fanInterstitialAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.intr_ad_fan));
        fanInterstitialAd.loadAd();
        fanInterstitialAdBackup = new com.facebook.ads.InterstitialAd(this, getString(R.string.intr_ad_fan));
        fanInterstitialAdBackup.loadAd();
    }

    /**
     * Click handler named by the layout; it behaves like the system Back key.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Toggles between play and pause, and the icon switches to the opposite action; any other
     * player state leaves everything as it is.
     */
    public void pause(View view) {
        if (remoteClient != null) {
            if (remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                remoteClient.pause();
                pauseButton.setImageResource(R.drawable.ic_control_play_black_36dp);
            } else if (remoteClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                remoteClient.play();
                pauseButton.setImageResource(R.drawable.ic_control_pause_black_36dp);
            }
        }
    }

    /**
     * Toggles the receiver volume between 0 and 1. A failed volume change is only logged, and the
     * icon still flips.
     */
    public void mute(View view) {
        if (remoteClient != null) {
            if (castSession.getVolume() > 0) {
                try {
                    castSession.setVolume(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                volumeButton.setImageResource(R.drawable.ic_control_volume_up_black_36dp);
            } else {
                try {
                    castSession.setVolume(1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                volumeButton.setImageResource(R.drawable.ic_control_volume_off_black_36dp);
            }
        }
    }

    /**
     * Stops playback only when a media session exists; errors are logged and swallowed.
     */
    public void stop(View view) {
        if (remoteClient != null) {
            try {
                if (remoteClient.hasMediaSession()) {
                    remoteClient.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the suggestion panel for the current field text, either from the network plus history
     * or from history alone.
     */
    void searchSuggestions() {
        // A fetch still running for older text is cancelled, so only the newest query fills the
        // panel.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
        // With useSuggestKey on (the default), suggestions are fetched online together with
        // history. Otherwise only filtered history rows are shown and the suggestion list is
        // empty.
        if (AppUtils.getBooleanPref(activity, AppUtils.useSuggestKey, true)) {
            searchTask = AppUtils.fetchSuggestions(urlInput.getText().toString(), new AppUtils.SuggestCallback() {
                @Override
                public void onSuggestions(JSONArray array) {
                    // Results that arrive after the panel was hidden are ignored, so a late reply
                    // cannot reopen it.
                    if (array != null && recommendLayout.getVisibility() != View.GONE) {
                        try {
                            // The suggestion strings are read from element 1 of the response
                            // array.
                            JSONArray suggestionArray = array.getJSONArray(1);
                            allHistory = AppUtils.loadHistory(MainActivity.this);
                            history = AppUtils.filterHistory(urlInput.getText().toString(), allHistory);
                            suggestions = new ArrayList<>();
                            for (int i = 0; i < suggestionArray.length(); i++) {
                                suggestions.add(suggestionArray.getString(i));
                            }
                            if (recommendAdapter == null) {
                                recommendAdapter = new RecommendAdapter();
                                recommendList.setAdapter(recommendAdapter);
                            } else {
                                recommendAdapter.notifyDataSetChanged();
                            }
                            recommendLayout.setVisibility(View.VISIBLE);
                            linksLayout.setVisibility(View.GONE);
                            moreButton.setVisibility(View.GONE);
                            castButton.setVisibility(View.GONE);
                            // A tap on the panel outside the list closes it and brings back the
                            // links area, the more button and the cast button.
                            recommendLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    recommendLayout.setVisibility(View.GONE);
                                    linksLayout.setVisibility(View.VISIBLE);
                                    moreButton.setVisibility(View.VISIBLE);
                                    castButton.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The task is started only after it is stored, so the next call can cancel it.
            searchTask.execute();
        } else {
            // This branch does the same as the online callback but synchronously, with an empty
            // suggestion list.
            allHistory = AppUtils.loadHistory(MainActivity.this);
            history = AppUtils.filterHistory(urlInput.getText().toString(), allHistory);
            suggestions = new ArrayList<>();
            if (recommendAdapter == null) {
                recommendAdapter = new RecommendAdapter();
                recommendList.setAdapter(recommendAdapter);
            } else {
                recommendAdapter.notifyDataSetChanged();
            }
            recommendLayout.setVisibility(View.VISIBLE);
            linksLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            castButton.setVisibility(View.GONE);
            recommendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recommendLayout.setVisibility(View.GONE);
                    linksLayout.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                    castButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Undoes what gaining focus or showing suggestions did: it restores the toolbar, hides the
     * panel and drops focus from the URL field.
     */
    void hideSuggestions() {
        linksLayout.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        castButton.setVisibility(View.VISIBLE);
        recommendLayout.setVisibility(View.GONE);
        urlInput.clearFocus();
    }

    /**
     * Maps the saved engine name to an index in the names array and takes the site at the same
     * index, so both resource arrays must stay in the same order. An unmatched name falls back to
     * index 0.
     */
    void updateSearchEngine() {
        String[] searchEngine = getResources().getStringArray(R.array.arr_search_engine);
        String[] searchEngineSite = getResources().getStringArray(R.array.arr_search_engine_site);
        int selectedSearchEngine = 0;
        String selectedSearchEngineValue= AppUtils.getStringPref(activity, AppUtils.searchEngineKey);
        for (int i = 0; i < searchEngine.length; i++) {
            if (selectedSearchEngineValue.equals(searchEngine[i])) {
                selectedSearchEngine = i;
                break;
            }
        }
        searchPrefix = searchEngineSite[selectedSearchEngine];
    }

    /**
     * Turns the field text into a URL, picks a user agent and loads the page, then closes the
     * suggestions and the keyboard.
     */
    void navigate() {
        // Any load still in progress is stopped before the new one starts.
        webView.stopLoading();
        String link = urlInput.getText().toString();
        updateSearchEngine();
        Log.e("url", "" + link);
        if (!link.startsWith("http") && !link.startsWith("https")) {
            if (link.contains(".")) {
                link = "http://" + link;
            } else {
                try {
                    link = searchPrefix + URLEncoder.encode(link, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Matching is by substring anywhere in the final URL, so a search query that contains
        // "vimeo" also counts as a video site.
        boolean video = false;
        for (String site : videoSites) {
            if (link.contains(site)) {
                video = true;
                break;
            }
        }
        // Video sites get a desktop user agent, everything else a mobile one
        if (!video) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 9_2 like Mac OS X) AppleWebKit/601.1 (KHTML, like Gecko) CriOS/47.0.2526.70 Mobile/13C71 Safari/601.1.46");
        } else {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        }
        // Reserves one skip in the text watcher, so the next change of the field text does not
        // fetch suggestions.
        suppressSearch++;
        webView.loadUrl(link);
        hideSuggestions();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
    }

    /**
     * The primary Facebook interstitial is preferred, with the Google one as a fallback; nothing
     * is shown when neither has loaded.
     */
    void showInterstitial() {
        if (fanInterstitialAd != null && fanInterstitialAd.isAdLoaded()) {
            fanInterstitialAd.show();
        } else if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Shows only the backup Facebook interstitial, and only if it has loaded.
     */
    void showFanInterstitial() {
        if (fanInterstitialAdBackup != null && fanInterstitialAdBackup.isAdLoaded()) {
            fanInterstitialAdBackup.show();
        }
    }

    /**
     * Releases both Facebook ads, detaches remoteListener and destroys the web view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        fanInterstitialAd.destroy();
        fanInterstitialAdBackup.destroy();
        if (remoteClient != null) remoteClient.removeListener(remoteListener);
        webView.destroy();
    }

    /**
     * Goes back one page while the web view has history, and otherwise offers the exit dialog
     * after the backup interstitial.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            WebBackForwardList bfl = webView.copyBackForwardList();
            // When the page going back to is about:blank, the field is emptied first, without
            // triggering suggestions.
            if (bfl.getCurrentIndex() > 0 && bfl.getItemAtIndex(bfl.getCurrentIndex() - 1).getUrl().equals("about:blank")) {
                suppressSearch++;
                urlInput.setText("");
            }
            webView.goBack();
            // Fetch threads of the page being left are stopped after goBack() is called.
            webClient.stopFetchThreads();
        } else {
            showFanInterstitial();
            confirmExit();
        }
    }

    /**
     * A cancellable dialog: the positive button opens this app's store page and leaves the
     * activity running, and the negative button finishes the activity.
     */
    public void confirmExit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(getString(R.string.exit_app));
        alertDialogBuilder
                .setMessage(activity.getString(R.string.hint))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.rate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String appPackage = activity.getPackageName();
                        AppUtils.openInMarket(activity, appPackage);
                    }
                })
                .setNegativeButton(activity.getString(R.string.exit),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Resets the chooser for a new page: popupShown goes back to false so the next links can pop
     * up again, and on the UI thread the badge is hidden and the links button does nothing.
     */
    public void clearLinks() {
        popupShown = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("clear links", "popup=" + popupShown + ", links=" + webClient.videos.size());
                linksCountView.setVisibility(View.GONE);
                linksButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread, since it may be called from other threads; it refreshes the badge and
     * the button, and may pop up the chooser.
     */
    public void updateLinks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("update links", "popup=" + popupShown + ", links=" + webClient.videos.size());
                // The badge shows the link count, for example "3" for three links; with none, the
                // badge is hidden and an open chooser is closed.
                if (webClient.videos != null && webClient.videos.size() > 0) {
                    linksCountView.setVisibility(View.VISIBLE);
                    linksCountView.setText(String.valueOf(webClient.videos.size()));
                } else {
                    linksCountView.setVisibility(View.GONE);
                    if (linksDialog != null && linksDialog.isShowing()) {
                        linksDialog.dismiss();
                    }
                }
                // The button always builds a fresh chooser from the current list and titles it
                // with the first link's URL; errors from building it are ignored.
                linksButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder
                                    .setItems(VideoLink.buildLabels(webClient.videos), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The list may have changed while the dialog was open,
                                            // so the index is checked against its current size
                                            // before casting.
                                            if (webClient.videos.size() > which) {
                                                selectedLinkIndex = which;
                                                castLink(webClient.videos.get(which));
                                            }
                                        }
                                    })
                                    .setTitle(webClient.videos.get(0).url);
                            builder.create().show();
                            popupShown = true;
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                });
                // Pop the list up by itself only once, or refresh it while it is showing
                if ((popupShown && (linksDialog == null || !linksDialog.isShowing())) || webClient.videos.size() <= 0) {
                    return;
                }
                // The open chooser is replaced by a new one, so it shows the latest links, and
                // popupShown stops it from popping up again by itself.
                try {
                    if (linksDialog != null && linksDialog.isShowing()) {
                        linksDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder
                            .setItems(VideoLink.buildLabels(webClient.videos), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (webClient.videos.size() > which) {
                                        selectedLinkIndex = which;
                                        castLink(webClient.videos.get(which));
                                    }
                                }
                            })
                            .setTitle(webClient.videos.get(0).url);
                    linksDialog = builder.create();
                    linksDialog.show();
                    popupShown = true;
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * The back button is enabled, with the dark icon, only while the web view can go back.
     */
    public void updateBackButton() {
        if (webView.canGoBack()) {
            backButton.setImageResource(R.drawable.back_black);
            backButton.setEnabled(true);
        } else {
            backButton.setImageResource(R.drawable.back);
            backButton.setEnabled(false);
        }
    }

    /**
     * Handles the more button and the bookmark button, which are the two views registered with
     * this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnMore:
                showMoreMenu();
                break;
            case R.id.btnBookmark:
                // The bookmark toggles by the field text: a stored site is removed and the star
                // turns black, otherwise the site is saved with the page title and icon and the
                // star turns blue. Any error is only logged.
                try {
                    String url = urlInput.getText().toString();
                    Shortcut s = new Shortcut();
                    s.setSite(url);
                    // The shortcut's icon is the page's favicon, as Base64 PNG text.
                    s.setIcon(pageIcon);
                    s.setName(webView.getTitle());
                    if (ShortcutStore.containsSite(activity, url)) {
                        ShortcutStore.removeShortcut(activity, url);
                        bookmarkButton.setImageResource(R.drawable.ic_star_black);
                    } else {
                        ShortcutStore.saveShortcut(activity, s);
                        bookmarkButton.setImageResource(R.drawable.ic_star_blue);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Each menu item is handled here, and the click always counts as handled.
     */
    void showMoreMenu() {
        PopupMenu popup = new PopupMenu(this, moreButton);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem it) {
                switch (it.getItemId()) {
                    case R.id.bookmarks:
                        Intent i = new Intent();
                        i.setClass(activity, ListBookmark.class);
                        // The bookmark list is opened for a result, and onActivityResult loads the
                        // chosen site.
                        startActivityForResult(i, startRequest);
                        break;
                    case R.id.refresh:
                        // Refresh re-runs navigate() on the field text rather than reloading the
                        // web view.
                        navigate();
                        break;
                    case R.id.settings:
                        Intent intent = new Intent();
                        intent.setClass(activity, Settings.class);
                        startActivity(intent);
                        // Settings is started first, and the interstitial is requested after it.
                        showInterstitial();
                        break;
                    case R.id.help:
                        Intent help = new Intent();
                        help.setClass(activity, Help.class);
                        startActivity(help);
                        break;
                    case R.id.clear_browsing:
                        // Passes null instead of a URL, then confirms with the history_clear
                        // toast.
                        AppUtils.removeHistory(activity, null);
                        Toast.makeText(activity, getString(R.string.history_clear), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.send_feedback:
                        AppUtils.sendFeedback(activity);
                        break;
                    case R.id.rate:
                        AppUtils.openInMarket(activity, getPackageName());
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * A site picked in the bookmark list comes back under the "site" extra; it is written to the
     * field without a suggestion fetch and then loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == startRequest && data != null) {
            String selectedSite = data.getStringExtra("site");
            suppressSearch++;
            urlInput.setText(selectedSite);
            navigate();
        }
    }
}
