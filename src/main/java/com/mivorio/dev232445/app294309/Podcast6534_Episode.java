/*
 * Shows one episode of a playlist and drives its playback and download through two bound services,
 * an audio player service and an audio cache service. onStart takes the playlist from the
 * launching intent, fills the views through loadTrack, binds both services and registers three
 * broadcast receivers. onStop saves the cache, unbinds, unregisters and nulls the service
 * references, so service uses here check for null first. Playback starts by sending intents to the
 * audio service, while downloads, cancels and deletes call the cache service when it is bound and
 * fall back to intents when it isn't. The receivers update the status line, seek bar, download bar
 * and menus as the services report, most of them only for broadcasts about the URI of the track at
 * currentTrack. The cache service also keeps a position per URI: it is written when playback
 * starts, when the service reports a position and on rewind, and read back when a track is shown.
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

/**
 * The activity is the hub: the nested receivers and the listener and connection objects built from
 * it all read and write its package-private fields directly, so those fields are part of the
 * contract with them and not just internal state.
 */
public class Podcast6534_Episode extends SherlockActivity {

	/**
	 * The four menu item references are filled in onCreateOptionsMenu and stay null until the menu
	 * is first built, so updateTrackMenuItems, updateOptionsMenu and onPrepareOptionsMenu check
	 * each for null before touching it.
	 */
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	/**
	 * Package-private so the receivers can move it. onStop clears it; getSeekBar and resetProgress
	 * look it up again only when null, while refreshSeekBar always looks it up afresh.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	ProgressBar downloadProgress;
	private ImageView coverImage;
	private ProgressSpinner loadingSpinner;
	/**
	 * Only nulled in this file's methods, in onStop; callers either test it directly or go through
	 * isPlayingCurrentTrack or isCurrentTrackActive, which both return false when it is null.
	 */
	AudioService audioService;
	/**
	 * serviceBinding marks a bindService call still in flight; onStart binds only when neither
	 * flag is set, so a second onStart before the connection arrives doesn't bind twice. onStop
	 * clears both flags, but only when connected.
	 */
	boolean serviceConnected;
	private boolean serviceBinding;
	AudioCacheService audioCacheService;
	boolean cacheConnected;
	private boolean cacheBinding;
	Playlist playlist;
	/**
	 * -1 means no track has been shown. loadTrack sets it only after the playlist returns an item
	 * for the index, and onCreate restores it from the saved bundle.
	 */
	int currentTrack = -1;
	/**
	 * Stays -1 until onCreate asks ThemeHelper for it; a negative result makes the action bar fall
	 * back to the app name.
	 */
	private int storedTitleIndex = -1;
	boolean startPending;
	private boolean shareEnabled = false;
	/**
	 * Replaced from the preferences on each onStart and handed to playWithMode by the plain play
	 * item of the context menu; the stream item always passes STREAM instead.
	 */
	PlayMode playMode = PlayMode.STREAM;
	private AudioServiceReceiver playerReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Created with the activity, so it runs posted work on the thread that built it; the DELETED
	 * handler uses it to restore the status line after a delay.
	 */
	final Handler handler = new Handler();

	/**
	 * Both listeners hold this activity. onCreate fixes each on its own button, while
	 * setPlayButtonsVisible swaps which one the buttons container uses.
	 */
	private EpisodeActionClickListener3 playClickListener = new EpisodeActionClickListener3(this);
	private EpisodePlayClickListener6 pauseClickListener = new EpisodePlayClickListener6(this);
	private ServiceConnection audioConnection = new EpisodeAudioConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection5(this);

	public Podcast6534_Episode() {
		loadingSpinner = new ProgressSpinner(new EpisodeBlinkRunnable6(this));
	}

