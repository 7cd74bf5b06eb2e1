/*
 * Runs a remote-control screen for the current Cast session. It mirrors the receiver's title,
 * position, duration, volume, artwork and queue into the views, and sends play/pause, seek,
 * volume, next/previous, stop, queue-jump and queue-remove requests back. onResume registers
 * sessionListener and, when the session already has a media status, mediaListener. Each receiver
 * status update then runs onStatusUpdated, which swaps in a fresh progress listener and rebuilds
 * the queue rows through refreshQueue and rebuildQueueViews. onPause removes these listeners
 * again. The buttons and rows share mediaClient, castSession, queueItems and currentIndex, which
 * onCreate and the Cast callbacks must set before they do anything.
 */
package com.zalmetia.cast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalmetia.cast.model.PageLink;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Controller extends AppCompatActivity {

	SeekBar progressBar, volumeBar;
	ImageButton playButton, nextButton, prevButton, stopButton;
	ImageView muteIcon, unmuteIcon, albumArt;
	TextView timeView, durationView, titleView;
	LinearLayout queueContainer;
	/**
	 * currentIndex is the position in queueItems of the item the receiver is playing;
	 * refreshQueue, next and prev set it, and the list dialog, the next/prev bounds and the
	 * long-press Cast button read it. itemIndex is the loop counter of rebuildQueueViews, kept as
	 * a field so each row listener can copy its value.
	 */
	int currentIndex = 0, itemIndex;
	/**
	 * Taken from castSession in attachSession or onResume and null until then, which is what the
	 * button handlers test before sending anything.
	 */
	RemoteMediaClient mediaClient;
	/**
	 * The one progress listener registered by this screen, or null before the first.
	 */
	RemoteMediaClient.ProgressListener progressListener;
	/**
	 * One title/content-id pair per receiver queue entry, in receiver order; created in onCreate
	 * and refilled by refreshQueue.
	 */
	ArrayList<PageLink> queueItems;
	private CastContext castContext;
	private CastSession castSession;
	/**
	 * Forwards every Cast session callback to a typed method; only a started or resumed session
	 * does anything here, by attaching it. Registered in onResume and removed in onPause.
	 */
	private SessionManagerListener<CastSession> sessionListener = new SessionManagerListener() {
		@Override
		public void onSessionEnded(Session session, int error) {
			sessionEnded((CastSession) session, error);
		}

		@Override
		public void onSessionResumed(Session session, boolean wasSuspended) {
			sessionResumed((CastSession) session, wasSuspended);
		}

		@Override
		public void onSessionResumeFailed(Session session, int error) {
			sessionResumeFailed((CastSession) session, error);
		}

		@Override
		public void onSessionStarted(Session session, String sessionId) {
			sessionStarted((CastSession) session, sessionId);
		}

		@Override
		public void onSessionStartFailed(Session session, int error) {
			sessionStartFailed((CastSession) session, error);
		}

		@Override
		public void onSessionStarting(Session session) {
			sessionStarting((CastSession) session);
		}

		@Override
		public void onSessionEnding(Session session) {
			sessionEnding((CastSession) session);
		}

		@Override
		public void onSessionResuming(Session session, String sessionId) {
			sessionResuming((CastSession) session, sessionId);
		}

		@Override
		public void onSessionSuspended(Session session, int reason) {
			sessionSuspended((CastSession) session, reason);
		}

		public void sessionStarted(CastSession session, String sessionId) {
			attachSession(session);
		}

		public void sessionResuming(CastSession session, String sessionId) {
		}

		public void sessionResumed(CastSession session, boolean wasSuspended) {
			attachSession(session);
		}

		public void sessionStartFailed(CastSession session, int error) {
		}

		public void sessionEnded(CastSession session, int error) {
		}

		public void sessionResumeFailed(CastSession session, int error) {
		}

		public void sessionStarting(CastSession session) {
		}

		public void sessionEnding(CastSession session) {
		}

		public void sessionSuspended(CastSession session, int reason) {
		}

		// Stores the session, rebuilds the options menu, registers mediaListener on its media
		// client and shows its volume, scaled from 0.0–1.0 to 0–100 (0.35 gives 35). Any failure
		// while reading the title, such as no media loaded, leaves the title as it was.
		private void attachSession(CastSession session) {
			castSession = session;
			invalidateOptionsMenu();
			mediaClient = castSession.getRemoteMediaClient();
			mediaClient.addListener(mediaListener);
			volumeBar.setProgress((int) (castSession.getVolume() * 100));
			try {
				titleView.setText(mediaClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
			} catch (Exception e) {
				e.getMessage();
			}
			Log.e("app", "connect");
		}
	};
	/**
	 * Receives the receiver's media events; only status and queue updates change the screen, while
	 * the others are only logged.
	 */
	RemoteMediaClient.Listener mediaListener = new RemoteMediaClient.Listener() {

		@Override
		public void onStatusUpdated() {
			// Each status update refreshes the queue, progress, volume, title and thumbnail, then
			// checks whether the player has gone idle.
			Log.e("remote Controller", "status updated");
			refreshQueue();
			// Called every 1000 ms. The bar gets the percentage played, so 90000 ms of 360000 ms
			// gives 25; it is left alone while the duration is unknown (0). The new listener
			// replaces the one from the last update.
			if (progressListener != null) mediaClient.removeProgressListener(progressListener);
			mediaClient.addProgressListener(progressListener = new RemoteMediaClient.ProgressListener() {
				@Override
				public void onProgressUpdated(long progress, long duration) {
					if (duration > 0) progressBar.setProgress((int) ((progress * 100) / duration));
					// Turns milliseconds into mm:ss with at least two digits each: 125000 ms is
					// 125 s, so 2 min 5 s, shown as "02:05". Minutes are never folded into hours,
					// so 4000000 ms shows "66:40".
					long totalSeconds = progress / 1000;
					long minutes = totalSeconds / 60;
					long seconds = totalSeconds % 60;
					String secondsText = "";
					String minutesText = "";
					if (minutes > 9) {
						minutesText = minutesText + minutes;
					} else {
						minutesText = "0" + minutes;
					}
					if (seconds > 9) {
						secondsText = secondsText + seconds;
					} else
						secondsText = "0" + seconds;
					timeView.setText(minutesText + ":" + secondsText);
					// The same formatting for the total length; a duration of 0 shows "00:00".
					totalSeconds = duration / 1000;
					minutes = totalSeconds / 60;
					seconds = totalSeconds % 60;
					secondsText = "";
					minutesText = "";
					if (minutes > 9) {
						minutesText = minutesText + minutes;
					} else {
						minutesText = "0" + minutes;
					}
					if (seconds > 9) {
						secondsText = secondsText + seconds;
					} else
						secondsText = "0" + seconds;
					durationView.setText(minutesText + ":" + secondsText);
				}
			}, 1000);
			volumeBar.setProgress((int) (castSession.getVolume() * 100));
			try {
				titleView.setText(mediaClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
				// The content id is used as the source address for a frame grab. An exception at
				// either step, for example no media info, skips both the title and the thumbnail.
				loadThumbnail(mediaClient.getMediaInfo().getContentId());
			} catch (Exception e) {
				e.getMessage();
			}
			refreshQueue();
			// Close the controller if the player is still idle a second later. No media status
			// means no media session, which counts as idle.
			if (mediaClient.getMediaStatus() == null || mediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
				// new Handler() binds to the looper of the calling thread, so the delayed idle
				// check runs on that same thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mediaClient.getMediaStatus() == null || mediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
							finish();
						}
					}
				}, 1000);
			}
		}

		@Override
		public void onMetadataUpdated() {
			Log.e("remote Controller", "metadata updated");
		}

		@Override
		public void onQueueStatusUpdated() {
			// Rebuilds the rows so that items added, removed or reordered on the receiver show
			// here.
			refreshQueue();
			Log.e("remote Controller", "list updated");
		}

		@Override
		public void onPreloadStatusUpdated() {

			Log.e("remote Controller", "preload updated");
		}

		@Override
		public void onSendingRemoteMediaRequest() {
			Log.e("remote Controller", "sending");
		}

		@Override
		public void onAdBreakStatusUpdated() {
			Log.e("remote Controller", "ad break");
		}
	};

	void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.video_player);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Grabs one frame from the media at url on a background thread and shows it in albumArt once
	 * it is back on the UI thread. On any failure frame stays null and albumArt keeps its current
	 * image.
	 */
	public void loadThumbnail(final String url) {
		new AsyncTask<Void, Void, Void>() {
			Bitmap frame;

			@Override
			protected Void doInBackground(Void... voids) {
				MediaMetadataRetriever retriever = null;
				try {
					retriever = new MediaMetadataRetriever();
					// An empty header map selects the URL-with-headers data source, so url is
					// opened as a network address rather than a local path.
					retriever.setDataSource(url, new HashMap<String, String>());
					frame = retriever.getFrameAtTime();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The retriever is released whether or not the frame grab succeeded; release()
					// is declared to throw IOException, hence the inner catch.
					if (retriever != null) {
						try {
							retriever.release();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (frame != null) {
					albumArt.setImageBitmap(frame);
				}
			}
		}.execute();
	}

	/**
	 * Rebuilds queueItems from the receiver's media status on the UI thread, because Cast
	 * callbacks also call it. currentIndex ends at the last matching entry and keeps its old value
	 * when nothing matches. An empty queue clears the list and the rows. Without a media status or
	 * loaded media there is nothing to show, and the list and rows stay as they are.
	 */
	void refreshQueue() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mediaClient.getMediaStatus() == null || mediaClient.getMediaInfo() == null) {
					return;
				}
				queueItems.clear();
				Log.e("Controller", "queue size = " + mediaClient.getMediaStatus().getQueueItemCount());
				// Each receiver queue item becomes a PageLink of its title and content id. If the
				// same content id appears twice, for example ids a, b, a while a plays,
				// currentIndex becomes 2.
				for (int i = 0; i < mediaClient.getMediaStatus().getQueueItemCount(); i++) {
					queueItems.add(new PageLink(mediaClient.getMediaStatus().getQueueItem(i).getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE), mediaClient.getMediaStatus().getQueueItem(i).getMedia().getContentId()));
					if (mediaClient.getMediaInfo().getContentId().equals(mediaClient.getMediaStatus().getQueueItem(i).getMedia().getContentId())) {
						currentIndex = i;
					}
				}
				Log.e("Controller", "list size = " + queueItems.size());
				rebuildQueueViews();
				// When the loaded media carries images, the first image's URL is loaded into
				// albumArt through the shared ImageLoader.
				if (mediaClient.getMediaInfo().getMetadata().hasImages()) {
					ImageLoader.getInstance().displayImage(mediaClient.getMediaInfo().getMetadata().getImages().get(0).getUrl().toString(), albumArt);
				}
			}
		});

	}

	/**
	 * Replaces every row with one inflated TextView per queueItems entry, numbered from 1 as "1.
	 * title", and paints dark gray the row whose url matches the playing content id. A tap jumps
	 * to that item; a long press opens a dialog to cast or remove it. Must run on the UI thread
	 * and needs loaded media info, both of which refreshQueue ensures.
	 */
	void rebuildQueueViews() {
		queueContainer.removeAllViews();
		for (itemIndex = 0; itemIndex < queueItems.size(); itemIndex++) {
			TextView text = (TextView) getLayoutInflater().inflate(R.layout.item, queueContainer, false);
			text.setText(String.format(Locale.getDefault(), "%d.  %s", itemIndex + 1, queueItems.get(itemIndex).title));
			if (mediaClient.getMediaInfo().getContentId().equals(queueItems.get(itemIndex).url)) {
				text.setBackgroundColor(Color.DKGRAY);
			} else {
				text.setBackgroundColor(Color.TRANSPARENT);
			}
			text.setOnClickListener(new View.OnClickListener() {
				// itemIndex is a shared field, so its value is copied here when the listener is
				// built; read at click time it would already equal queueItems.size().
				int itemPosition = itemIndex;

				@Override
				public void onClick(View view) {
					// Jumps by the receiver's item id at the same position, which holds only while
					// the rows keep the order of the media status that refreshQueue built them
					// from.
					mediaClient.queueJumpToItem(mediaClient.getMediaStatus().getQueueItem(itemPosition).getItemId(), null);
				}
			});
			text.setOnLongClickListener(new View.OnLongClickListener() {
				int itemPosition = itemIndex;

				@Override
				public boolean onLongClick(View view) {
					// For the item already playing, the Cast button sends nothing.
					AlertDialog.Builder alert = new AlertDialog.Builder(Controller.this);
					alert.setTitle(R.string.app_name).setMessage(mediaClient.getMediaStatus().getQueueItem(itemPosition).getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
					alert.setPositiveButton(R.string.cast, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (itemPosition != currentIndex) {
								mediaClient.queueJumpToItem(mediaClient.getMediaStatus().getQueueItem(itemPosition).getItemId(), null);
								dialogInterface.dismiss();
							}
						}
					}).setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Asks the receiver to remove the item by id, and the result status is
							// only logged. The rows are not changed here; they change once a later
							// update makes refreshQueue run.
							mediaClient.queueRemoveItem(mediaClient.getMediaStatus().getQueueItem(itemPosition).getItemId(), null).setResultCallback(new ResultCallback() {
								public void onRemoveResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
									Log.e("remove", "" + mediaChannelResult.getStatus().toString());
								}

								@Override
								public void onResult(@NonNull com.google.android.gms.common.api.Result mediaChannelResult) {
									// The raw ResultCallback receives a plain Result, which is
									// cast to the MediaChannelResult that queueRemoveItem's
									// pending result carries.
									onRemoveResult((RemoteMediaClient.MediaChannelResult) mediaChannelResult);
								}
							});
							dialogInterface.dismiss();
						}
					}).create().show();
					// Returning true consumes the long press, so the row's click listener does not
					// also run on release.
					return true;
				}
			});
			queueContainer.addView(text);
		}
	}

	/**
	 * Shows the queue titles with the current one checked; choosing any entry only closes the
	 * dialog. An empty queue gives an empty list.
	 */
	public void list(View view) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		String[] items = new String[queueItems.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = String.format(Locale.getDefault(), "%d.  %s", i + 1, queueItems.get(i).title);
		}
		alert.setSingleChoiceItems(items, currentIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).create().show();
	}

	/**
	 * Sets the receiver volume to 0 and the bar to 0; if setVolume throws, the bar keeps its
	 * value. Does nothing until a media client exists.
	 */
	public void mute(View view) {
		if (mediaClient != null) {
			try {
				castSession.setVolume(0);
				volumeBar.setProgress(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the playing item again, taking the first match rather than the last as refreshQueue
	 * does; with no match currentIndex keeps its old value. queueNext is sent only before the last
	 * item: with 3 items and index 2, nothing is sent.
	 */
	public void next(View view) {
		if (mediaClient != null && mediaClient.hasMediaSession()) {
			for (int i = 0; i < queueItems.size(); i++) {
				if (mediaClient.getMediaInfo().getContentId().equals(queueItems.get(i).url)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex < queueItems.size() - 1) {
				mediaClient.queueNext(null);
			}
			return;
		}
	}

	/**
	 * queueItems is created before any Cast callback can reach refreshQueue. With no current
	 * session finish() only schedules the close, so the rest of onCreate still runs.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_2);
		setupToolbar();
		queueItems = new ArrayList<>();
		castContext = CastContext.getSharedInstance(this);
		// Lets the Cast framework follow this activity's lifecycle on devices older than API 14.
		castContext.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
		castSession = castContext.getSessionManager().getCurrentCastSession();
		if (castSession == null) {
			finish();
		}
		albumArt = (ImageView) findViewById(R.id.ava);
		queueContainer = (LinearLayout) findViewById(R.id.lv);
		progressBar = (SeekBar) findViewById(R.id.sb);
		playButton = (ImageButton) findViewById(R.id.play);
		nextButton = (ImageButton) findViewById(R.id.next);
		prevButton = (ImageButton) findViewById(R.id.prev);
		stopButton = (ImageButton) findViewById(R.id.stop);
		volumeBar = (SeekBar) findViewById(R.id.sb_volume);
		muteIcon = (ImageView) findViewById(R.id.mute);
		unmuteIcon = (ImageView) findViewById(R.id.un_mute);
		timeView = (TextView) findViewById(R.id.time);
		durationView = (TextView) findViewById(R.id.time_max);
		titleView = (TextView) findViewById(R.id.title);
		// A user drag seeks to progress × stream duration ÷ bar max: with max 100, progress 40 and
		// a duration of 300000 ms it seeks to 120000 ms. Seeks are sent only while playing, both
		// while dragging and on release.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mediaClient.isPlaying()) {
					mediaClient.seek((progress * mediaClient.getMediaInfo().getStreamDuration()) / seekBar.getMax());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mediaClient.isPlaying()) {
					mediaClient.seek((seekBar.getProgress() * mediaClient.getMediaInfo().getStreamDuration()) / seekBar.getMax());
				}
			}
		});
		// Bar progress is divided by 100, the reverse of the ×100 used when the bar is set, so 35
		// gives 0.35. Changes made from code are not sent back to the receiver.
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mediaClient != null) {
					try {
						castSession.setVolume(progress / 100.0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mediaClient != null) {
					try {
						castSession.setVolume(seekBar.getProgress() / 100.0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the session listener stops session callbacks from reaching a paused screen.
		castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
		// The media and progress listeners go too; onResume and the next status update add them
		// again.
		if (mediaClient != null) {
			mediaClient.removeListener(mediaListener);
			if (progressListener != null) mediaClient.removeProgressListener(progressListener);
		}
	}

	@Override
	protected void onResume() {
		castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
		if (castContext.getSessionManager().getCurrentCastSession() != null) {
			Log.e("Controller", "has session");
			castSession = castContext.getSessionManager().getCurrentCastSession();
			mediaClient = castSession.getRemoteMediaClient();
			if (mediaClient.getMediaStatus() != null) {
				mediaClient.addListener(mediaListener);
				if (mediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
					Log.e("Controller", "playing");
					refreshQueue();
					// Replaces any earlier progress listener so only one updates the views.
					if (progressListener != null) mediaClient.removeProgressListener(progressListener);
					mediaClient.addProgressListener(progressListener = new RemoteMediaClient.ProgressListener() {
						@Override
						public void onProgressUpdated(long progress, long duration) {
							if (duration > 0) progressBar.setProgress((int) ((progress * 100) / duration));
							// The same mm:ss formatting as the status-update listener: 61000 ms
							// shows "01:01".
							long totalSeconds = progress / 1000;
							long minutes = totalSeconds / 60;
							long seconds = totalSeconds % 60;
							String secondsText = "";
							String minutesText = "";
							if (minutes > 9) {
								minutesText = minutesText + minutes;
							} else {
								minutesText = "0" + minutes;
							}
							if (seconds > 9) {
								secondsText = secondsText + seconds;
							} else
								secondsText = "0" + seconds;
							timeView.setText(minutesText + ":" + secondsText);
							totalSeconds = duration / 1000;
							minutes = totalSeconds / 60;
							seconds = totalSeconds % 60;
							secondsText = "";
							minutesText = "";
							if (minutes > 9) {
								minutesText = minutesText + minutes;
							} else {
								minutesText = "0" + minutes;
							}
							if (seconds > 9) {
								secondsText = secondsText + seconds;
							} else
								secondsText = "0" + seconds;
							durationView.setText(minutesText + ":" + secondsText);
						}
					}, 1000);
					volumeBar.setProgress((int) (castSession.getVolume() * 100));
					try {
						titleView.setText(mediaClient.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
						loadThumbnail(mediaClient.getMediaInfo().getContentId());
					} catch (Exception e) {
						e.getMessage();
					}
				}
				// The pause icon shows while playing and the play icon while paused; any other
				// state leaves the icon unchanged.
				if (mediaClient.isPlaying()) {
					playButton.setImageResource(R.drawable.ic_pause_white_24);
				}
				if (mediaClient.isPaused()) {
					playButton.setImageResource(R.drawable.ic_play_arrow_white_24);
				}
			} else {
				Log.e("Controller", "no session");
			}
		} else {
			Log.e("Controller", "no session");
		}
		super.onResume();
	}

	/**
	 * Checks the playing state first and then the paused state, sending the matching request and
	 * switching the icon to the next action.
	 */
	public void playPause(View view) {
		if (mediaClient != null) {
			if (mediaClient.isPlaying()) {
				mediaClient.pause();
				playButton.setImageResource(R.drawable.ic_play_arrow_white_24);
			}
			if (mediaClient.isPaused()) {
				mediaClient.play();
				playButton.setImageResource(R.drawable.ic_pause_white_24);
			}
		}
	}

	/**
	 * Finds the playing item as next does, and sends queuePrev only when it is not the first: at
	 * index 0 nothing is sent. Unlike next, it does not require a media session.
	 */
	public void prev(View view) {
		if (mediaClient != null) {
			for (int i = 0; i < queueItems.size(); i++) {
				if (mediaClient.getMediaInfo().getContentId().equals(queueItems.get(i).url)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex > 0) {
				mediaClient.queuePrev(null);
			}
			return;
		}
	}

	/**
	 * Only a playing item is stopped; a paused one is left as it is.
	 */
	public void stop(View view) {
		if (mediaClient != null && mediaClient.isPlaying()) {
			mediaClient.stop();
		}
	}

	/**
	 * Sets the receiver to full volume (1.0) and the bar to 100; if setVolume throws, the bar is
	 * unchanged.
	 */
	public void unMute(View view) {
		if (mediaClient != null) {
			try {
				castSession.setVolume(1);
				volumeBar.setProgress(100);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
