/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete its audio. The activity binds to a playback service and an audio cache service in onStart
 * and registers three broadcast receivers there, and it undoes all of that in onStop. Until a
 * binding connects, the service fields are null, and methods fall back to defaults or send intents
 * to the cache service instead. playTrack fills the views for one playlist index. The receivers
 * and onPlayerStateChanged keep the buttons, status text, seek bar and menu items in step with
 * what the services report. Seek positions are stored in the cache under each item's URI, so a
 * track can resume where it stopped.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import android.content.BroadcastReceiver;

/**
 * Activity for a single episode. The playlist and trackIndex together pick the item that every URL
 * lookup, status check and menu decision refers to.
 */
public class Podcast6540_Episode extends SherlockActivity {
	/**
	 * Zero-based index of the shown item in the playlist; -1 means no track has been chosen yet.
	 * It is saved under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	int trackIndex = -1;
	boolean bound;
	Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the playback service is bound. onStop unbinds only when this is set, and then
	 * clears it together with the pending flag and the service reference.
	 */
	boolean audioBound;
	AudioService audioService;
	/**
	 * Set as soon as a bind request is sent, so onStart does not ask for a second binding before
	 * the connection reports back. onStop resets it so the next onStart binds again.
	 */
	private boolean audioBindPending;
	private ServiceConnection playerConnection;
	/**
	 * Same pair of flags as for the playback service, but for the cache binding; audioCache is
	 * null whenever no cache is bound.
	 */
	boolean cacheBound;
	AudioCacheService audioCache;
	private boolean cacheBindPending;
	private ServiceConnection cacheConnection;
	/**
	 * Used by the cache receiver to run a delayed task 4500 ms after a deletion message is shown.
	 */
	final Handler handler = new Handler();
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	/**
	 * The menu items below are captured in onCreateOptionsMenu and stay null until the options
	 * menu exists, which is why every updater checks them for null.
	 */
	private MenuItem gotoTrackItem;
	/**
	 * Theme index looked up in onCreate while it is still -1. A negative result makes the action
	 * bar fall back to the app name.
	 */
	int podcastId = -1;
	/**
	 * onCreateOptionsMenu builds the share intent only when this is true; otherwise it removes the
	 * share item from the menu.
	 */
	private boolean shareEnabled = false;
	private ImageView artwork;
	private View buttonsView;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	/**
	 * Package-visible so the nested receivers can look it up lazily and hide or fill it as
	 * downloads progress.
	 */
	ProgressBar downloadProgress;
	private MenuItem deleteItem;
	/**
	 * Posted on the seek bar one second later by updateSeekBar whenever the service is playing the
	 * shown track.
	 */
	Runnable progressUpdater;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Starts as STREAM and is replaced in onStart by the user's preferred mode; the context menu's
	 * Play entry passes it to playWithMode.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Attached to the play button in onCreate. updatePlayPauseButtons also puts it on the buttons
	 * container while nothing is playing.
	 */
	private EpisodeSecondaryClickListener playClickListener;
	/**
	 * Attached to the pause button in onCreate, and put on the buttons container while playback is
	 * running.
	 */
	private EpisodePlayClickListener9 pauseClickListener;
	private ProgressSpinner loadingIndicator;

	/**
	 * Listeners, service connections and runnables are built here with a reference to this
	 * activity, before any view exists. That way they are ready when onCreate and onStart wire
	 * them to views and bindings.
	 */
	public Podcast6540_Episode() {
		super();
		playClickListener = new EpisodeSecondaryClickListener(this);
		pauseClickListener = new EpisodePlayClickListener9(this);
		playerConnection = new EpisodePlaybackServiceConnection(this);
		cacheConnection = new EpisodeCacheServiceConnection6(this);
		loadingIndicator = new ProgressSpinner(new EpisodeBlinkRunnable9(this));
		progressUpdater = new EpisodeProgressUpdateRunnable(this);
	}

	/**
	 * Looks up the seek bar only when the field is null. onStop clears the field, so the first
	 * call after a restart finds the view again. Callers check this result and then use the field
	 * directly.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Asks the cache for the URL's state and replaces NONE with the caller's default. An unbound
	 * cache counts as NONE. For example, with no cache bound and a default of PLAYING, the result
	 * is PLAYING; a cached STREAMING state would win over that default.
	 */
	final CacheState getCacheStatus(String url, CacheState defaultValue) {
		CacheState status;
		if(audioCache != null) {
			status = audioCache.getState(url);
		} else {
			status = CacheState.NONE;
		}

		if(status == CacheState.NONE) {
			status = defaultValue;
		}

		return status;
	}

