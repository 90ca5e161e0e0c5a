/*
 * Shows one podcast episode from a Playlist and drives its playback, download, deletion and status
 * display through two bound services: AudioService plays audio, and AudioCacheService tracks
 * per-URI cache state and saved positions. onStart reads the playlist and track from the launching
 * intent, binds both services and registers three broadcast receivers. onStop saves the cache,
 * unbinds the services and unregisters the receivers. loadTrack fills the views for currentTrack,
 * and the receivers feed service events back into the same helpers (showStatus, updateSeekBar,
 * updateButtons, updateDownloadMenuItems). Playback requests go to AudioService as PLAY, PAUSE and
 * STOP intents, and positions in milliseconds are stored per URI in the cache service so a track
 * can resume where it stopped.
 */
package com.mivorio.dev232445.app294309;

import android.app.Dialog;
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
import android.content.Context;

public class Podcast6526_Episode extends SherlockActivity {
	private ImageView backgroundImage;

	/**
	 * Index into the playlist of the episode on screen; -1 means no track has been loaded yet.
	 * loadTrack sets it from an index, and onSaveInstanceState stores it under "Track".
	 */
	int currentTrack = -1;
	Playlist playlist;
	/**
	 * This class never sets audioServiceBound to true; onStop clears it together with
	 * audioServiceBinding and audioService. onStart and startAudioService check these flags so
	 * that a bind already in flight is not repeated.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView statusText;
	private TextView totalTimeText;
	/**
	 * Route for a downloadable episode that is not yet cached. onStart overwrites it from
	 * PodcastPreferences each time the activity becomes visible.
	 */
	PlayMode playMode = PlayMode.STREAM;
	ProgressBar downloadProgress;
	/**
	 * Created on the thread that constructs the activity. AudioCacheServiceReceiver uses it to
	 * post a delayed refresh after a deletion.
	 */
	final Handler handler = new Handler();
	private boolean showShare = false;

	/**
	 * Each listener is attached to its own button in onCreate, and updateButtons attaches one of
	 * them at a time to the whole buttons layout.
	 */
	private EpisodeToggleClickListener playClickListener = new EpisodeToggleClickListener(this, (byte) 0);
	private EpisodePlayClickListener3 pauseClickListener = new EpisodePlayClickListener3(this, (byte) 0);
	private ServiceConnection audioConnection = new EpisodeAudioServiceConnection2(this);
	private AudioServiceReceiver audioReceiver;
	private MenuItem goToTrackItem;
	
	/***** Begin Downloader fields *****/
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection4(this);
	/**
	 * Null until the cache connection delivers the service, and null again after onStop. Callers
	 * check for null, and many then fall back to sending an intent to AudioCacheService.
	 */
	AudioCacheService cacheService;
	private boolean cacheServiceBinding;
	boolean cacheServiceBound;
	/**
	 * Options menu items captured in onCreateOptionsMenu so that updateDownloadMenuItems and
	 * onPrepareOptionsMenu can toggle their visibility. They stay null until the menu is first
	 * created.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/***** End Downloader fields *****/

	private ProgressSpinner loadingIndicator = new ProgressSpinner(new EpisodeVisibilityBlinker(this));

	/**
	 * Theme index looked up in onCreate. A negative value makes the action bar show the app name
	 * instead of a theme name.
	 */
	int appIndex = -1;
    
	boolean initialized = false;

	/**
	 * Dialog id handled by onCreateDialog.
	 */
	public static final int DLG_LOADING_FILE = 0;
	/**
	 * Context menu item ids. onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them.
	 */
	protected static final int MI_DOWNLOAD_AND_PLAY = 11;
	protected static final int MI_DOWNLOAD = 12;
	protected static final int MI_CANCEL_DOWNLOAD = 13;
	protected static final int MI_STREAM = 14;
	protected static final int MI_PLAY = 15;
	protected static final int MI_PAUSE = 16;
	protected static final int MI_STOP = 17;
	protected static final int MI_REWIND = 18;
	protected static final int MI_DELETE = 19;
	/**
	 * updateSeekBar posts this on the seek bar with a 1000 ms delay, and only while the service
	 * reports playing.
	 */
	Runnable positionUpdater = new EpisodeProgressTicker(this);

