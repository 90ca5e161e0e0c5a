/*
 * Shows one playlist episode and drives its playback and download through two bound services: an
 * audio service and a cache service. playTrack fills the text views, seek bar and status for the
 * chosen index, then refreshes the menus and buttons from the cache state and the audio service's
 * playback state. onStart binds both services and registers three broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters. The service fields are therefore checked for null
 * throughout. Requests go to a bound service directly or, when it is unbound, as intents through
 * startService. The nested receivers apply service broadcasts only when they concern the track on
 * screen.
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

public class Podcast6524_Episode extends SherlockActivity {
	boolean playerBound;
	Playlist playlist;
	
	/**
	 * Theme index used for the action bar title. -1 means it has not been looked up yet, so
	 * onCreate looks it up only once; any negative result after lookup falls back to the app name.
	 */
	int titleIndex = -1;
	/**
	 * Index into playlist of the track on screen, or -1 for none. playTrack sets it only when the
	 * playlist returns an item for the index. It is saved under "Track" in instance state.
	 */
	int currentTrack = -1;

	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, so the update methods skip them until then.
	 */
	private MenuItem gotoTrackItem;
	/**
	 * Nothing shown sets this, so onCreateOptionsMenu takes its else branch and removes the share
	 * item.
	 */
	private boolean shareEnabled = false;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily by the broadcast receivers the first time a download event for the current
	 * track arrives.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * Cleared together with audioBound in onStop, so every use checks it for null first.
	 */
	AudioService audioService;
	boolean audioBound;
	/**
	 * Set before bindService so that onStart and startAndBind do not issue a second bind while one
	 * is outstanding. onStop resets it only when the bind had completed.
	 */
	private boolean audioBindPending;

	AudioCacheService cacheService;
	boolean cacheBound;
	private boolean cacheBindPending;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Representation of how the item will be played.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Used by the cache receiver to post a delayed task after a delete.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The click listeners and connections are created once per activity and reused. updateButtons
	 * swaps which listener the buttons container gets.
	 */
	private PlayClickListener2 playClickListener = new PlayClickListener2(this);
	private Episode6524PauseClickListener pauseClickListener = new Episode6524PauseClickListener(this);
	private ServiceConnection audioConnection = new AudioServiceConnection3(this);
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection3(this);

	private ImageView frostingImage;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	/**
	 * Started while playback is paused and stopped for the other states, both from playTrack and
	 * from the audio receiver.
	 */
	private ProgressSpinner spinner = new ProgressSpinner(new EpisodeBlinkRunnable2(this));
	
	/**
	 * updateSeekBar posts this on the seek bar with a 1000 ms delay while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater2(this);
	
	/**
	 * Gets a reference to the seek bar.
	 */
	final SeekBar getSeekBar() {
		// The view is looked up lazily and cached. onStop nulls seekBar, so the next call finds
		// the view again.
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Gets current cache state or indicate default cache state if not cached.
	 * @param uri The media ID (usually its URL) to get.
	 * @param defaultIfNotCached The cache state to use if the media item is not found in the cache.
	 * @return Either the cache value or the specified default value.
	 */
	final CacheState statusOrDefault(String uri, CacheState defaultIfNotCached) {
		// Without a bound cache service the state counts as NONE, which yields the default. For
		// example, a NONE entry with default PLAYING returns PLAYING, while a DOWNLOADED entry
		// returns DOWNLOADED unchanged.
		CacheState state = cacheService != null ? cacheService.getState(uri) : CacheState.NONE;
		return state == CacheState.NONE ? defaultIfNotCached : state;
	}

	/**
	 * Shows the playlist item at trackIndex, then mirrors the audio service state. It returns
	 * without changes when the playlist is null or getItem returns null, so currentTrack only ever
	 * holds an index that produced an item.
	 */
	void playTrack(int trackIndex) {
		if(playlist == null) return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item != null) {
			currentTrack = trackIndex;
			
			String title = item.getTitle();
			String description = item.getDescription();
			String date = "";
			// A parsable date is shown as an abbreviated span relative to now at minute
			// resolution. An unparsable one is shown as its raw string, and an empty one hides the
			// date view.
			if(item.getDate() != null && item.getDate().length() > 0) {
				Date parsedDate = DateParser.parse(item.getDate());
				Date now = new Date();
				if(parsedDate != null) {
					date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
				} else {
					date = item.getDate();
				}
			}
			
			TextView text = (TextView) findViewById(R.id.title_text);
			if(text != null) {
				text.setText(title);
			}
			
			text = (TextView) findViewById(R.id.track_text);
			if(currentTrack != -1 && playlist != null) {
				// The track label is 1-based. For example, index 2 in a playlist of 5 gives the
				// format arguments 3 and 5.
				String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
				if(text != null) {
					text.setText(trackString);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}

			text = (TextView) findViewById(R.id.date_text);
			if(date != null && date.length() > 0) {
				if(text != null) {
					text.setText(date);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if(text != null) {
					text.setVisibility(View.GONE);
				}
			}
			
			text = (TextView) findViewById(R.id.description_text);
			if(text != null) {
				// A null description shows the no_description string rather than leaving the
				// previous track's text.
				if(description != null) {
					text.setText(description);
				} else {
					text.setText(getString(R.string.no_description));
				}
			}

			TextView artistLabelText = (TextView) findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			String artist = "";
			if(artist.length() > 0) {
				if(artistLabelText != null) artistLabelText.setVisibility(View.VISIBLE);
				if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if(artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if(artistLabelText != null) artistLabelText.setVisibility(View.GONE);
				if(artistLine != null) artistLine.setVisibility(View.GONE);
				if(artistText != null) artistText.setVisibility(View.GONE);
			}
			
			// Shows the cache state for the item; this does nothing while the cache service is
			// unbound.
			refreshStatus(item.getUri());
			
			// The item duration is in seconds, but the seek bar works in milliseconds, as the
			// service positions formatted by formatDurationMillis show. For example, 90 s gives a
			// max of 90000. A zero or negative duration leaves the previous max and total time in
			// place.
			if(item.getDuration() > 0) {
				setTotalTime(FormatUtils.formatDuration(item.getDuration()));
				if(getSeekBar() != null) {
					seekBar.setMax(item.getDuration() * 1000);
				}
			}
			// Runs after the max is set because SeekBar clamps progress to its max, so a stored
			// position beyond the old max would otherwise be cut short.
			updateCachedProgress(item.getUri());
			
			updateGotoItem();
			
			updateMenuItems();
			
			// The buttons follow isPlaying whatever track the service holds. The state branches
			// match the STATE_CHANGED handling in AudioServiceReceiver. Paused starts the spinner.
			// Preparing shows "buffering" only for a downloadable item that is not yet in the
			// cache.
			if(audioService != null) {
				updateButtons(audioService.isPlaying());
				PlaybackState state = audioService.getState();
				if(state == PlaybackState.Playing) {
					updateSeekBar();
					stopSpinner();
					showStatus(statusOrDefault(getCurrentUri(), CacheState.PLAYING));
				} else if(state == PlaybackState.Paused) {
					startSpinner();
					showStatus(CacheState.PAUSED);
				} else if(state == PlaybackState.Stopped) {
					resetSeekBar();
					stopSpinner();
					showStatus(statusOrDefault(getCurrentUri(), CacheState.STOPPED));
				} else if(state == PlaybackState.Preparing) {
					stopSpinner();
					boolean downloadable = false;
					if(playlist != null) {
						AudioItem playItem = playlist.getItem(currentTrack);
						if(playItem != null && playItem.isDownloadable()) {
							downloadable = true;
						}
					}
					if(downloadable && (cacheService == null || !cacheService.isLoaded(item.getUri()))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}

			String viewTitle = "Podcast (" + ThemeHelper.getThemeName(this, titleIndex) + ")";
		}
	}
	
	/**
	 * startService comes first so the service stays started after this activity unbinds. It binds
	 * only when not already bound; when bound, it just refreshes the seek bar from the service.
	 */
	void startAndBind(final Intent intent) {
		startService(intent);
		
		if(!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry in group 0 at order 0 only if no item with that id exists yet, so repeated
	 * calls for one id leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResource);
		}
	}
	
	/**
	 * The text view is looked up lazily. STOPPED and READY blank the status, and every other state
	 * shows its label.
	 */
	void showStatus(CacheState state) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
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
	 * Does nothing unless currentTrack is a valid playlist index. A bound service first gets the
	 * playlist, is prepared and set to auto-play. Local files and assets play at once. A
	 * downloadable item that is not a live stream either plays from the cache, streams in STREAM
	 * mode, or starts a download when canDownload allows it.
	 */
	void startPlayback(PlayMode mode) {
		boolean validIndex = playlist != null && playlist.isValidIndex(currentTrack);
		if(!validIndex) return;

		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(currentTrack);
		if(item != null) {
			if(item.isLocalFile() || item.isAsset()) {
				// Each play intent carries the track index, player type 2 and the seek bar
				// position in milliseconds. The same position is stored in the cache so it can be
				// restored later.
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
				final int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
				if(cacheService != null) {
					cacheService.putInt(item.getUri(), seekTo);
				}
				showStatus(CacheState.PLAYING);
				startAndBind(intent);
			} else if(!item.getTrackType().isLiveStream() && item.isDownloadable()) {
				if(cacheService != null) {
					if(cacheService.isLoaded(item.getUri())) {
						final Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
						cacheService.putInt(item.getUri(), seekTo);
						// Shows STREAMING when the service is already streaming this file, and
						// PLAYING otherwise.
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
							showStatus(CacheState.STREAMING);
						} else {
							showStatus(CacheState.PLAYING);
						}
						startAndBind(intent);
					} else if(mode == PlayMode.STREAM) {
						final Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
						cacheService.putInt(item.getUri(), seekTo);
						if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
							showStatus(CacheState.PLAYING);
						} else {
							showStatus(CacheState.STREAMING);
						}
						startAndBind(intent);
					} else if(canDownload(item.getUri())) {
						final String uri = item.getUri();
						if(uri != null && uri.length() > 0) {
							if(StorageUtils.isExternalStorageAvailable()) {
								// The current seek position is stored before the download starts,
								// so playback after the download can resume from it.
								cacheService.putInt(item.getUri(), getSeekPosition());
								boolean downloadResult = cacheService.download(uri, false, true);
								// A false result from download is reported only as a toast; the
								// status text is not changed.
								if(!downloadResult) {
									Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// A downloadable remote item needs the bound cache service, so without it only
					// an error toast is shown.
					Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. The buttons container's click listener
	 * also switches so a tap on it pauses while playing and plays otherwise. The views are looked
	 * up lazily.
	 */
	void updateButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False while the cache service is unbound. Otherwise true for every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING; NONE, CANCELLED and ERROR, for example, allow a
	 * download.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if(cacheService != null) {
			CacheState state = cacheService.getState(uri);
			result = state != CacheState.QUEUED && 
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING;
		}
		return result;
	}

	/**
	 * True when the service holds a playlist matching this one, whichever track it is on.
	 */
	private boolean isServiceItemInPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * False while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if(cacheService != null) {
			CacheState state = cacheService.getState(uri);
			result = state == CacheState.QUEUED || 
					state == CacheState.DOWNLOADING;
		}
		return result;
	}
	
	/**
	 * Like isServiceItemInPlaylist, but the service's track index must also equal currentTrack.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Empty strings never match, which matters because getCurrentUri returns "" when there is no
	 * current item.
	 */
	final boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}
	
	/**
	 * The second condition includes the first, so this pauses exactly when isCurrentTrackActive
	 * holds. PAUSED is written to the cache before the pause intent is sent, so cache-state reads
	 * show PAUSED.
	 */
	final void pausePlayback() {
		boolean serviceOwns = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		boolean isPlaying = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		boolean pause = false;
		if(serviceOwns && isPlaying) {
			pause = true;
		}
		if(pause) {
			if(cacheService != null) {
				cacheService.putState(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Shows a raw string, unlike showStatus which maps a cache state to its label.
	 */
	final void setStatusText(String statusString) {
		if(statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(statusString);
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the view is missing.
	 */
	private int getSeekPosition() {
		int result = 0;
		if(getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	final void refreshStatus(String fileName) {
		if(cacheService != null) {
			CacheState state = cacheService.getState(fileName);
			showStatus(state);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrack. Callers compare broadcast
	 * URIs against this value.
	 */
	final String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null 
			? item.getUri()
			: "";
	}

	/**
	 * Restores the seek position saved in the cache for a file.
	 * @param fileName The file to check for progress.
	 */
	final void updateCachedProgress(String fileName) {
		// A stored position of 0 or less is not applied; the seek bar is reset to the start
		// instead.
		if(cacheService == null) return;
		
		// For example, a stored 65000 sets the bar to 65000 and shows that position formatted from
		// milliseconds.
		final int seekPosition = cacheService.getInt(fileName);
		if(seekPosition > 0 && getSeekBar() != null) {
			seekBar.setProgress(seekPosition);
			setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
		} else {
			resetSeekBar();
		}
	}
	
	/**
	 * The goto item is shown when the service is bound, a track is shown, the service plays this
	 * playlist, and the playlist's current index differs from the shown track. The menu is
	 * invalidated only when visibility actually changes.
	 */
	final void updateGotoItem() {
		if(gotoTrackItem == null) return;

		boolean before = gotoTrackItem.isVisible();
		boolean after = audioService != null
				&& currentTrack != -1
				&& isServiceItemInPlaylist()
				&& !(playlist != null && playlist.getCurrentIndex() == currentTrack);
		if(before != after) {
			gotoTrackItem.setVisible(after);
			invalidateOptionsMenu();
		}
	}
	
	private void setTotalTime(String timeString) {
		if(totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * Download is shown for a downloadable, uncached item that canDownload allows. Cancel is shown
	 * only while its state is DOWNLOADING, and delete once the item is cached. Without the cache
	 * service or a playlist all three are hidden. The menu is invalidated at most once, and only
	 * when something changed.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if(cacheService != null && playlist != null) {
			final String fileName = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean downloadable = item != null && item.isDownloadable() && !cacheService.isLoaded(fileName);

			if(downloadItem != null) {
				boolean before = downloadItem.isVisible();
				boolean after = downloadable 
						&& canDownload(fileName);
				if(before != after) {
					downloadItem.setVisible(after);
					invalidate = true;
				}
			}
			
			if(cancelDownloadItem != null) {
				boolean before = cancelDownloadItem.isVisible();
				boolean after = downloadable 
						&& cacheService != null 
						&& cacheService.getState(fileName) == CacheState.DOWNLOADING;
				if(before != after) {
					cancelDownloadItem.setVisible(after);
					invalidate = true;
				}
			}
			
			if(deleteItem != null) {
				boolean before = deleteItem.isVisible();
				boolean after = item != null && item.isDownloadable() 
						&& cacheService.isLoaded(getCurrentUri());
				if(before != after) {
					deleteItem.setVisible(after);
					invalidate = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if(invalidate) {
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(String timeString) {
		if(currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}
	
	/**
	 * Unlike updateSeekBar, this needs neither service and always resets the time text.
	 */
	final void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always finds the view again and acts only while the audio service is bound. When the service
	 * is prepared on this playlist and track, its duration and position drive the bar. Otherwise
	 * the position stored in the cache is shown. A new seek listener is attached on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean isThisItemOrEmpty = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
			if(audioService != null && audioService.isPrepared() && isThisItemOrEmpty) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if(duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				
				// Reposts the updater 1 s later only while playing, so paused or stopped playback
				// schedules no further updates.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Falls back to the stored position when the service is on another track or not
				// prepared; 0 or less resets to the start.
				AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
				if(cacheService != null && item != null) {
					int start = cacheService.getInt(item.getUri());
					if(start > 0) {
						seekBar.setProgress(start);
						setCurrentTime(FormatUtils.formatDurationMillis(start));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener3(this));
			// The buttons show the playing state only when the service is playing this very track.
			updateButtons(audioService != null && audioService.isPlaying() && isThisItemOrEmpty);
		}
	}
	
	final void startSpinner() {
		if(spinner != null) {
			spinner.start();
		}
	}
	
	final void stopSpinner() {
		// Acts only once the current time view has been looked up, and makes that view visible
		// again on stopping.
		if(spinner != null && currentTimeText != null) {
			spinner.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Notifies the tracker before finishing the activity.
		ActivityTracker.onBackPressed(this);
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem origItem) {
		boolean result = true;
		
		switch(origItem.getItemId()) {
			case 15:
				startPlayback(playMode);
				break;
			case 14: 
				startPlayback(PlayMode.STREAM);
				break;
			case 11: 
				// Download, then play
				if(cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			case 12: 
				if(cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13: 
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case 19: 
				if(cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case 16:
				if(isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case 17:
				if(isServiceItemInPlaylist()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
			// Seeks the service to 0 and clears the position stored for playlist.getCurrentItem().
			// The bar is reset only when this screen shows the active track.
			case 18:
				if(isServiceItemInPlaylist()) {
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						final AudioItem lastItem = playlist.getCurrentItem();
						if(lastItem != null) {
							cacheService.putInt(lastItem.getUri(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			default: 
				result = super.onContextItemSelected(origItem);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast6524);
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if(titleIndex == -1) {
			titleIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6524");
		}
			
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if(titleIndex >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, titleIndex));
			} else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		View backgroundFrosting = (View)findViewById(R.id.background_frosting);
		if(backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		if(savedInstanceState != null) {
			// A restored index is shown only when a playlist is already present.
			currentTrack = savedInstanceState.getInt("Track");
			if(playlist != null && currentTrack != -1) {
				playTrack(currentTrack);
			}
		}
		
		// Only try to set the track title from the intent if the saved instance
		// state didn't set it.
		if(playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				// The playlist is replaced from the intent before its track index is shown.
				int item = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				playTrack(item);
			}
		}
		ActivityTracker.onCreate(this);
		
		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if(cacheService != null && playlist != null) {
				boolean downloadable = false;
				AudioItem item = playlist.getItem(currentTrack);
				if(item != null && item.isDownloadable() && !cacheService.isLoaded(getCurrentUri())) {
					downloadable = true;
				}
				
				if(downloadable) {
					if(canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}
					
					if(isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}
					
					String fileName = getCurrentUri();
					boolean streamable = false;
					if(cacheService != null) {
						CacheState state = cacheService.getState(fileName);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						streamable = state != CacheState.STREAMING &&
								state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED &&
								state != CacheState.PLAYING && 
								state != CacheState.PAUSED;
					}
					if(streamable) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					
					if(isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				} else {
					if(audioService != null) {
						if(!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
						if(isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}
						if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
						}
					} else {
						if(!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
				}
				
				// Rewind needs a position past 0, and delete needs the file in the cache.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				if(cacheService.isLoaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id) {
			case 0:
				result = DialogFactory.create(this); 
				break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
				actionProvider.setHistoryFileName("share_history.xml");
				String shareText = "";
				String prefix = getString(R.string.listening_to);
				String defaultText = prefix + " " + getTitle().toString();
				if(playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if(item != null) {
						String itemTitle = item.getTitle();
						shareText = prefix + " " + itemTitle;
						
						boolean hasArtist = false;
						String artistName = item.getArtist();
						if(artistName != null && artistName.length() > 0) hasArtist = true;
						
						boolean hasAlbum = false;
						String albumName = item.getAlbum();
						if(albumName != null && albumName.length() > 0) hasAlbum = true;
						
						boolean hasDate = false;
						String date = item.getDate();
						if(date != null && date.length() > 0) hasDate = true;
						
						if(hasArtist || hasAlbum || hasDate) {
							shareText += " (";
							if(hasArtist) {
								shareText += artistName;
								if(hasAlbum) {
									shareText += ", " + albumName;
								}
								if(hasDate) {
									Date itemDate = DateParser.parse(date);
									if(itemDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasAlbum) {
								shareText += albumName;
								if(hasDate) {
									Date itemDate = DateParser.parse(date);
									if(itemDate != null) {
										shareText += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							if(hasDate) {
								Date itemDate = DateParser.parse(date);
								if(itemDate != null) {
									shareText += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += item.getUri();
					}
				} else {
					shareText = defaultText;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				actionProvider.setIntent(shareIntent);
				
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Theming is applied after all item changes, just before the superclass call.
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		if(frostingImage != null) {
			frostingImage.setImageDrawable(null);
			frostingImage.setBackgroundDrawable(null);
			frostingImage = null;
		}
	}


	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			int item = intent.getIntExtra("TRACK_INDEX", -1);
			if(item != -1) {
				playTrack(item);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.stop:
				if(isServiceItemInPlaylist()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
			case R.id.download: 
				if(cacheService != null) {
					String fileName = getCurrentUri();
					cacheService.download(fileName, false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case R.id.cancel_download: 
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete: 
				if(cacheService != null) {
					cacheService.deleteItem(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;
			case R.id.rewind:
				// Seeks the service to 0 and clears the position stored for
				// playlist.getCurrentItem(). The bar is reset only when this screen shows the
				// active track.
				if(isServiceItemInPlaylist()) {
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						final AudioItem lastItem = playlist.getCurrentItem();
						if(lastItem != null) {
							cacheService.putInt(lastItem.getUri(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.goto_current_track:
				if(playlist != null) {
					int track = playlist.getCurrentIndex();
					if(track != -1) {
						playTrack(track);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			default: 
				if(!ThemeHelper.handleMenuItem(this, item)) {
					result = super.onOptionsItemSelected(item);
				}
		}
		return result;
	}

	@Override
	protected void onPause() {
		// The tracker session is paused before the activity pause is reported.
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
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				final boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				final int playlistIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isThisPlaylist && playlistIndex != -1 && playlistIndex != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if(cacheService != null && playlist != null) {
			boolean downloadable = false;
			final String fileName = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			if(item != null && item.isDownloadable() && !cacheService.isLoaded(fileName)) {
				downloadable = true;
			}
			
			if(downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileName));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isLoaded(getCurrentUri()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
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
		// Read back in onCreate to restore the shown track.
		outState.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart();
		
		if(playlist == null) {
			playlist = getIntent().getParcelableExtra("PLAYLIST");
		}
		
		if(playlist != null) {
			if(currentTrack != -1) {
				playTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					int item = intent.getIntExtra("TRACK_INDEX", -1);
					if(item != -1) {
						playTrack(item);
					} 
				}
			}
		}
		// Read on every start so a preference change takes effect when the screen returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if(!audioBound && !audioBindPending) {
			audioBindPending = true;
			// The bind intent uses the START action with player type 2, the same type the play
			// intents carry.
			final Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(audioReceiver == null) {
			// Create and register the intent receiver for the audio service
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		
		if(downloadReceiver == null) {
			// Create and register the intent receiver for the downloader service
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver(this);
			if(downloadReceiver != null) {
				registerReceiver(downloadReceiver, downloadFilter);
			}
		}
		
		if(cacheReceiver == null) {
			// Create and register the intent receiver for the cache service
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if(cacheService != null) {
			cacheService.saveCache("Podcast6524_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6524_cache.dat");
			startService(intent);
		}
		
		if(audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Turns cache-service broadcasts into updates of the episode screen. Every action except
	 * LOADED is applied only when its URI equals the current track's.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6524_Episode episode;
	
		public AudioCacheServiceReceiver(Podcast6524_Episode episode) {
			this.episode = episode;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only a load of this screen's cache file refreshes the menus.
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if(fileName != null && fileName.equals("Podcast6524_cache.dat")) {
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download, or an item already cached, hides the progress bar and
				// refreshes the menus. With AUTOPLAY it plays as startPlayback does and records
				// PLAYING; otherwise it records DOWNLOADED. When the service is prepared on this
				// track its position is stored with the state; otherwise playPosition stays -1 and
				// only the state is stored.
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(ProgressBar.GONE);
					}
					episode.updateMenuItems();

					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if(autoplay) {
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.showStatus(CacheState.PLAYING);
						if(fromUri != null && episode.cacheService != null && episode.playlist != null) {
							int playPosition = -1;
							if(episode.isCurrentTrackActive() && episode.audioService.isPrepared()) {
								playPosition = episode.audioService.getPosition();
							}
							if(playPosition != -1) {
								episode.cacheService.putItemWithState(fromUri, playPosition, CacheState.PLAYING);
							} else {
								episode.cacheService.putState(fromUri, CacheState.PLAYING);
							}
						}
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						if(episode.audioService != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						episode.startAndBind(playIntent);
					} else {
						episode.showStatus(CacheState.DOWNLOADED);
						if(fromUri != null && episode.cacheService != null && episode.playlist != null) {
							int playPosition = -1;
							if(episode.isCurrentTrackActive() && episode.audioService.isPrepared()) {
								playPosition = episode.audioService.getPosition();
							}
							if(playPosition != -1) {
								episode.cacheService.putItemWithState(fromUri, playPosition, CacheState.DOWNLOADED);
							} else {
								episode.cacheService.putState(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					episode.setStatusText(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// Shows the deleted status and posts StatusClearer, given this receiver,
						// to the handler to run 4500 ms later.
						episode.handler.postDelayed(new StatusClearer(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					episode.showStatus(CacheState.CANCELLED);
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				// A non-empty error message is shown verbatim; otherwise the generic ERROR label
				// is shown.
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other actions, this matches the FILE extra, and the status extra is
				// parsed by CacheState constant name.
				final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if(file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
					final String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if(statusString != null) {
						CacheState status = Enum.valueOf(CacheState.class, statusString);
						episode.showStatus(status);
						episode.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns audio-service broadcasts into seek bar, button, status and track updates on the
	 * episode screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6524_Episode episode;
	
		public AudioServiceReceiver(Podcast6524_Episode episode) {
			this.episode = episode;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// Applied only for player type 2, when the playlist's current index is the shown track
				// and the broadcast item matches the playlist's current item. Any other state broadcast
				// resets the bar and shows the play button.
				if(playerType == 2
						&& episode.playlist != null
						&& currentItem != null
						&& episode.playlist.getCurrentIndex() == episode.currentTrack
						&& currentItem.isSameAs(episode.playlist.getCurrentItem())) {
					// The state extra is parsed by PlaybackState constant name, and only Playing
					// shows the pause button.
					episode.updateButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
						episode.updateSeekBar();
						episode.stopSpinner();
						episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheState.PLAYING));
					} else if(PlaybackState.valueOf(state) == PlaybackState.Paused) {
						episode.startSpinner();
						episode.showStatus(CacheState.PAUSED);
					} else if(PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						episode.resetSeekBar();
						episode.stopSpinner();
						episode.showStatus(episode.statusOrDefault(episode.getCurrentUri(), CacheState.STOPPED));
					} else if(PlaybackState.valueOf(state) == PlaybackState.Preparing) {
						episode.stopSpinner();
						boolean downloadable = false;
						if(episode.playlist != null) {
							AudioItem playItem = episode.playlist.getItem(episode.currentTrack);
							if(playItem != null && playItem.isDownloadable()) {
								downloadable = true;
							}
							if(downloadable && (episode.cacheService == null || !episode.cacheService.isLoaded(playItem.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				
					// A Playing state also refreshes the goto item, since the service's track may
					// now differ from the shown one.
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
						episode.updateGotoItem();
					}
				} else {
					episode.resetSeekBar();
					episode.updateButtons(false);
					episode.stopSpinner();
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the current file move the bar and are stored in the cache,
				// where updateCachedProgress and updateSeekBar later read them back.
				String currentFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if(episode.isCurrentFile(currentFile)) {
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if(episode.getSeekBar() != null) {
						episode.seekBar.setProgress(position);
						episode.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					if(episode.cacheService != null) {
						episode.cacheService.putInt(currentFile, position);
					}
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update on this screen.
			} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track only while it plays this playlist and the
				// index differs from the shown one.
				int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				if(track != episode.currentTrack && episode.isServiceItemInPlaylist()) {
					episode.playTrack(track);
				}
			} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Service errors are shown only while the audio service is bound.
				if(episode.audioService != null) {
					episode.showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns file-downloader broadcasts for the current track into status text, progress bar and
	 * menu updates.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6524_Episode episode;
	
		public FileDownloaderReceiver(Podcast6524_Episode episode) {
			this.episode = episode;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// With a known total, the bar uses byte counts as max and progress and hides
					// once progress reaches the total. For example, 500 of 1000 bytes leaves it
					// visible at half. With a total of 0 only the downloaded size is shown.
					if(totalBytes > 0) {
						String progressPercent = FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string));
						episode.setStatusText("Downloading " + progressPercent);
					
						int progressInt = FormatUtils.toInt(progressBytes);
						int totalInt = FormatUtils.toInt(totalBytes);
						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInt);
							episode.downloadProgress.setProgress(progressInt);
							episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressString = FormatUtils.formatSize(progressBytes, "%.1f %s");
						episode.setStatusText("Downloading " + progressString);
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					// A cancelled download hides the progress bar and refreshes the menus so
					// download can be offered again.
					episode.showStatus(CacheState.CANCELLED);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(ProgressBar.GONE);
					}
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A non-empty message is shown verbatim; otherwise the ERROR label is shown.
					// The progress bar is hidden in both cases.
					if(errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(ProgressBar.GONE);
					}
					episode.updateMenuItems();
				}
			}
		}
	}
}