	/**
	 * Shows the item at trackIndex and then brings status, seek bar, menus and buttons in line
	 * with the two services. It returns with nothing changed when there is no playlist or no item
	 * at that index, so currentTrack only takes indexes the playlist answered with an item.
	 */
	void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		currentTrack = trackIndex;
		String itemTitle = item.getTitle();
		String itemDescription = item.getDescription();
		String itemDate = "";
		// A date the parser reads becomes a span relative to now, abbreviated and at least at
		// minute resolution; one it cannot read is shown as the raw string; no date leaves
		// itemDate empty, which hides the date view below.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date d = DateParser.parse(item.getDate());
			Date now = new Date();
			if (d != null) {
				itemDate = DateUtils
					.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			else {
				itemDate = item.getDate();
			}
		} 
		String itemArtist = "";
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(itemTitle);
		}
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		// currentTrack was just set from trackIndex, so the count is one-based: index 2 in a
		// playlist of 5 gives x_of_y with 3 and 5.
		if (currentTrack != -1 && playlist != null) {
			String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackString);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (itemDate != null && itemDate.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(itemDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		TextView descTextView = (TextView) findViewById(R.id.description_text);
		if (descTextView != null) {
			if (itemDescription != null) {
				descTextView.setText(itemDescription);
			}
			else {
				descTextView.setText(getString(R.string.no_description));
			}
		} 
		TextView artistTitleTextView = (TextView) findViewById(R.id.artist_heading);
		View artistTitleRule = (View) findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		if (itemArtist.length() > 0) {
			if (artistTitleTextView != null) {
				artistTitleTextView.setVisibility(View.VISIBLE);
			}
			if (artistTitleRule != null) {
				artistTitleRule.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(itemArtist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistTitleTextView != null) {
				artistTitleTextView.setVisibility(View.GONE);
			}
			if (artistTitleRule != null) {
				artistTitleRule.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		} 
		updateDownloadStatus(item.getUri());
		// The seek bar maximum is the item's duration times 1000, on the same scale as the service
		// positions later shown with formatDurationMillis; a duration of 1800 gives a maximum of
		// 1,800,000. With a duration of 0 or less the previous total text and maximum are kept.
		if (item.getDuration() > 0) {
			setTotalTime(FormatUtils.formatDuration(item.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		// Runs after the maximum is set so a restored position isn't clamped to an older, shorter
		// maximum.
		updateCachedProgress(item.getUri());
		updateTrackMenuItems();
		updateOptionsMenu();
		// Repeats the STATE_CHANGED handling in AudioServiceReceiver, so a freshly shown track
		// starts in the same state a broadcast would have put it in. Playing re-reads position and
		// duration, Stopped resets the bar, and Preparing shows buffering only for a downloadable
		// item not yet in the cache.
		if (audioService != null) {
			setPlayButtonsVisible(audioService.isPlaying());
			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
				refreshSeekBar();
				startLoading();
				setStatus(resolveStatus(getCurrentFileUrl(), CacheState.PLAYING));
			}
			else if (playbackState == PlaybackState.Paused) {
				stopLoading();
				setStatus(CacheState.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped) {
				resetProgress();
				startLoading();
				setStatus(resolveStatus(getCurrentFileUrl(), CacheState.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing) {
				startLoading();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(currentTrack);
					if (item2 != null) {
						if (item2.isDownloadable() && (audioCacheService == null || !audioCacheService.isLoaded(item2.getUri()))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		String theme = ThemeHelper.getThemeName(this, storedTitleIndex);
		String category = "Podcast (" + theme + ")";
	}

	/**
	 * Looks the view up once and keeps it; returns null when the layout has no seek bar, and
	 * callers then use the seekBar field directly after this non-null check.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The intent is always delivered through startService, so the command reaches the service
	 * whether or not it is bound. Binding with the same intent happens only while unbound, and
	 * serviceBinding is set first so onStart doesn't bind again; when already connected, the seek
	 * bar is refreshed at once.
	 */
	void startPlayback(Intent startIntent) {
		startService(startIntent);
		if (!serviceConnected) {
			serviceBinding = true;
			// Flag 1 is Context.BIND_AUTO_CREATE, so the bind also creates the service if it isn't
			// running.
			bindService(startIntent, audioConnection, 1);
		}
		else {
			refreshSeekBar();
		}
	}

	/**
	 * Adds the item only if its id isn't present yet, so a branch of onCreateContextMenu that
	 * reaches the same id twice, such as pause or stop, still yields one entry. The group and
	 * order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int itemResId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, itemResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line instead of showing a label, so an idle track shows
	 * no text; every other state shows its label for this context.
	 */
	void setStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Chooses how to start the shown track. It returns early when there is no playlist or the
	 * index is invalid. Local files and assets always play directly. A remote downloadable track
	 * plays when already cached, streams when the mode is STREAM, and otherwise starts a download.
	 * Remote live streams and remote tracks that aren't downloadable start nothing, and a
	 * downloadable track with the cache service unbound only raises a toast.
	 */
	void playWithMode(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}
		// The playlist is handed to the bound service and autoplay armed before the route is
		// chosen, so this also happens on the paths that go on to start nothing.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(true);
		}
		final AudioItem track = playlist.getItem(currentTrack);
		if (track == null) {
			return;
		}
		if (!track.isLocalFile() && !track.isAsset()) {
			if (!track.getTrackType().isLiveStream()) {
				if (track.isDownloadable()) {
					String audioUrl;
					if (audioCacheService != null) {
						if (audioCacheService.isLoaded(track.getUri())) {
							// The play intent carries the track index, player type 2 (the same
							// type onStart binds with and the STATE_CHANGED handler accepts) and
							// the seek bar position as the seek target; the same position is
							// stored for the URI so the track resumes there when shown again.
							Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							int seekProgress = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekProgress);
							audioCacheService.putInt(track.getUri(), seekProgress);
							// The label is PLAYING unless the service is already streaming this
							// same file, in which case STREAMING is kept.
							if (audioService == null || !isCurrentFile(audioService.getCurrentItem().getUri()) || !audioService.isStreaming()) {
								setStatus(CacheState.PLAYING);
							}
							else {
								setStatus(CacheState.STREAMING);
							}
							startPlayback(playIntent);
						}
						else {
							if (playMode == PlayMode.STREAM) {
								Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
								int seekProgress = getSeekProgress();
								playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekProgress);
								audioCacheService.putInt(track.getUri(), seekProgress);
								// The reverse of the cached case: STREAMING unless the service is
								// already playing this same file from the cache.
								if (audioService == null || !isCurrentFile(audioService.getCurrentItem().getUri()) || !audioService.isPlayingFromCache()) {
									setStatus(CacheState.STREAMING);
								}
								else {
									setStatus(CacheState.PLAYING);
								}
								startPlayback(playIntent);
							}
							else if (canDownload(track.getUri())) {
								audioUrl = track.getUri();
								if (audioUrl != null && audioUrl.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										int seekProgress = getSeekProgress();
										audioCacheService.putInt(track.getUri(), seekProgress);
										// Same arguments as the download-and-play context item, so
										// the download completes through the autoplay branch of
										// AudioCacheServiceReceiver.
										if (!audioCacheService.download(audioUrl, false, true)) {
											Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG)
											.show();
									}
								}
							}
						}
					}
					else {
						// Reached when the track needs the cache service for every route but it
						// isn't bound.
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			}
			return;
		}
		else {
			// Local and asset tracks need no cache, so the cache service is used here only to
			// remember the seek position, and only when bound.
			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			int progress = getSeekProgress();
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", progress);
			if (audioCacheService != null) {
				audioCacheService.putInt(track.getUri(), progress);
			}
			setStatus(CacheState.PLAYING);
			startPlayback(playIntent);
			return;
		}
	}

	/**
	 * true means playing: the pause button shows, the play button hides, and a tap on the buttons
	 * container pauses; false is the reverse. Views are looked up once and kept.
	 */
	void setPlayButtonsVisible(boolean visible) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only with the cache service bound and the URI in any state other than queued,
	 * downloading, downloaded or playing, for example NONE or CANCELLED.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(fromUri);
			if (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
					&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares only the playlists, so it is true even while the service plays another track of
	 * this playlist; isCurrentTrackActive adds the track index check.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		}
		else {
			return false;
		}
	}

	/**
	 * True only while a download of the URI is waiting or running; with the cache service unbound
	 * it is false.
	 */
	private boolean isQueued(String url) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(url);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		}
		else {
			return false;
		}
	}

	/**
	 * Null or empty never matches, so the empty string getCurrentFileUrl returns without a current
	 * item can't be mistaken for a match.
	 */
	final boolean isCurrentFile(String fromUri) {
		if (fromUri != null && fromUri.length() > 0) {
			return fromUri.equals(getCurrentFileUrl());
		}
		return false;
	}

	/**
	 * Pauses only when the service is on this exact playlist and track, the same test as
	 * isCurrentTrackActive. PAUSED is written to the cache first, so later status lookups for this
	 * URI report paused.
	 */
	final void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean isCurrentFileActive = playlist.matches(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
		if (isCurrentFileActive) {
			if (audioCacheService != null) {
				audioCacheService.putState(getCurrentFileUrl(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
		}
	}

	/**
	 * Shows raw text instead of a state label; used for buffering, download progress and error
	 * messages.
	 */
	final void setStatusText(String statusTextString) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusTextString);
		}
	}

	/**
	 * Falls back to 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * With the cache service unbound the status line keeps whatever it showed before.
	 */
	final void updateDownloadStatus(String tag) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getState(tag);
			setStatus(status);
		}
	}

	/**
	 * The cache state wins unless it is NONE: a DOWNLOADED URI stays DOWNLOADED, while a URI the
	 * cache doesn't know yields defaultValue. With the cache unbound the default is always
	 * returned.
	 */
	final CacheState resolveStatus(String currentFileUrl, CacheState defaultValue) {
		CacheState val = audioCacheService != null ? audioCacheService.getState(currentFileUrl) : CacheState.NONE;
		if (val == CacheState.NONE) {
			val = defaultValue;
		}
		return val;
	}

	/**
	 * Gives the empty string rather than null when there is no playlist or no item at
	 * currentTrack.
	 */
	final String getCurrentFileUrl() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Restores a saved position from the cache. A value of 0 or less resets the seek bar.
	 */
	final void updateCachedProgress(String itemPath) {
		// With the cache service unbound nothing changes; a positive saved position with no seek
		// bar in the layout also resets.
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(itemPath);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
			else {
				resetProgress();
			}
		}
	}

	/**
	 * The goto item should show when the service plays this playlist and the playlist's current
	 * index differs from the shown track, e.g. track 1 shown while index 3 is current. The menu is
	 * invalidated only when visibility actually changes.
	 */
	final void updateTrackMenuItems() {
		if (gotoTrackMenuItem != null) {
			boolean isVisible = gotoTrackMenuItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrack != -1 && isPlayingCurrentTrack()
					&& (playlist == null || playlist.getCurrentIndex() != currentTrack);
			if (isVisible != shouldBeVisible) {
				gotoTrackMenuItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeString);
		}
	}

	/**
	 * Download shows for a downloadable, uncached URI that canDownload allows; cancel shows only
	 * while DOWNLOADING, unlike onPrepareOptionsMenu which also shows it for QUEUED; delete shows
	 * once the URI is loaded. Without cache service or playlist all three hide. The menu is
	 * invalidated once, and only if any item changed.
	 */
	final void updateOptionsMenu() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isLoaded(currentFileUrl);
			if (downloadMenuItem != null) {
				boolean isVisible = downloadMenuItem.isVisible();
				boolean shouldBeVisible = canDownload && canDownload(currentFileUrl);
				if (isVisible != shouldBeVisible) {
					downloadMenuItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (cancelDownloadMenuItem != null) {
				boolean isVisible = cancelDownloadMenuItem.isVisible();
				boolean shouldBeVisible = canDownload
						&& audioCacheService != null
						&& audioCacheService.getState(currentFileUrl) == CacheState.DOWNLOADING;
				if (isVisible != shouldBeVisible) {
					cancelDownloadMenuItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (deleteMenuItem != null) {
				boolean isVisible = deleteMenuItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isLoaded(currentFileUrl);
				if (isVisible != shouldBeVisible) {
					deleteMenuItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		}
		else {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String timeString) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeString);
		}
	}

	/**
	 * Puts the bar and the elapsed-time text back to zero without touching the total time or the
	 * cached position.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Does nothing at all while the audio service is unbound, not even installing the seek
	 * listener.
	 */
	final void refreshSeekBar() {
		// Always looked up again rather than reused, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentFile = playlist != null && playlist.matches(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack;
			// With the service prepared on this track, the maximum and both times come from the
			// service in milliseconds; otherwise the position saved in the cache for the item is
			// shown instead.
			if (audioService.isPrepared() && isCurrentFile) {
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(FormatUtils.formatDurationMillis(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				pos = audioService.getDuration();
				if (pos > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(pos));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Schedules seekUpdater one second later only while playing; each call that
					// reaches here posts it again.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getInt(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// Without the cache service or an item only the bar is zeroed; the
					// elapsed-time text is left as it was.
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on every refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener6(this));
			// The pause button shows only when the service is playing this very track, not another
			// track of the same playlist.
			setPlayButtonsVisible(audioService.isPlaying() && isCurrentFile);
		}
	}

	final void stopLoading() {
		if (loadingSpinner != null) {
			loadingSpinner.start();
		}
	}

	final void startLoading() {
		if (loadingSpinner != null && timeCurrent != null) {
			loadingSpinner.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The tracker is told before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids match the items added in onCreateContextMenu
		switch (item.getItemId()) {
			// Download and play: with the cache bound it is asked directly; otherwise a DOWNLOAD
			// intent with AUTOPLAY true starts the cache service with the same request.
			case 11:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false, true);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				return true;
			// Download only, with AUTOPLAY false, so the download-complete branch marks the item
			// DOWNLOADED instead of playing it.
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false, false);
				}
				else {
					Intent myIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					myIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					myIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(myIntent);
				}
				return true;
			// Cancelling needs the bound cache service; without it the item does nothing.
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			// Stream always uses STREAM, while plain play uses the mode read from the preferences
			// in onStart.
			case 14:
				playWithMode(PlayMode.STREAM);
				return true;
			case 15:
				playWithMode(playMode);
				return true;
			// Pause only acts when the service is on this exact track; pausePlayback checks the
			// same condition again.
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			// Stop is sent whenever the service plays this playlist, even if it is on another
			// track.
			case 17:
				if (isPlayingCurrentTrack()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				return true;
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, the one
			// playing. The local currentTrack here is an AudioItem that shadows the int field, and
			// the seek bar is zeroed only if this screen shows the playing track.
			case 18:
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.putInt(currentTrack.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Delete goes to the bound cache service, or as a DELETE intent otherwise.
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUrl());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Wires the buttons to their click listeners and to the context menu, so a long press on play,
	 * pause or the container opens the menu built in onCreateContextMenu.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6534);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The theme index is looked up once per instance; -1 means not yet asked.
		if (storedTitleIndex == -1) {
			storedTitleIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6534");
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if (storedTitleIndex >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, storedTitleIndex));
			}
			else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		// The track index saved under "Track" by onSaveInstanceState is restored here; onStart
		// then shows it, because its branch prefers a currentTrack other than -1 over the intent's
		// index.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				loadTrack(trackIndex);
			}
		}
		// The tracker is told after the views and title are set up.
		ActivityTracker.onCreate(this);
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Rebuilt on every long press. Nothing beyond the header is added unless the cache service is
	 * bound and a playlist is present, so with the cache unbound the menu is empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(currentTrack);
				boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentFileUrl());
				// Downloadable and not in the cache: offer download, cancel, stream, pause and
				// stop as each applies.
				if (canDownload) {
					if (canDownload(getCurrentFileUrl())) {
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}
					if (isQueued(getCurrentFileUrl())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}
					String url = getCurrentFileUrl();
					CacheState cacheState = audioCacheService != null ? audioCacheService.getState(url) : CacheState.NONE;
					boolean isStreaming = cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING
							|| cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING
							|| cacheState == CacheState.PAUSED;
					// Stream is offered only when the URI is not already streaming, downloading,
					// downloaded, playing or paused in the cache.
					boolean canStream = !isStreaming;
					if (canStream) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				}
				else {
					// Cached or not downloadable: offer play unless this track is playing, plus
					// pause and stop when it is active. With the audio service unbound
					// isCurrentTrackActive is false, so only play is added.
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
						}
					}
					else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.podcast_context_menu_play);
					}
				}
				// Rewind is offered whenever the bar is past 0, whether or not the service is on
				// this track.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				// Delete is offered for any URI the cache has loaded, without the downloadable
				// check the options menu applies.
				if (audioCacheService.isLoaded(getCurrentFileUrl())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is built by DialogFactory; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the four toggled items so the update methods can change their visibility later. The
	 * share item is removed unless sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		// With a playlist but no item at currentTrack, shareText stays empty. An item with artist,
		// no album and an unreadable date gives listening_to, the title, the artist in
		// parentheses, then the URI.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setHistoryFileName("share_history.xml");
				// The share text is listening_to and the title, then whichever of artist, album and
				// date are present, in parentheses and joined by ", ", and last the item URL. A
				// date the parser cannot read is left out. Without a playlist, the activity title
				// stands in for the track.
				String shareText = "";
				String listeningTo = getString(R.string.listening_to);
				String activityTitle = getTitle().toString();
				String trackTitle = "";
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						trackTitle = item.getTitle();
						shareText = listeningTo + " " + trackTitle;
						String trackArtist = item.getArtist();
						String trackTags = item.getAlbum();
						String trackDate = item.getDate();
						boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
						boolean hasTrackTags = trackTags != null && trackTags.length() > 0;
						boolean hasTrackDate = trackDate != null && trackDate.length() > 0;
						if (hasTrackArtist || hasTrackTags || hasTrackDate) {
							shareText += " (";
							if (hasTrackArtist) {
								shareText += trackArtist;
								if (hasTrackTags)
									shareText += ", " + trackTags;
								if (hasTrackDate) {
									Date dateFormatted = DateParser.parse(trackDate);
									if (dateFormatted != null) {
										shareText += ", " + DateUtils.formatDateTime(this, dateFormatted.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasTrackTags) {
								shareText += trackTags;
								if (hasTrackDate) {
									Date dateFormatted = DateParser.parse(trackDate);
									if (dateFormatted != null) {
										shareText += ", " + DateUtils.formatDateTime(this, dateFormatted.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasTrackDate) {
								Date dateFormatted = DateParser.parse(trackDate);
								if (dateFormatted != null) {
									shareText += DateUtils.formatDateTime(this, dateFormatted.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += item.getUri();
					}
				}
				else {
					shareText = listeningTo + " " + activityTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareActionProvider.setIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The theme is applied after the item references are taken.
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (coverImage != null) {
			coverImage.setImageDrawable(null);
			coverImage.setBackgroundDrawable(null);
			coverImage = null;
		}
	}

	/**
	 * The new intent replaces the stored one, so later onStart calls read it. A missing playlist
	 * extra keeps the current playlist, and the track reloads only when an index is given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist value = null;
			value = intent.getParcelableExtra("PLAYLIST");
			if (value != null) {
				playlist = value;
			}
			int trackIndex = -1;
			trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Download here never autoplays; cancel needs the bound cache; goto shows the playlist's
	 * current index or toasts when there is none or no playlist; rewind and delete mirror the
	 * context items 18 and 19.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlayingCurrentTrack()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUrl(), false, false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = -1;
					trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
					else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isPlayingCurrentTrack()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.putInt(currentTrack.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentFileUrl());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
				return true;
			default:
				// Items not handled above are offered to ThemeHelper before the superclass.
				if (ThemeHelper.handleMenuItem(this, item)) {
					return true;
				}
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The tracker session is paused before the per-activity call.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog2) {
		super.onPrepareDialog(id, dialog2);
	}

	/**
	 * Recomputes the visibility of all four items every time the menu is shown. The goto item
	 * needs the service on this playlist and a current index that is neither -1 nor the shown
	 * track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				int playingTrackIndex = playlist.getCurrentIndex();
				boolean isVisible = isPlayingCurrentPlaylist && playingTrackIndex != -1
						&& playingTrackIndex != currentTrack;
				gotoTrackMenuItem.setVisible(isVisible);
			}
			else {
				gotoTrackMenuItem.setVisible(false);
			}
		}
		if (audioCacheService != null && playlist != null) {
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(currentTrack);
			boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isLoaded(currentFileUrl);
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(canDownload && canDownload(currentFileUrl));
			}
			if (cancelDownloadMenuItem != null) {
				// Cancel here shows for queued as well as downloading, a wider rule than
				// updateOptionsMenu's.
				cancelDownloadMenuItem.setVisible(canDownload && isQueued(currentFileUrl));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentFileUrl()));
			}
		}
		else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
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

	/**
	 * The track index goes into the bundle under "Track", the key onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Order matters: the playlist comes from the intent only if none is held, the track is shown,
	 * the play mode is read, both services are bound, receivers are registered and the seek bar
	 * refreshed. Binding completes asynchronously, so after an onStop the loadTrack here runs with
	 * both service references still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		if (playlist == null) {
			playlist = getIntent().getParcelableExtra("PLAYLIST");
		}
		// A kept track index wins over the intent's, so returning to the screen keeps the track
		// that was shown.
		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding uses a START intent with player type 2 and flag 1, BIND_AUTO_CREATE; it doesn't
		// start the service by startService.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, 1);
		}
		if (!cacheConnected && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, 1);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so one registration is held per start.
		if (playerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver(this);
			if (playerReceiver != null) {
				registerReceiver(playerReceiver, filter);
			}
		}
		if (downloaderReceiver == null) {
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
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Takes effect only if the audio service is already bound at this point.
		refreshSeekBar();
	}

	/**
	 * Posted by refreshSeekBar one second ahead whenever the service is playing.
	 */
	Runnable seekUpdater = new EpisodeProgressUpdater7(this);

	/**
	 * The cache is saved under the file name the LOADED broadcast is checked against; with the
	 * cache unbound a SAVE_CACHE intent carries the same name.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast6534_cache.dat");
		}
		else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6534_cache.dat");
			startService(intent);
		}
		// Service references and flags are cleared together so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (playerReceiver != null) {
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
		ActivityTracker.onStop();
	}

	/**
	 * Handles the cache service's broadcasts. LOADED is matched by cache file name; every other
	 * action is ignored unless its URI equals the shown track's.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6534_Episode episode;

		public AudioCacheServiceReceiver(Podcast6534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a load of this screen's own cache file refreshes the menus.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null && filename.equals("Podcast6534_cache.dat")) {
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					// The download bar is hidden both for a finished download and for a URI the
					// cache already held.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateOptionsMenu();
					// The autoplay extra is true for download-and-play requests. It then repeats
					// playWithMode's service setup and sends a play intent without a seek target,
					// recording PLAYING for the URI.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.setStatus(CacheState.PLAYING);
						if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
							// The service's position is kept as the bookmark. -1 stands for an unbound
							// service, or one on another track, in which case only the state is
							// written.
							int bookmarkPos = episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
							if (bookmarkPos != -1) {
								episode.audioCacheService.putItemWithState(fromUri, bookmarkPos, CacheState.PLAYING);
							}
							else {
								episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						episode.startPlayback(playIntent);
					}
					else {
						// Without autoplay the item is marked DOWNLOADED, storing the service
						// position only under the same condition as above.
						episode.setStatus(CacheState.DOWNLOADED);
						if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
							int bookmarkPos = episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
							if (bookmarkPos != -1) {
								episode.audioCacheService.putItemWithState(fromUri, bookmarkPos, CacheState.DOWNLOADED);
							}
							else {
								episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					// Deleted is shown for 4.5 seconds, then the status is worked out again; READY
					// as the default clears the line when the cache no longer knows the URI.
					if (episode.handler != null) {
						episode.handler.postDelayed(new Runnable() {
							public void run() {
								if (episode.getCurrentFileUrl() != null) {
									episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.READY));
								}
								else {
									episode.setStatus(CacheState.NONE);
								}
							}
						}, 4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows CANCELLED and refreshes the menus so download is
				// offered again.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatus(CacheState.CANCELLED);
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message is shown verbatim with an "Error: " prefix; otherwise
				// the ERROR state label is used.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					}
					else {
						episode.setStatus(CacheState.ERROR);
					}
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries its URI in the FILE extra, not FROM_URI.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (statusString != null) {
						// The status extra must be the exact name of a CacheState constant;
						// valueOf throws IllegalArgumentException for any other string.
						CacheState newStatus = CacheState.valueOf(statusString);
						episode.setStatus(newStatus);
						episode.updateOptionsMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles the audio service's broadcasts, mirroring its playback state, position and track on
	 * the screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast6534_Episode episode;

		public AudioServiceReceiver(Podcast6534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Applies a state change only for player type 2, with the playlist's current index
			// equal to the shown track and the reported item the same as the playlist's current
			// item; any other change resets the bar and shows the play button.
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				if (playerType == 2 && episode.playlist != null && item != null && episode.playlist.getCurrentIndex() == episode.currentTrack
						&& item.isSameAs(episode.playlist.getCurrentItem())) {
					// The state extra must name a PlaybackState constant, or valueOf throws.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					episode.setPlayButtonsVisible(playbackState == PlaybackState.Playing);
					if (playbackState == PlaybackState.Playing) {
						episode.refreshSeekBar();
						episode.startLoading();
						episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						episode.stopLoading();
						episode.setStatus(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						episode.resetProgress();
						episode.startLoading();
						episode.setStatus(episode.resolveStatus(episode.getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						episode.startLoading();
						if (episode.playlist != null) {
							AudioItem item2 = episode.playlist.getItem(episode.currentTrack);
							if (item2 != null) {
								if (item2.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(item2.getUri()))) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}
							}
						}
					}
					// Only on Playing does the goto item get re-evaluated.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						episode.updateTrackMenuItems();
					}
				}
				else {
					episode.resetProgress();
					episode.setPlayButtonsVisible(false);
					episode.startLoading();
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in milliseconds, shown on the bar and also stored for the file
				// so it is restored when the track is shown again.
				String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (episode.isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					if (episode.audioCacheService != null) {
						episode.audioCacheService.putInt(file, position);
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored on this screen
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track only while it plays this playlist and the
				// index differs from the shown one.
				int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				if (trackIndex != episode.currentTrack && episode.isPlayingCurrentTrack()) {
					episode.loadTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the service is bound.
				if (episode.audioService != null) {
					episode.setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the file downloader's broadcasts about the shown track's URI: progress, cancel and
	 * error.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final Podcast6534_Episode episode;

		public FileDownloaderReceiver(Podcast6534_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					long seen = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar both track progress: 5,000,000 of
					// 20,000,000 bytes sets max 20,000,000 and progress 5,000,000, and the bar
					// hides once seen reaches total. A total of 0 means the size is unknown, so
					// only the byte count is shown.
					if (total > 0) {
						String progressString = FormatUtils.formatSizeWithTotal(seen, total,
								episode.getString(R.string.progress_size_format_string));
						episode.setStatusText("Downloading " + progressString);
						int seenInt = FormatUtils.toInt(seen);
						int totalInt = FormatUtils.toInt(total);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInt);
							episode.downloadProgress.setProgress(seenInt);
							episode.downloadProgress.setVisibility(seenInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String progressString = FormatUtils.formatSize(seen, "%.1f %s");
						episode.setStatusText("Downloading " + progressString);
					}
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancel hides the download bar and refreshes the menus along with the status.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					episode.setStatus(CacheState.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				// Errors are shown like cache errors, and the download bar is hidden.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					}
					else {
						episode.setStatus(CacheState.ERROR);
					}
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateOptionsMenu();
				}
			}
		}
	}
}