	/**
	 * Looks the seek bar up lazily and caches it; onStop clears the cached field so the next call
	 * finds the view again. Returns null when the layout has no seek bar, which is why callers
	 * test the result before using the field.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache state of file, or ifNone when the cache service is unbound or holds NONE
	 * for it. For example, a DOWNLOADED file gives DOWNLOADED, while an unknown file with ifNone
	 * PLAYING gives PLAYING. A playing track therefore shows PLAYING unless the cache records a
	 * more specific state.
	 */
	final CacheState statusOr(String file, CacheState ifNone) {
		CacheState state = CacheState.NONE;
		if (cacheService != null) {
			state = cacheService.getState(file);
		}
		if (state == CacheState.NONE) {
			return ifNone;
		}
		
		return state;
	}
	
	/**
	 * Makes index the current track and refreshes every view from its AudioItem, then restores the
	 * saved position, the menu items and the play state. Without a playlist, or when the playlist
	 * has no item at index, currentTrack and the views stay unchanged.
	 */
	void loadTrack(int index) {
		/**
		 * Loads a given track into the now playing section.
		 */
		// If there is no playlist, we cannot do anything
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// currentTrack changes before any view is touched, so getCurrentFile and the status
		// helpers below already refer to the new item.
		currentTrack = index;
		String title = item.getTitle();
		String description = item.getDescription();
		String dateText = "";
		// A date that DateParser cannot parse is shown as its raw text. A parsed date becomes an
		// abbreviated relative span, with minute resolution, measured against the current time.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date date = DateParser.parse(item.getDate());
			Date maximum = new Date();
			if (date != null) {
				CharSequence interval = DateUtils.getRelativeTimeSpanString(date.getTime(), maximum.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
				dateText = interval.toString();
			} else {
				dateText = item.getDate();
			}
		}
		String artist = "";

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (currentTrack == -1 || playlist == null) {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		} else {
			// Uses one-based counting: currentTrack 0 in a 5-item playlist passes 1 and 5 to the
			// x_of_y string.
			String trackTextString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackTextString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		
		TextView dateView = (TextView) findViewById(R.id.date_text);
		if (dateText == null || dateText.length() <= 0) {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		} else {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description != null) {
				descriptionView.setText(description);
			} else {
				descriptionView.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		
		// The status comes from the URI's cache state first. The playback state below may replace
		// it when the service is bound.
		updateStatus(item.getUri());
		
		// Item duration is treated as seconds and scaled to milliseconds for the seek bar, so 90
		// seconds gives a max of 90000, matching the millisecond positions the service reports. A
		// duration of zero or less leaves the old max and total time in place.
		if (item.getDuration() > 0) {
			setTotalTime(FormatUtils.formatDuration(item.getDuration()));
			if (getSeekBar() != null)
				seekBar.setMax(item.getDuration() * 1000);
		}
		// Runs after the max is set, because SeekBar clamps progress to its max and a smaller old
		// max would cut the saved position.
		updateProgress(item.getUri());
		
		updateGotoItem();
		updateDownloadMenuItems();
		
		// The branches below reflect the service's own state even when it is on another track.
		// With the service unbound, the cache-based status set above stays.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());
			
			// Same mapping of playback state to controls and status as AudioServiceReceiver
			// applies to STATE_CHANGED.
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopLoading();
				showStatus(statusOr(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startLoading();
				showStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopLoading();
				showStatus(statusOr(getCurrentFile(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopLoading();
				// While preparing, "buffering" replaces the status only for a downloadable item
				// that the cache has not loaded, or when the cache is unbound.
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(currentTrack);
					if (item2 != null && item2.isDownloadable() && (cacheService == null || !cacheService.isLoaded(item2.getUri()))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		String genre = "Podcast";
		String adGenre = genre + " (" + ThemeHelper.getThemeName(this, appIndex) + ")";
	}


	/**
	 * The service is started before binding, so it keeps running after onStop unbinds it. When
	 * already bound, no new bind is made, so the seek bar is refreshed here directly.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the item only if the menu lacks that id, so several branches of onCreateContextMenu can
	 * request the same item without duplicating it.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTextId) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, menuItemTextId);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	void showStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		// With no status view in the layout the call does nothing.
		if (statusText == null) {
			return;
		}

		if (state == CacheState.STOPPED || state == CacheState.READY) {
			statusText.setText("");
		} else {
			statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Plays currentTrack by one of four routes: a local or bundled file, a cached copy, a
	 * stream, or a new download when playMode is not STREAM. An invalid index returns before
	 * anything is sent. Each route stores the seek bar position under the item's URI before
	 * starting.
	 */
	void startPlayback(final PlayMode playMode) {
		// An invalid index sends nothing, not even the playlist to the service.
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		
		// The service receives the playlist and the auto-play flag before the PLAY intent, so the
		// TRACK_INDEX sent below refers to this same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}

		// Local files and bundled assets play directly. Their start position is stored in the
		// cache only when the cache service is bound.
		if (item.isLocalFile() || item.isAsset()) {
			// local file
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
			// Player type 2 is the value AudioServiceReceiver requires before it reacts to
			// STATE_CHANGED.
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds becomes the start point and is also stored as
			// this URI's saved position.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.putInt(item.getUri(), position);
			}
			showStatus(CacheState.PLAYING);
			startAudioService(intent);
		} else if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
			// Non-live downloadable items take one of three routes depending on the cache state
			// and playMode. Each route needs the cache service, so without it a toast is shown and
			// nothing plays.
			if (cacheService == null) {
				Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
				return;
			}
			// podcast that can be downloaded
			if (cacheService.isLoaded(item.getUri())) {
				// file is in cache, play
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
				// Cached file: the PLAY intent carries the same extras as the local route, and the
				// service plays the cached copy.
				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
				cacheService.putInt(item.getUri(), position);
				// Status shows PLAYING unless the service is already streaming this same file, in
				// which case it shows STREAMING.
				if (audioService == null || 
					!isCurrentFile(audioService.getCurrentItem().getUri()) || 
					!audioService.isStreaming()) {
					showStatus(CacheState.PLAYING);
				} else {
					showStatus(CacheState.STREAMING);
				}
				startAudioService(intent);
			} else if (playMode == PlayMode.STREAM) {
				// stream the file
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
				// Stream route, taken whenever playMode is STREAM and the file is not cached.
				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
				cacheService.putInt(item.getUri(), position);
				// Mirror of the cached case: STREAMING unless the service is already playing this
				// file from the cache.
				if (audioService == null || 
					!isCurrentFile(audioService.getCurrentItem().getUri()) || 
					!audioService.isPlayingFromCache()) {
					showStatus(CacheState.STREAMING);
				} else {
					showStatus(CacheState.PLAYING);
				}
				startAudioService(intent);
			} else if (canDownload(item.getUri())) {
				// download the file
				String uri = item.getUri();
				// Download route, for a playMode other than STREAM when canDownload allows it. The
				// position is saved before the download starts. When canDownload is false, for
				// example while the file is QUEUED, nothing happens.
				if (uri != null && uri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						cacheService.putInt(item.getUri(), getSeekPosition());
						// Same arguments as the download-and-play context menu action. A false
						// return only produces a toast.
						if (!cacheService.download(uri, false, true))
							Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the buttons layout's click at the matching
	 * action: pause while playing, play otherwise. The views are looked up once and cached.
	 */
	void updateButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
			buttonsLayout.setOnClickListener(listener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying == false ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * A file can be downloaded when the cache is bound and its state is none of QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING. CANCELLED, ERROR or NONE allow it, and an unbound cache
	 * gives false.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (cacheService != null) {
			CacheState state = cacheService.getState(uri);
			canDownload = (state != com.mivorio.dev232445.app294309.CacheState.QUEUED) &&
				(state != com.mivorio.dev232445.app294309.CacheState.DOWNLOADING) &&
				(state != com.mivorio.dev232445.app294309.CacheState.DOWNLOADED) &&
				(state != com.mivorio.dev232445.app294309.CacheState.PLAYING);
		}
		return canDownload;
	}

	/**
	 * True when the service's current item belongs to this playlist, whichever track that is.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && 
			playlist != null && 
			playlist.indexOf(audioService.getCurrentItem()) != -1;
	}
	
	/**
	 * QUEUED and DOWNLOADING both count as downloading. An unbound cache gives false.
	 */
	private boolean isDownloading(String uri) {
		boolean isDownloading = false;
		if (cacheService != null) {
			CacheState state = cacheService.getState(uri);
			isDownloading = state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING;
		}
		return isDownloading;
	}
	
	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the track shown here, compared
	 * by index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && 
			playlist != null && 
			playlist.indexOf(audioService.getCurrentItem()) != -1 &&
			audioService.getTrackIndex() == currentTrack;
	}
	
	/**
	 * A null or empty name never matches, so an empty URI from getCurrentFile cannot match a
	 * broadcast.
	 */
	final boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Uses the same test as isCurrentTrackActive. PAUSED is recorded in the cache before the PAUSE
	 * intent is sent. When another track or another playlist is active, nothing happens.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.indexOf(audioService.getCurrentItem()) != -1 &&
				audioService.getTrackIndex() == currentTrack) {
			if (cacheService != null) {
				cacheService.putState(getCurrentFile(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Sets raw text and skips the label lookup in showStatus. Used for buffering, deletion, error
	 * and download messages.
	 */
	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}
	
	/**
	 * Returns zero when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}
	
	/**
	 * Does nothing while the cache is unbound, leaving the status already shown.
	 */
	final void updateStatus(String uri) {
		if (cacheService == null) {
			return;
		}
		CacheState state = cacheService.getState(uri);
		showStatus(state);
	}
	
	/**
	 * Returns the URI of the item at currentTrack, or an empty string when there is no playlist or
	 * no item there, as with currentTrack -1.
	 */
	final String getCurrentFile() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null)
				uri = item.getUri();
		}
		return uri; 
	}
	
	/**
	 * Restores the position saved for the file. A saved value of zero or less resets the bar to
	 * the start.
	 */
	final void updateProgress(String currentFile) {
		// With the cache unbound the bar is left as it is.
		if (cacheService == null) {
			return;
		}
		int progress = cacheService.getInt(currentFile);
		// Saved positions are in milliseconds, so a stored 65000 puts the bar and the elapsed time
		// sixty-five seconds in.
		if (progress > 0 && getSeekBar() != null) {
			seekBar.setProgress(progress);
			setCurrentTime(FormatUtils.formatDurationMillis(progress));
		} else {
			resetSeekBar();
		}
	}
	
	/**
	 * The go-to item appears only when the service is bound, a track is loaded, the service plays
	 * an item of this playlist, and the playlist's current index is not the track shown. The menu
	 * is invalidated only when visibility changes.
	 */
	final void updateGotoItem() {
		if (goToTrackItem != null) {
			boolean oldVisibility = goToTrackItem.isVisible();
			boolean visibility = audioService != null && currentTrack != -1;
			visibility  = visibility && isPlaylistPlaying();
			if (playlist != null && playlist.getCurrentIndex() == currentTrack) {
				visibility = false;
			}
			if (oldVisibility != visibility) {
				goToTrackItem.setVisible(visibility);
				invalidateOptionsMenu();
			}
		}
	}
	

	/**
	 * Looks up the view lazily like the other text setters, and does nothing when the view is
	 * missing.
	 */
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Toggles download, cancel and delete for the current file, then invalidates the menu once if
	 * any visibility changed. Without the cache service or a playlist, all three are hidden.
	 */
	final void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			// Download and cancel apply only to downloadable items not yet in the cache; delete
			// applies only once the item is in the cache.
			boolean downloadable = item != null && item.isDownloadable() && !cacheService.isLoaded(currentFile);
	
			if (downloadItem != null) {
				boolean oldVisibility = downloadItem.isVisible();
				boolean visibility = downloadable && canDownload(currentFile);
				if (oldVisibility != visibility) {
					downloadItem.setVisible(visibility);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
				// Cancel shows here only for DOWNLOADING. onPrepareOptionsMenu uses isDownloading
				// and also shows it for QUEUED.
				boolean visibility = downloadable && (cacheService != null && cacheService.getState(currentFile) == CacheState.DOWNLOADING);
				if (oldVisibility != visibility) {
					cancelDownloadItem.setVisible(visibility);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisibility = deleteItem.isVisible();
				boolean visibility = item != null && item.isDownloadable() && cacheService.isLoaded(getCurrentFile());
				if (oldVisibility != visibility) {
					deleteItem.setVisible(visibility);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Looks up the current-time view lazily. stopLoading depends on this field having been set
	 * here first.
	 */
	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Zeroes the bar and the elapsed time without changing the position stored in the cache.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Unlike getSeekBar, this looks the bar up again on every call. It does nothing until the
	 * audio service is bound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// localPlayback means the service is on this playlist and on the track shown here.
			boolean localPlayback = playlist != null && 
				playlist.indexOf(audioService.getCurrentItem()) != -1 &&
				audioService.getTrackIndex() == currentTrack;
			// When prepared and local, max, position and total all come from the service in
			// milliseconds. While playing, positionUpdater is posted once, one second later.
			if (audioService.isPrepared() && localPlayback) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				position = audioService.getDuration();
				if (position > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(position));
				} else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				// Otherwise the bar shows the position saved in the cache for this track, or zero.
				// Max and total time stay as loadTrack set them.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getInt(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// A new seek listener is attached on every refresh.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener2(this));
			// Pause shows only when the service is playing this very track; playing some other
			// track shows play.
			updateButtons(audioService.isPlaying() && localPlayback);
		}
	}
	
	final void startLoading() {
		if (loadingIndicator != null) {
			loadingIndicator.start();
		}
	}
	
	/**
	 * Stops the indicator and makes the elapsed time visible, but only after setCurrentTime has
	 * looked up currentTimeText; before that the call does nothing.
	 */
	final void stopLoading() {
		if (loadingIndicator != null && currentTimeText != null) {
			loadingIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// ActivityTracker is notified before the activity finishes.
		ActivityTracker.onBackPressed(this);
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Handles the long-press menu built by onCreateContextMenu. Every handled id returns true;
		// other ids go to the superclass.
		switch (item.getItemId()) {
		case MI_STREAM:
			startPlayback(PlayMode.STREAM);
			break;
		case MI_DOWNLOAD_AND_PLAY:
			// With the cache bound, the download starts directly. Otherwise a DOWNLOAD intent
			// starts AudioCacheService with the URI and the AUTOPLAY flag, so the action still
			// works before binding completes.
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			break;
		case MI_DOWNLOAD:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		// Cancelling works only through a bound cache service.
		case MI_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		case MI_DELETE:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				startService(deleteIntent);
			}
			break;
		// Play uses the preferred playMode, while MI_STREAM always streams.
		case MI_PLAY:
			startPlayback(playMode);
			break;
		case MI_PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case MI_STOP:
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
			}
			break;
		// Seeks the service to zero and clears the saved position of the playlist's current item,
		// which may not be the track on screen. The bar is zeroed only when that item is the one
		// shown.
		case MI_REWIND:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.putInt(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6526);
		
		// Long-pressing the play button, the pause button or the whole buttons layout opens the
		// same context menu.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton); 
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		
		if (appIndex == -1) {
			appIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6526");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			// A non-negative theme index puts the theme's name in the action bar title.
			if (appIndex >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, appIndex));
			} else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB color: alpha 0x7f over gray 0x33 gives a roughly half-transparent dark gray
			// over the background.
			frostingView.setBackgroundColor(0x7f333333);
		}
		
		// After recreation, currentTrack comes back from the "Track" key written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				loadTrack(index);
			}
		}

		ActivityTracker.onCreate(this);
		
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Builds the long-press menu from the current cache and playback state. Only the header is set
	 * unless both the cache service and a playlist are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				boolean downloadable = item != null && item.isDownloadable() && !cacheService.isLoaded(getCurrentFile());
				// Items not yet cached offer download, cancel, stream, pause and stop as their
				// state allows. Cached or non-downloadable items offer play, pause and stop.
				if (downloadable) {
					if (canDownload(getCurrentFile())) {
						addMenuItem(menu, MI_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, MI_DOWNLOAD, R.string.podcast_context_menu_download);
					}
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, MI_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);
					}
					
					String currentFile = getCurrentFile();
					// Streaming is offered unless the file is already STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED.
					boolean streamable = cacheService != null;
					if (streamable) {
						CacheState state = cacheService.getState(currentFile);
						streamable = (state != com.mivorio.dev232445.app294309.CacheState.STREAMING) &&
							(state != com.mivorio.dev232445.app294309.CacheState.DOWNLOADING) &&
							(state != com.mivorio.dev232445.app294309.CacheState.DOWNLOADED) &&
							(state != com.mivorio.dev232445.app294309.CacheState.PLAYING) &&
							(state != com.mivorio.dev232445.app294309.CacheState.PAUSED);
					}
					if (streamable) {
						addMenuItem(menu, MI_STREAM, R.string.podcast_context_menu_stream);
					}
							
					// Pause needs this track active and playing. Stop also accepts a track that is
					// still preparing.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MI_PAUSE, R.string.podcast_context_menu_pause);
					}
	
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPreparing())) {
						addMenuItem(menu, MI_STOP, R.string.podcast_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MI_PLAY, R.string.podcast_context_menu_play);
						}
						
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, MI_PAUSE, R.string.podcast_context_menu_pause);
						}
		
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPreparing())) {
							addMenuItem(menu, MI_STOP, R.string.podcast_context_menu_stop);
						}
					} else {
						// With the service unbound, isCurrentTrackActive is false, so the
						// condition short-circuits and Play is added without calling the service.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MI_PLAY, R.string.podcast_context_menu_play);
						}
					}
				}
	
				// Rewind is offered whenever the cached seek bar field shows progress above zero.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MI_REWIND, R.string.podcast_context_menu_rewind);
				}
				
				// Delete is offered for any loaded file, whichever branch above was taken.
				if (cacheService.isLoaded(getCurrentFile())) {
					addMenuItem(menu, MI_DELETE, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * DLG_LOADING_FILE builds its dialog through DialogFactory; any other id goes to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DLG_LOADING_FILE:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the go-to, download, cancel and delete items so their visibility can
		// be changed later, outside this callback.
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		

		// When showShare is false, the share item is removed from the menu.
		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setHistoryFileName("share_history.xml");
				
				String shareText = "";
				String listeningText = getString(R.string.listening_to);
				String title = getTitle().toString();
	
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						shareText = listeningText + " " + currentItem.getTitle();
	
						String artist = currentItem.getArtist();
						String genre = currentItem.getAlbum();
						String date = currentItem.getDate();
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasGenre = genre != null && genre.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						
						if (hasArtist || hasGenre || hasDate) {
							shareText += " (";
							if (hasArtist) {
								shareText = shareText + artist;
								if (hasGenre) {
									shareText = shareText + ", " + genre;
								}
								if (hasDate) {
									Date when = DateParser.parse(date);
									if (when != null) {
										String whenText = DateUtils.formatDateTime(this, 
												when.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | 
												DateUtils.FORMAT_ABBREV_ALL);
										shareText = shareText + ", " + whenText;
									}
								}
							} else if (hasGenre){
								shareText = shareText + genre;
								if (hasDate) {
									Date when = DateParser.parse(date);
									if (when != null) {
										String whenText = DateUtils.formatDateTime(this, 
												when.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | 
												DateUtils.FORMAT_ABBREV_ALL);
										shareText = shareText + ", " + whenText;
									}
								}
							}
							if (hasDate) {
								Date when = DateParser.parse(date);
								if (when != null) {
									String whenText = DateUtils.formatDateTime(this, 
											when.getTime(), 
											DateUtils.FORMAT_SHOW_DATE | 
											DateUtils.FORMAT_ABBREV_ALL);
									shareText = shareText + whenText;
								}
							}
							shareText += ")";
						}
						shareText = shareText + " ";
						shareText = shareText + currentItem.getUri();
					}
				} else {
					shareText = listeningText + " " + title;
				}
	
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	
				shareProvider.setIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// ThemeHelper styles the menu after inflation and the share setup.
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * ActivityTracker is notified before the superclass tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A new intent replaces the playlist only if it carries one, and loads a track only when
	 * TRACK_INDEX is present; otherwise the current track stays.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// After setIntent, later getIntent calls, such as those in onStart, read this intent.
			setIntent(intent);
			Playlist playlist = intent.getParcelableExtra("PLAYLIST");
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	/**
	 * Action bar counterpart of onContextItemSelected: download, cancel, delete and rewind behave
	 * the same way. Unknown ids go to ThemeHelper, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			// STOP is sent only when the service plays an item from this playlist.
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
			}
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			break;
		
		// Shows the playlist's current index on screen, or a toast when there is no current track
		// or no playlist.
		case R.id.goto_current_track:
			int index = -1;
			if (playlist != null) {
				index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						cacheService.putInt(currentItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
			
		case R.id.delete:
			// Delete falls back to a DELETE intent when the cache is unbound.
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentFile());
			} else {
				Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				startService(downloadIntent);
			}
			break;
			
		default:
			if (!ThemeHelper.handleMenuItem(this, item)) {
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		// The session pause is recorded before the activity pause is reported.
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs each time the menu is shown and sets visibility outright, unlike updateGotoItem and
	 * updateDownloadMenuItems, which act only on changes. Go-to is visible when the service's item
	 * is in this playlist, the playlist has a current index, and that index is not the track
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isInPlaylist = playlist.indexOf(audioService.getCurrentItem()) != -1;
				int index = playlist.getCurrentIndex();
				boolean visible = isInPlaylist && index != -1 && index != currentTrack;
				goToTrackItem.setVisible(visible);
			} else {
				goToTrackItem.setVisible(false);
			}
		}
		
		
		// With the cache and a playlist, visibility follows the current file's cache state.
		// Otherwise all three download items are hidden.
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isDownloadable() && !cacheService.isLoaded(currentFile);
	
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isDownloading(currentFile));
			}
			if (deleteItem != null) {
				boolean deletable = item != null && item.isDownloadable() && cacheService.isLoaded(getCurrentFile());
				deleteItem.setVisible(deletable);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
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

		// onCreate reads this back under the same key.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Reloads the playlist and track, refreshes the play mode, binds the services and registers
	 * the receivers. onStop undoes the bindings and registrations, so each visible period has its
	 * own set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();

		// The playlist is read from the launching intent only when none is held yet, for example
		// after onNewIntent has already supplied one.
		if (playlist == null) {
			Intent intent = getIntent();
			playlist = intent.getParcelableExtra("PLAYLIST");
		}

		if (playlist != null) {
			// A track already chosen takes priority over TRACK_INDEX in the intent, so returning
			// to the screen keeps the episode that was showing.
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag is set before bindService, so another onStart before the connection
		// arrives does not bind again.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			// Same player type as the PLAY intents.
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only if it is not already held. onStop unregisters and
		// clears them, so they are registered again on the next start.
		if (audioReceiver == null) {
			// Playback events from AudioService, handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		

		if (downloaderReceiver == null) {
			// Download progress and results, handled by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			// Cache state events, handled by AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		// Refreshes the bar from what is already known. It does nothing while the audio service is
		// still unbound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved under the same file name that AudioCacheServiceReceiver accepts for
		// LOADED. Without a bound cache, a SAVE_CACHE intent carries that name instead.
		if (cacheService != null) {
			cacheService.saveCache("Podcast6526_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6526_cache.dat");
			startService(intent);
		}
		

		// Unbinding clears the bound and binding flags and the service reference, so onStart binds
		// again and guarded code treats the service as gone.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Lazily cached views are dropped so the next lookups find them again.
		statusText = null;
		seekBar = null;
		
		ActivityTracker.onStop();
	}

	/**
	 * Handles AudioCache's broadcast messages. We need to know when a file we're
	 * interested in has been loaded into cache so we can enable/disable the menu
	 * items.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity so the receiver can call its package-level helpers. Instances exist
		 * from onStart to onStop.
		 */
		final Podcast6526_Episode episode;
		public AudioCacheServiceReceiver(Podcast6526_Episode ui) {
			this.episode = ui;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED is honored only for this screen's cache file name, and then the menu items
			// are recomputed from the loaded states.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (cacheName != null && cacheName.equals("Podcast6526_cache.dat")) {
					episode.updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// DOWNLOADING refreshes the menu only for the file on screen.
				String item = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (item != null && item.length() > 0 && item.equals(episode.getCurrentFile())) {
					episode.updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike for the current file: the
				// download bar is hidden and the menu recomputed before the new state is recorded.
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
				
					// With AUTOPLAY, the finished file is marked PLAYING and played at once; otherwise
					// it is marked DOWNLOADED. In both cases the audio service's position is stored
					// along with the state when that service is bound and on this file.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoplay) {
						if (episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.showStatus(CacheState.PLAYING);
						if (fromURI != null && episode.cacheService != null &&
								episode.playlist != null) {
							int seekPosition;
							if (episode.audioService != null && episode.audioService.isPrepared() && fromURI.equals(episode.audioService.getCurrentUrl())) {
								seekPosition = episode.audioService.getPosition();
							} else {
								seekPosition = -1;
							}
							if (seekPosition != -1) {
								episode.cacheService.putItemWithState(fromURI, seekPosition, CacheState.PLAYING);
							} else {
								episode.cacheService.putState(fromURI, CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						// The PLAY intent carries currentTrack, not an index looked up from
						// fromURI, and startAudioService binds first if needed.
						episode.startAudioService(playIntent);
					} else {
						episode.showStatus(CacheState.DOWNLOADED);
						if (fromURI != null && episode.cacheService != null &&
								episode.playlist != null) {
							int seekPosition;
							if (episode.audioService != null && episode.audioService.isPrepared() && fromURI.equals(episode.audioService.getCurrentUrl())) {
								seekPosition = episode.audioService.getPosition();
							} else {
								seekPosition = -1;
							}
							if (seekPosition != -1) {
								episode.cacheService.putItemWithState(fromURI, seekPosition, CacheState.DOWNLOADED);
							} else {
								episode.cacheService.putState(fromURI, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null) {
						// AudioCacheStateRefresher runs with this receiver after 4500 ms; the
						// deleted text and the toast appear immediately.
						episode.handler.postDelayed(new AudioCacheStateRefresher(this), 4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					// Cancellation shows its label and refreshes the menu items for the current
					// file.
					episode.showStatus(CacheState.CANCELLED);
					episode.updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					String err = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
						// A non-empty ERROR_MESSAGE is shown after "Error: "; without one, the
						// generic ERROR label is used.
						episode.setStatusText("Error: " + err);
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					episode.updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentFile())) {
					// STATUS must name a CacheState constant, because Enum.valueOf throws
					// IllegalArgumentException for any other name. A missing STATUS is ignored.
					String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (stateStr != null) {
						CacheState state = CacheState.valueOf(stateStr);
						episode.showStatus(state);
						episode.updateDownloadMenuItems();
					}
				}
			} 
		}
	}

	/** 
	 * Handles AudioService's broadcast messages.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Holds the activity whose views and service fields the broadcast handlers update.
		 */
		final Podcast6526_Episode episode;
		public AudioServiceReceiver(Podcast6526_Episode ui) {
			this.episode = ui;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// Events count only for player type 2 with a current item, when the playlist's
				// current index is the track shown and the item matches it. Any other
				// STATE_CHANGED takes the else branch.
				if (playerType == 2 && 
					episode.playlist != null &&
					currentItem != null &&
					episode.playlist.getCurrentIndex() == episode.currentTrack &&
					currentItem.isSameAs(episode.playlist.getCurrentItem())) {
					// Same state mapping as the end of loadTrack.
					PlaybackState state = PlaybackState.valueOf(stateStr);
					episode.updateButtons(state == PlaybackState.Playing);
				
					if (state == PlaybackState.Playing) {
						episode.updateSeekBar();
						episode.stopLoading();
						episode.showStatus(episode.statusOr(episode.getCurrentFile(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						episode.startLoading();
						episode.showStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						episode.resetSeekBar();
						episode.stopLoading();
						episode.showStatus(episode.statusOr(episode.getCurrentFile(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						episode.stopLoading();
						if (episode.playlist != null) {
							AudioItem item = episode.playlist.getItem(episode.currentTrack);
							if (item != null && item.isDownloadable() && (episode.cacheService == null || !episode.cacheService.isLoaded(item.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				
					// Only the Playing state re-evaluates the go-to item.
					if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
						episode.updateGotoItem();
					}
				} else {
					// Any state event for another player, track or item zeroes the bar, shows play
					// and stops the loading indicator.
					episode.resetSeekBar();
					episode.updateButtons(false);
					episode.stopLoading();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				String currentItem = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// For the current file, the bar moves and the position is stored in the cache, so
				// the track resumes there later. A missing SEEK_POSITION reads as 0.
				if (episode.isCurrentFile(currentItem)) {
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					if (episode.cacheService != null) {
						episode.cacheService.putInt(currentItem, position);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when it differs from the one shown and
				// the service is still on this playlist.
				if (index != episode.currentTrack && episode.isPlaylistPlaying()) {
					episode.loadTrack(index);
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (episode.audioService != null) {
					episode.showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to FileDownloader broadcasts about the current file: progress text and bar,
	 * cancellation and errors. Broadcasts for other URIs are ignored.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6526_Episode episode;
		public FileDownloaderReceiver(Podcast6526_Episode ui) {
			this.episode = ui;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI == null || fromURI.length() <= 0 || !fromURI.equals(episode.getCurrentFile())) {
					return;
				}
				long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
				// With a known total, the status shows progress against the total, and the bar
				// uses both values after FormatUtils.toInt. The bar hides once progress reaches
				// the total, so 500 of 500 gives GONE while 250 of 500 stays VISIBLE. Without a
				// total, only the downloaded size is shown.
				if (total > 0) {
					episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string)));
					int progressKb = FormatUtils.toInt(progress);
					int totalKb = FormatUtils.toInt(total);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalKb);
						episode.downloadProgress.setProgress(progressKb);
						episode.downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
					
					} 
				} else {
					episode.setStatusText("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
				}
				episode.updateDownloadMenuItems();
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				// Cancellation hides the download bar and refreshes the menu items, like the error
				// branch below.
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					episode.showStatus(CacheState.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
					String err = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
						episode.setStatusText("Error: " + err);
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
				}
			} 
		}
	}
}