	/**
	 * Shows the item at index and reflects the playback service's state for it. It returns without
	 * changing anything when there is no playlist or no item at that index.
	 */
	void playTrack(int index) {
		if(playlist == null) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if(item == null) {
			return;
		}

		// Set before any view is filled, because getCurrentFileUrl and the state checks further
		// down read trackIndex.
		trackIndex = index;

		String title = item.getTitle();
		String description = item.getDescription();

		String date = "";
		// A parsed date is shown relative to now at one-minute resolution (60000 ms) in
		// abbreviated form. A string DateParser cannot read is shown as it is. A null or empty
		// date leaves "", which hides the date view below.
		if(item.getDate() != null && item.getDate().length() > 0) {
			final Date d = DateParser.parse(item.getDate());
			final Date adjusted = new Date();
			if(d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), adjusted.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = item.getDate();
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if(titleText != null) {
			titleText.setText(title);
		}

		// position of this track in the playlist
		TextView trackText = (TextView)findViewById(R.id.track_text);

		if(trackIndex != -1 && playlist != null) {
			// trackIndex + 1 turns the zero-based index into a one-based position, so index 0 in a
			// five-item playlist is passed to x_of_y as 1 and 5.
			final String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if(trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);

		if(date == null || date.length() <= 0) {
			if(dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		} else {
			if(dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if(descriptionText != null) {
			// A null description shows the no_description string, so the view never keeps text
			// from the previously shown track.
			if(description != null) {
				descriptionText.setText(description);
			} else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}

		// artist info
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistBorder = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		final String artistString = "";
		if(artistString.length() > 0) {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistBorder != null) {
				artistBorder.setVisibility(View.VISIBLE);
			}
			if(artistText != null) {
				artistText.setText(artistString);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if(artistBorder != null) {
				artistBorder.setVisibility(View.GONE);
			}
			if(artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// Cache status first, then the stored position; without a positive stored position the
		// seek bar is reset.
		updateCacheStatus(item.getUri());

		// total time display and seek range
		if(item.getDuration() > 0) {
			// Multiplying by 1000 matches the millisecond positions the seek bar holds everywhere
			// else, so a duration of 90 becomes a max of 90000. A duration of zero or less leaves
			// the previous max and total text in place.
			setTotalTimeText(FormatUtils.formatDuration(item.getDuration()));
			if(getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		// This runs after setMax because a SeekBar clamps progress to its max; restoring a stored
		// position before widening the range could cut it short.
		updateProgressFromCache(item.getUri());

		updateGotoItem();
		updateMenuItems();

		// Uses the same state mapping as onPlayerStateChanged, applied only while the service is
		// bound. Without a binding, the buttons and status keep their earlier look until the
		// connection or a broadcast updates them.
		if(audioService != null) {
			final boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			final PlaybackState state = audioService.getState();
			if(state == PlaybackState.Playing) {
				updateSeekBar();
				stopLoading();
				// Passing PLAYING as the default lets a more specific cached state, such as
				// STREAMING, be shown instead of plain playing.
				setStatus(getCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
			} else if(state == PlaybackState.Paused) {
				startLoading();
				setStatus(CacheState.PAUSED);
			} else if(state == PlaybackState.Stopped) {
				resetProgress();
				stopLoading();
				setStatus(getCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
			} else if(state == PlaybackState.Preparing) {
				stopLoading();
				if(playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null && currentItem.isDownloadable()) {
						if(audioCache == null || !audioCache.isLoaded(currentItem.getUri())) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}

		final String path = "Podcast (" + ThemeHelper.getThemeName(this, podcastId) + ")";
	}

	/**
	 * Starts the service with the intent so it keeps running apart from the binding, and binds
	 * with the same intent if not yet bound. When a binding already exists, this call makes no new
	 * bind, so the seek bar is refreshed right away.
	 */
	void sendToService(Intent intent) {
		startService(intent);
		if(!audioBound) {
			audioBindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only when no item with that id is already in the menu. Several branches of
	 * onCreateContextMenu can add the same id, and this prevents duplicate entries. All entries go
	 * in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * Playing refreshes the seek bar, stops the loading indicator and shows the cached status,
	 * defaulting to PLAYING. Paused starts the indicator and shows PAUSED. Stopped resets progress
	 * to 0:00 and shows the cached status, defaulting to STOPPED, which setStatus displays as
	 * empty. Preparing shows buffering only for downloadable items not yet loaded.
	 */
	final void onPlayerStateChanged(PlaybackState state) {
		updatePlayPauseButtons(state == PlaybackState.Playing);
		if(state == PlaybackState.Playing) {
			updateSeekBar();
			stopLoading();
			setStatus(getCacheStatus(getCurrentFileUrl(), CacheState.PLAYING));
		} else if(state == PlaybackState.Paused) {
			startLoading();
			setStatus(CacheState.PAUSED);
		} else if(state == PlaybackState.Stopped) {
			resetProgress();
			stopLoading();
			setStatus(getCacheStatus(getCurrentFileUrl(), CacheState.STOPPED));
		} else if(state == PlaybackState.Preparing) {
			stopLoading();
			if(playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null && currentItem.isDownloadable() && (audioCache == null || !audioCache.isLoaded(currentItem.getUri()))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// stores the cache state, together with the player's position when it is known
	final void saveCacheState(String url, CacheState state) {
		if(url != null && audioCache != null && playlist != null) {
			int position;
			// The position is taken only from a prepared service that is on this same URL. The
			// position of another track would otherwise be stored under the wrong key.
			if(audioService != null && audioService.isPrepared() && url.equals(audioService.getCurrentUrl())) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			// -1 means no service is bound or it is on another track, so only the state is stored
			// and an earlier saved position is kept.
			if(position != -1) {
				audioCache.putItemWithState(url, position, state);
			} else {
				audioCache.putState(url, state);
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text, and every other state shows its own label. The view
	 * is looked up again whenever onStop has cleared the cached field.
	 */
	void setStatus(CacheState state) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if(state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Local files and assets are played directly. Downloadable items that are no live stream are
	 * played from the cache once loaded, streamed in STREAM mode, or else downloaded.
	 */
	void playWithMode(PlayMode mode) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			// The bound service gets the playlist, prepare and autoplay before any PLAY intent is
			// built. When no service is bound these calls are skipped, and only the intent sent
			// through sendToService reaches it.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if(currentItem == null) {
				return;
			}
			Intent playIntent;
			// Remote items go through the cache checks. Local files and assets take the else
			// branch and are played directly.
			if(!currentItem.isLocalFile() && !currentItem.isAsset()) {
				// A remote item that is a live stream or is not downloadable matches neither inner
				// branch, so nothing is sent for it here.
				if(!currentItem.getTrackType().isLiveStream() && currentItem.isDownloadable()) {
					if(audioCache != null) {
						if(audioCache.isLoaded(currentItem.getUri())) {
							playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							// The seek bar's progress is sent as the start position and also
							// stored under the item's URI. A later visit to this track then
							// resumes from the same point.
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
							audioCache.putInt(currentItem.getUri(), seekPosition);

							// The status reads STREAMING when the service is already streaming
							// this very file; otherwise it reads PLAYING because the file comes
							// from the cache.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatus(CacheState.STREAMING);
							} else {
								setStatus(CacheState.PLAYING);
							}
							sendToService(playIntent);
						} else if(mode == PlayMode.STREAM) {
							playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
							audioCache.putInt(currentItem.getUri(), seekPosition);

							// Reverse of the loaded case: the status shows PLAYING only when the
							// service already plays this file from the cache, and STREAMING
							// otherwise.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
								setStatus(CacheState.PLAYING);
							} else {
								setStatus(CacheState.STREAMING);
							}
							sendToService(playIntent);
						} else if(canStartDownload(currentItem.getUri())) {
							final String fromUri = currentItem.getUri();
							if(fromUri != null && fromUri.length() > 0) {
								if(StorageUtils.isExternalStorageAvailable()) {
									// The current seek position is stored before the download
									// begins, so the URI keeps that position while the file is
									// fetched.
									audioCache.putInt(currentItem.getUri(), getSeekPosition());
									// The third argument matches the AUTOPLAY value used in the
									// menu handlers' intent fallbacks. Here it is true, and the
									// cache receiver starts playback once the file is reported
									// downloaded.
									if(!audioCache.download(fromUri, false, true)) {
										Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			} else {
				playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
				// A local file or asset can be played without a bound cache; the position is
				// stored only when a cache is bound.
				if(audioCache != null) {
					audioCache.putInt(currentItem.getUri(), seekPosition);
				}
				setStatus(CacheState.PLAYING);
				sendToService(playIntent);
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. The buttons container gets the
	 * listener of whichever button is showing, so a tap on the container does the same thing as
	 * that button.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when no cache is bound. Otherwise it returns true for any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canStartDownload(String url) {
		if(this.audioCache != null) {
			final CacheState state = this.audioCache.getState(url);
			if(state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the service's current item is found anywhere in this playlist. It does not check
	 * whether that item is the shown track.
	 */
	private boolean isServicePlayingPlaylist() {
		if(audioService != null && this.playlist != null) {
			return playlist.indexOf(audioService.getCurrentItem()) != -1;
		}
		return false;
	}

	/**
	 * A queued download counts as downloading, so the cancel entry is offered before any bytes
	 * arrive.
	 */
	private boolean isDownloading(String url) {
		if(this.audioCache != null) {
			final CacheState state = this.audioCache.getState(url);
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds an index check to isServicePlayingPlaylist. If the service plays index 3 of this
	 * playlist while the screen shows index 2, the result is false.
	 */
	private boolean isServicePlayingTrack() {
		if(audioService != null && this.playlist != null) {
			final boolean containsCurrentTrack = playlist.indexOf(audioService.getCurrentItem()) != -1;
			if(containsCurrentTrack) {
				return audioService.getTrackIndex() == this.trackIndex;
			}
		}
		return false;
	}

	/**
	 * A null or empty URL never matches. A broadcast without a file extra therefore cannot match
	 * the "" that getCurrentFileUrl returns when no item is resolved.
	 */
	final boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(this.getCurrentFileUrl());
	}

	/**
	 * Inlines the same test as isServicePlayingTrack and pauses only when the service is on the
	 * shown track. The cache entry is marked PAUSED before the PAUSE action is sent.
	 */
	final void pausePlayback() {
		boolean servicePlayingTrack;
		if(this.audioService != null && playlist != null) {
			final boolean containsCurrentTrack = playlist.indexOf(audioService.getCurrentItem()) != -1;
			if(containsCurrentTrack) {
				servicePlayingTrack = audioService.getTrackIndex() == this.trackIndex;
			} else {
				servicePlayingTrack = false;
			}
		} else {
			servicePlayingTrack = false;
		}
		if(servicePlayingTrack) {
			if(audioCache != null) {
				audioCache.putState(getCurrentFileUrl(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
		}
	}

	final void setStatusText(final String string) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(string);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if(getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Does nothing while the cache is unbound, leaving the previous status text on screen.
	 */
	final void updateCacheStatus(String url) {
		if(audioCache != null) {
			CacheState status = audioCache.getState(url);
			setStatus(status);
		}
	}

	/**
	 * Returns "" without a playlist or when the playlist has no item at trackIndex.
	 */
	final String getCurrentFileUrl() {
		String currentFile;

		if(playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			currentFile = item != null ? item.getUri() : "";
		} else {
			currentFile = "";
		}

		return currentFile;
	}

	/**
	 * A stored position of 0 or less resets the seek bar and time text.
	 */
	final void updateProgressFromCache(String fileUrl) {
		if(audioCache != null) {
			// Stored positions are milliseconds, as their formatting with formatDurationMillis
			// shows. An unbound cache leaves the seek bar untouched instead of resetting it.
			final int position = audioCache.getInt(fileUrl);
			if(position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatDurationMillis(position));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The goto entry is shown only when a bound service is playing an item of this playlist and
	 * the playlist's current index differs from the shown track. invalidateOptionsMenu is called
	 * only when the visibility actually changes.
	 */
	final void updateGotoItem() {
		if(gotoTrackItem != null) {
			final boolean visible = gotoTrackItem.isVisible();
			boolean gotoEnabled;
			if(this.audioService != null && this.trackIndex != -1 && this.isServicePlayingPlaylist()) {
				gotoEnabled = playlist != null && playlist.getCurrentIndex() != this.trackIndex;
			} else {
				gotoEnabled = false;
			}
			final Playlist currentPlaylist = playlist;
			final AudioService currentService = audioService;
			if(visible != gotoEnabled) {
				gotoTrackItem.setVisible(gotoEnabled);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Keeps the download, cancel and delete entries in step with the cache after each broadcast.
	 * Download needs a downloadable item that is not loaded and can be started; cancel needs the
	 * state DOWNLOADING; delete needs a loaded file. The menu is redrawn once, and only if any
	 * entry changed.
	 */
	final void updateMenuItems() {
		boolean require = false;

		if(this.audioCache != null && playlist != null) {
			final String currentTrackFilePath = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCache.isLoaded(currentTrackFilePath);
			if(downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean downloadEnabled = isDownloadable && this.canStartDownload(currentTrackFilePath);
				if(visible != downloadEnabled) {
					downloadItem.setVisible(downloadEnabled);
					require = true;
				}
			}
			if(cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				CacheState state;
				if(this.audioCache != null) {
					state = this.audioCache.getState(currentTrackFilePath);
				} else {
					state = CacheState.NONE;
				}
				final boolean downloading = isDownloadable && state == CacheState.DOWNLOADING;
				if(visible != downloading) {
					cancelDownloadItem.setVisible(downloading);
					require = true;
				}
			}

			if(deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				final boolean downloaded = item != null && item.isDownloadable() && this.audioCache.isLoaded(getCurrentFileUrl());
				if(visible != downloaded) {
					deleteItem.setVisible(downloaded);
					require = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				require = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				require = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				require = true;
			}
		}

		if(require) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTimeText(String time) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Finds the seek bar directly rather than through getSeekBar, then sets progress to zero and
	 * the time text to 0:00. The text is set even when the seek bar is missing.
	 */
	final void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again. When the service is prepared on the shown track, the
	 * range, position and total time come from the service. Otherwise the position comes from the
	 * cache, and with no cache bound the bar is set to 0.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null && audioService != null) {
			final boolean servicePlayingPlaylist = playlist != null && playlist.indexOf(audioService.getCurrentItem()) != -1;
			boolean servicePlayingTrack;
			if(servicePlayingPlaylist) {
				final int serviceTrackIndex = audioService.getTrackIndex();
				servicePlayingTrack = serviceTrackIndex == this.trackIndex;
			} else {
				servicePlayingTrack = false;
			}
			if(audioService.isPrepared() && servicePlayingTrack) {
				seekBar.setMax(audioService.getDuration());
				int serviceSeekPosition = audioService.getPosition();
				// A position of zero or less shows the start of the track. For example, 65000 ms
				// would instead be formatted and shown as the current time.
				if(serviceSeekPosition > 0) {
					seekBar.setProgress(serviceSeekPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(serviceSeekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// A duration of zero or less, for example before the player knows the length,
				// shows 0:00 as the total.
				if(audioService.getDuration() > 0) {
					setTotalTimeText(FormatUtils.formatDurationMillis(audioService.getDuration()));
				} else {
					setTotalTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					// The updater runs again one second later only while the service is playing; a
					// paused or prepared-but-idle player schedules nothing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// audio service is either inactive or playing something else
				AudioItem currentItem;
				if(playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				} else {
					currentItem = null;
				}
				int seekPosition;
				if(audioCache != null && currentItem != null) {
					seekPosition = audioCache.getInt(currentItem.getUri());
					if(seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// register the listener after setting the progress and time
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener6(this));

			final boolean playing = audioService.isPlaying();
			// The pause button appears only when the service is playing this very track. If the
			// service is playing another track of the same playlist, this screen still shows play.
			updatePlayPauseButtons(playing ? servicePlayingTrack : false);
		}
	}

	/**
	 * Starts the loading indicator; the constructor always creates one, so the null check only
	 * guards the field.
	 */
	final void startLoading() {
		if(loadingIndicator != null) {
			loadingIndicator.start();
		}
	}

	/**
	 * Acts only once statusText has been looked up. After stopping the indicator it makes the
	 * status text visible again.
	 */
	final void stopLoading() {
		if(loadingIndicator != null && statusText != null) {
			loadingIndicator.stop();
			statusText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The tracker is told about the back press before finish closes the screen.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	/**
	 * The numeric ids are the ones onCreateContextMenu adds: 11 download and play, 12 download, 13
	 * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Any other id
	 * goes to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			case 14:
				// "Stream"
				playWithMode(PlayMode.STREAM);
				handled = true;
				break;
			case 19:
				// With no cache bound, a DELETE action for the current URL is sent to the cache
				// service as an intent instead.
				if(this.audioCache != null) {
					this.audioCache.deleteItem(getCurrentFileUrl());
				} else {
					final Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					startService(broadcast);
				}
				handled = true;
				break;
			case 15:
				// "Play"
				playWithMode(playMode);
				handled = true;
				break;
			case 16:
				// "Pause"
				if(this.isServicePlayingTrack()) {
					this.pausePlayback();
				}
				handled = true;
				break;
			case 13:
				if(this.audioCache != null) {
					this.audioCache.cancelDownload(getCurrentFileUrl());
				}
				handled = true;
				break;
			case 17:
				// Stop is sent only when the service is playing something from this playlist, even
				// if it is another index.
				if(isServicePlayingPlaylist()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				handled = true;
				break;
			case 18:
				if(isServicePlayingPlaylist()) {
					// Rewind seeks the service to zero and clears the stored position. The visible
					// bar is reset only when the service is on the shown track, so the display of
					// a different track stays as it was.
					audioService.seekTo(0);

					if(audioCache != null && playlist != null) {
						final AudioItem lastTrack = playlist.getCurrentItem();
						if(lastTrack != null) {
							// Clears the stored position of the playlist's current item.
							audioCache.putInt(lastTrack.getUri(), 0);
						}
					}

					if(getSeekBar() != null && isServicePlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			case 11:
				// Download and play: true asks for playback once the file is in the cache, which
				// matches the AUTOPLAY true sent by the intent fallback.
				if(this.audioCache != null) {
					this.audioCache.download(getCurrentFileUrl(), false, true);
				} else {
					final Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(broadcast);
				}
				handled = true;
				break;
			case 12:
				// Download only: false leaves the file cached without starting playback, and the
				// cache receiver then marks it DOWNLOADED.
				if(this.audioCache != null) {
					this.audioCache.download(getCurrentFileUrl(), false, false);
				} else {
					final Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(broadcast);
				}
				handled = true;
				break;
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6540);
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}
		if(this.podcastId == -1) {
			// The theme index is resolved only once. A negative result makes the title below fall
			// back to the app name.
			this.podcastId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6540");
		}
		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if(this.podcastId >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, this.podcastId));
			} else {
				ThemeHelper.setTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		final View frostingView = this.findViewById(R.id.background_frosting);
		if(frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		if(savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && this.trackIndex != -1) {
				this.playTrack(trackIndex);
			}
		}

		if(playlist != null && this.trackIndex == -1) {
			final Intent launchingIntent = this.getIntent();
			if(launchingIntent != null) {
				final int trackIndex = launchingIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = launchingIntent.getParcelableExtra("PLAYLIST");
				this.playTrack(trackIndex);
			}
		}

		ActivityTracker.onCreate(this);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(this.audioCache != null && playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null && currentItem.isDownloadable() && !this.audioCache.isLoaded(getCurrentFileUrl())) {
					if(canStartDownload(getCurrentFileUrl())) {
						// add item for play after downloading
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);

						// add item for download without playing
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}
					if(isDownloading(getCurrentFileUrl())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}

					// are we already streaming or playing the current item?
					final String currentFilePath = getCurrentFileUrl();
					CacheState state;
					if(this.audioCache != null) {
						state = this.audioCache.getState(currentFilePath);
					} else {
						state = null;
					}
					// Stream is offered unless the cache state is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. NONE, QUEUED, CANCELLED or ERROR still allow
					// it.
					final boolean canStream = this.audioCache != null && state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
					if(canStream) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					if(isServicePlayingTrack()) {
						if(audioService != null && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}
					}
					// Stop is offered when the service is on the shown track and either playing or
					// paused.
					if(isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				} else {
					if(audioService != null) {
						if(!isServicePlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
						if(isServicePlayingTrack() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}
						if(isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
						}
					} else {
						// With no service bound, isServicePlayingTrack returns false. The || then
						// short-circuits before audioService is used, so Play is always added
						// here.
						if(!isServicePlayingTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
				}
				// Reads the seek bar field directly. After onStop cleared it, and before it is
				// looked up again, no rewind entry is offered.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				if(audioCache.isLoaded(getCurrentFileUrl())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				// The share provider keeps its history of chosen targets in this file.
				shareProvider.setHistoryFileName("share_history.xml");
				String shareString = "";
				String listeningToText = getString(R.string.listening_to);
				String shareTitle = getTitle().toString();
				if(playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null) {
						shareTitle = currentItem.getTitle();
						// The share title starts with the listening_to text followed by the item
						// title. Artist, album and date are then joined inside parentheses. For
						// example, artist X with no album and an unparseable date gives "... T
						// (X)", because a date DateParser cannot read is dropped.
						shareTitle = listeningToText + " " + shareTitle;

						String artist = currentItem.getArtist();
						String owner = currentItem.getAlbum();
						String date = currentItem.getDate();

						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasOwner = owner != null && owner.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						if(hasArtist || hasOwner || hasDate) {
							shareTitle += " (";
							if(hasArtist) {
								shareTitle += artist;
								if(hasOwner) {
									shareTitle += ", " + owner;
								}
								if(hasDate) {
									final Date d = DateParser.parse(date);
									if(d != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasOwner) {
								shareTitle += owner;
								if(hasDate) {
									final Date d = DateParser.parse(date);
									if(d != null) {
										shareTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasDate) {
								final Date d = DateParser.parse(date);
								if(d != null) {
									shareTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareTitle += ")";
						}

						// The item's URI is appended after the title. If the playlist has no item
						// at trackIndex, the shared text stays empty.
						shareString = shareTitle + " " + currentItem.getUri();
					}
				} else {
					// Without a playlist, the shared text uses the activity title instead of an
					// item title.
					shareString = listeningToText + " " + shareTitle;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				shareProvider.setIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(menuInflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if(artwork != null) {
			artwork.setImageDrawable(null);
			artwork.setBackgroundDrawable(null);
			artwork = null;
		}
	}

	@Override
	protected void onNewIntent(Intent launchingIntent) {
		if(launchingIntent != null) {
			setIntent(launchingIntent);

			final Playlist incomingPlaylist = launchingIntent.getParcelableExtra("PLAYLIST");
			if(incomingPlaylist != null) {
				playlist = incomingPlaylist;
			}

			final int trackIndex = launchingIntent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				playTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
			case R.id.stop:
				if(isServicePlayingPlaylist()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				handled = true;
				break;
			case R.id.preferences:
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.download:
				if(this.audioCache != null) {
					this.audioCache.download(getCurrentFileUrl(), false, false);
				} else {
					Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(broadcast);
				}
				handled = true;
				break;
			case R.id.cancel_download:
				if(this.audioCache != null) {
					this.audioCache.cancelDownload(getCurrentFileUrl());
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				if(this.playlist != null) {
					final int index = this.playlist.getCurrentIndex();
					// getCurrentIndex returning -1 means the playlist has no current track, so a
					// toast explains why nothing changes.
					if(index != -1) {
						playTrack(index);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.rewind:
				if(this.isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					if(audioCache != null && playlist != null) {
						final AudioItem lastTrack = playlist.getCurrentItem();
						if(lastTrack != null) {
							audioCache.putInt(lastTrack.getUri(), 0);
						}
					}

					if(getSeekBar() != null && isServicePlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			case R.id.delete:
				if(this.audioCache != null) {
					this.audioCache.deleteItem(getCurrentFileUrl());
				} else {
					final Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					startService(broadcast);
				}
				handled = true;
				break;
			default:
				// Handle item selection
				if(ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
					handled = true;
				} else {
					handled = false;
				}
				break;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(this.gotoTrackItem != null) {
			boolean visible;
			if(this.playlist != null && this.audioService != null) {
				final boolean servicePlayingPlaylist = playlist.indexOf(audioService.getCurrentItem()) != -1;
				final int playingIndex = playlist.getCurrentIndex();
				visible = servicePlayingPlaylist && playingIndex != -1 && playingIndex != this.trackIndex;
			} else {
				visible = false;
			}
			this.gotoTrackItem.setVisible(visible);
		}

		boolean visible;
		if(this.audioCache != null && playlist != null) {
			final String currentTrackFilePath = getCurrentFileUrl();
			final AudioItem item = playlist.getItem(this.trackIndex);
			final boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCache.isLoaded(currentTrackFilePath);
			if(this.downloadItem != null) {
				visible = isDownloadable && canStartDownload(currentTrackFilePath);
				this.downloadItem.setVisible(visible);
			}
			if(this.cancelDownloadItem != null) {
				visible = isDownloadable && this.isDownloading(currentTrackFilePath);
				this.cancelDownloadItem.setVisible(visible);
			}
			if(this.deleteItem != null) {
				visible = item != null && item.isDownloadable() && this.audioCache.isLoaded(this.getCurrentFileUrl());
				this.deleteItem.setVisible(visible);
			}
		} else {
			if(this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if(this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if(this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		if(playlist == null) {
			playlist = this.getIntent().getParcelableExtra("PLAYLIST");
		}
		if(playlist != null) {
			if(this.trackIndex != -1) {
				this.playTrack(this.trackIndex);
			} else {
				final Intent launchingIntent = this.getIntent();
				if(launchingIntent != null) {
					final int trackIndex = launchingIntent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1) {
						this.playTrack(trackIndex);
					}
				}
			}
		}

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);

		if(!this.audioBound && !this.audioBindPending) {
			this.audioBindPending = true;
			// This intent is used here only to bind. bindService does not deliver it as a start
			// command, unlike the startService calls elsewhere.
			final Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(!this.cacheBound && !this.cacheBindPending) {
			this.cacheBindPending = true;
			final Intent startIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so each start/stop pair registers it exactly once.
		if(audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver(this);
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if(downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}


		if(audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if(audioCache != null) {
			// The same file name is what the cache receiver's LOADED branch compares against. When
			// no cache is bound, a SAVE_CACHE intent asks the cache service to write the file.
			audioCache.saveCache("Podcast6540_cache.dat");
		} else {
			Intent broadcast = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			broadcast.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6540_cache.dat");
			startService(broadcast);
		}

		if(this.audioBound) {
			unbindService(playerConnection);
			this.audioBound = false;
			this.audioBindPending = false;
			this.audioService = null;
		}
		if(this.cacheBound) {
			unbindService(cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
			this.audioCache = null;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Handles cache service broadcasts. Except for LOADED, each branch acts only when the URL in
	 * the broadcast equals the URL of the shown track.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		public AudioCacheServiceReceiver(Podcast6540_Episode episode) {
			super();
			this.episode = episode;
		}

		final Podcast6540_Episode episode;

		/**
		 * Returns null for a missing or unknown state name. The caller skips the update, so a
		 * malformed extra is ignored instead of throwing.
		 */
		private static CacheState parseCacheState(String name) {
			if(name == null) {
				return null;
			}
			try {
				return CacheState.valueOf(name);
			} catch(IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				final String loadedCacheFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// LOADED is matched by cache file name, not by URL, and refreshes only the menu
				// entries.
				if(loadedCacheFile != null && loadedCacheFile.equals("Podcast6540_cache.dat")) {
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();

					if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
						if(episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						final Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.setStatus(CacheState.PLAYING);
						// saveCacheState stores a position only when the service is already
						// prepared on this URL. Otherwise it records just the state and keeps any
						// earlier saved position.
						episode.saveCacheState(fromUri, CacheState.PLAYING);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						episode.sendToService(playIntent);
					} else {
						episode.setStatus(CacheState.DOWNLOADED);
						episode.saveCacheState(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// The deleted message stays for 4500 ms before the posted runnable runs on
						// the activity's handler.
						episode.handler.postDelayed(new EpisodeStateRunnable(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatus(CacheState.CANCELLED);
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.setStatus(CacheState.ERROR);
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// STATUS_CHANGE carries the URL in the FILE extra instead of FROM_URI. Only a
				// state name that parses into a CacheState changes the screen.
				if(file != null && file.length() > 0 && file.equals(episode.getCurrentFileUrl())) {
					final String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					final CacheState state = parseCacheState(stateString);
					if(state != null) {
						episode.setStatus(state);
						episode.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles playback service broadcasts for state, position, track changes and errors.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	
		public AudioServiceReceiver(Podcast6540_Episode episode) {
			super();
			this.episode = episode;
		}

		final Podcast6540_Episode episode;

		private static PlaybackState parsePlaybackState(String name) {
			if(name == null) {
				return null;
			}
			try {
				return PlaybackState.valueOf(name);
			} catch(IllegalArgumentException e) {
				return null;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				// A missing player type reads as 0, which fails the check below and resets the
				// screen to its stopped look.
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// Another player type, a missing playlist or item, a playing index other than the
				// shown track, or an item that differs from the playlist's current item all reset the
				// screen to a stopped look instead of mirroring the state.
				if(playerType != 2 || episode.playlist == null || currentItem == null || episode.playlist.getCurrentIndex() != episode.trackIndex || !currentItem.isSameAs(episode.playlist.getCurrentItem())) {
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.stopLoading();
				} else {
					final PlaybackState state = parsePlaybackState(stateName);
					if(state != null) {
						episode.onPlayerStateChanged(state);
						// The goto entry is refreshed only when playback starts, since that is
						// when the playlist's current index settles.
						if(state == PlaybackState.Playing) {
							episode.updateGotoItem();
						}
					}
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if(episode.isCurrentFile(file)) {
					// A missing position reads as 0. The position in milliseconds is both shown
					// and stored under the file's URL, so the track resumes from it later.
					int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if(episode.getSeekBar() != null) {
						episode.seekBar.setProgress(seekPosition);
						episode.setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
					}
					if(episode.audioCache != null) {
						episode.audioCache.putInt(file, seekPosition);
					}
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
			} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				final int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service plays this
				// playlist and the index differs. For example, a move from index 2 to 3 calls
				// playTrack(3).
				if(trackIndex != episode.trackIndex && episode.isServicePlayingPlaylist()) {
					episode.playTrack(trackIndex);
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// The error status is shown only while a playback service is bound.
				if(episode.audioService != null) {
					episode.setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles file downloader broadcasts for progress, cancellation and errors of the shown
	 * track's download.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	
		public FileDownloaderReceiver(Podcast6540_Episode episode) {
			super();
			this.episode = episode;
		}

		final Podcast6540_Episode episode;
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows progress against that total and the bar
					// is filled. For example, 500 of 1000 bytes shows the bar half full, and 1000
					// of 1000 hides it. Without a total, only the downloaded size is shown.
					if(total > 0) {
						episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
						// The byte counts are converted to ints because ProgressBar takes int
						// values for max and progress.
						int progressInt = FormatUtils.toInt(progress);
						int totalInt = FormatUtils.toInt(total);
						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInt);
							episode.downloadProgress.setProgress(progressInt);
							episode.downloadProgress.setVisibility(progressInt >= totalInt ? View.GONE : View.VISIBLE);
						}
					} else {
						episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatus(CacheState.CANCELLED);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.setStatus(CacheState.ERROR);
					}
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
				}
			}
		}
	}
}
