/*
 * Shows one podcast episode from a playlist and drives its playback and download through two bound
 * services: AudioService receives play, pause, stop and seek requests, and AudioCacheService
 * downloads files and keeps per-URI cache state and saved positions. onStart reads the playlist
 * from the intent, renders the track with showTrack, binds both services and registers three
 * broadcast receivers. onStop saves the cache file, unbinds and unregisters, so every service
 * reference can be null outside that window. Buttons, the context menu and the options menu lead
 * to play, pause or service intents. The services' broadcasts come back through the nested
 * receivers, which update the status text, seek bar, play/pause buttons and menu visibility.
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

public class Podcast6537_Episode extends SherlockActivity {
	/**
	 * Theme index used for the action bar title. It stays -1 until onCreate looks it up through
	 * ThemeHelper, and a negative result falls back to the app name.
	 */
	int titleIndex = -1;
	/**
	 * Position in the playlist of the episode on screen, or -1 when none is shown. It is saved
	 * under "Track" in onSaveInstanceState, read back in onCreate, and picked up by onStart to
	 * redisplay the track.
	 */
	int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building its share intent.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	
	/**
	 * Context menu item ids. onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them, so each value must stay distinct.
	 */
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;
	
	/**
	 * Set from the PLAYLIST parcelable extra in onStart or onNewIntent. While it is null,
	 * showTrack and play do nothing, and the menu updates hide their items.
	 */
	Playlist playlist;	
	TextView timeCurrent;
	SeekBar seekBar;
	/**
	 * Looked up lazily by the receivers. It is shown during a download and hidden on completion,
	 * cancel or error.
	 */
	ProgressBar downloadProgress;	
	private TextView timeTotal;
	private ImageView frostingView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;	
	
	/**
	 * Options menu items captured in onCreateOptionsMenu, so their visibility can be toggled later
	 * without rebuilding the menu. They are null until the menu is created.
	 */
	private MenuItem gotoTrackItem;	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * bindPending keeps onStart and startPlayback from requesting a second bind while one is
	 * outstanding. onStop clears both flags after unbinding, and the cache flags below follow the
	 * same pattern.
	 */
	boolean serviceBound;
	private boolean bindPending;		
	boolean cacheServiceBound;
	private boolean cacheBindPending;
	boolean userSeeking;
	
	/**
	 * Null until the connections deliver the services and again after onStop, so every use is
	 * guarded.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;	
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * This default is replaced in onStart by the user's preference and is used when the Play
	 * context item is chosen.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Runs the delayed status refresh after a cached file is deleted.
	 */
	final Handler handler = new Handler();
	
	private EpisodeActionClickListener4 playClickListener = new EpisodeActionClickListener4(this);
	private EpisodePlayClickListener7 pauseClickListener = new EpisodePlayClickListener7(this);
	private ServiceConnection audioConnection = new EpisodeServiceListener(this);
	private ServiceConnection cacheConnection = new Episode6537CacheConnection(this);
	/**
	 * Time-label blinker driven by stopTicker and startTicker.
	 */
	private ProgressSpinner progressTicker = new ProgressSpinner(new Episode6537BlinkTask(this));			
	/**
	 * Posted on the seek bar one second after updateSeekBar sees the service playing.
	 */
	Runnable progressUpdater = new Episode6537ProgressUpdater(this);		
	
	/**
	 * Looks the seek bar up on first use. onStop sets the field to null, so after a restart the
	 * next call finds it again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Prefers the cache service's state for the URI and falls back to defaultState when the cache
	 * is unbound or reports NONE. For example, if the cache reports DOWNLOADED for a playing file,
	 * the status shows DOWNLOADED rather than the default PLAYING.
	 */
	final CacheState resolveState(String uri, CacheState defaultState) {
		CacheState state = audioCacheService != null ? audioCacheService.getState(uri) : CacheState.NONE;
		
		if (state == CacheState.NONE)
			state = defaultState; 
		
		return state;
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}
	
	/**
	 * Renders the item at index: title, position, relative date and description, then cached state
	 * and saved position, menu visibility and, when the audio service is bound, the controls for
	 * the service's current state. An index with no item leaves everything unchanged, including
	 * trackIndex.
	 */
	void showTrack(int index) {				
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(index);
			if (currentItem != null) {
				this.trackIndex = index;
				String title = currentItem.getTitle();
				String description = currentItem.getDescription();
				String artist = "";
				String date = currentItem.getDate();
								
				// A date that parses becomes a relative span at one-minute resolution, and a date
				// that does not parse is shown raw. A missing or empty date hides the date line.
				if (date != null && date.length() > 0) {
					Date d = DateParser.parse(date);
					Date d2 = new Date();
					if (d != null)
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), d2.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						date = currentItem.getDate();
				} else {
					date = "";
				}
					
				TextView text = (TextView) findViewById(R.id.title_text);
				if (text != null)
					text.setText(title);
				
				text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {					
					// The position is one-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to
					// the format string.
					String message = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (text != null) {
						text.setText(message);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				text = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (text != null) {
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (text != null)
						text.setVisibility(View.GONE);
				}
				
				text = (TextView) findViewById(R.id.description_text);
				if (text != null) {				
					// A null description shows the no_description text, while an empty one is
					// shown as is.
					if (description != null) {
						text.setText(description);				
					} else {
						text.setText(getString(R.string.no_description));
					}
				}
					
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null)					
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)					
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}						
				
				// The status is first set from the cache; the service-state block below may then
				// overwrite it when the audio service is bound.
				refreshState(currentItem.getUri());
				
				// The item's duration is scaled by 1000 so the bar shares the millisecond scale of
				// the positions used elsewhere; for example, 90 gives a max of 90000. With no
				// duration, the old max and total time stay.
				if (currentItem.getDuration() > 0) {
					String duration = FormatUtils.formatDuration(currentItem.getDuration());
					setTotalTime(duration);
										
					if (getSeekBar() != null)
						seekBar.setMax(currentItem.getDuration() * 1000);
				}
				refreshProgress(currentItem.getUri());
				
				updateGotoMenuItem();
				updateMenuItems();
				
				// This follows the handling of STATE_CHANGED in AudioServiceReceiver, but here it
				// runs for whatever state the service reports, without checking that the service
				// is on this track.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						startTicker();
						showPlayerState(resolveState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopTicker();
						showPlayerState(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startTicker();
						showPlayerState(resolveState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						// Buffering is shown only for downloadable items that are not already
						// loaded in the cache, which includes every case where the cache service
						// is unbound.
						startTicker();
						
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isLoaded(item.getUri()))
									setStatus(getString(R.string.buffering));
							}
						}												
					}
				}
								
				String label = "Podcast (" + ThemeHelper.getThemeName(this, this.titleIndex) + ")";
			}
		}
	}
					
	/**
	 * startService comes first, so the service keeps running after the activity unbinds in onStop.
	 * A bind is requested only when none exists; otherwise the seek bar is refreshed from the
	 * bound service right away.
	 */
	void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {					
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}					
	}	
	
	/**
	 * The status view is cached in a field that onStop clears, and a missing view makes this a
	 * no-op.
	 */
	void showPlayerState(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
			// stopped and ready are shown as an empty status
			if (state != CacheState.STOPPED && state != CacheState.READY)
				statusText.setText(state.getLabel(this));
			else
				statusText.setText("");
		}
	}
	
	/**
	 * Local files and assets play directly. Downloadable remote items that are not live streams
	 * play from the cache when loaded, stream when mode is STREAM, and otherwise start a download
	 * if canDownload allows it. Each playback path stores the seek bar position in the cache under
	 * the item's URI and passes it as SEEK_TO.
	 */
	void play(PlayMode mode) {
		// If trackIndex is not in the playlist, nothing is sent to the service.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Hands the bound service this playlist and turns on autoplay before any intent or
			// download is issued. With the service unbound, this step is skipped.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
						if (audioCacheService != null) {
							if (audioCacheService.isLoaded(item.getUri())) {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
								// Player type 2 is the value AudioServiceReceiver requires on
								// STATE_CHANGED before it updates the controls.
								intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
								audioCacheService.putInt(item.getUri(), position);
								
								// If the service is already streaming this very item, the label
								// stays STREAMING even though a cached copy exists.
								if (audioService != null && isCurrent(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									showPlayerState(CacheState.STREAMING);
								else
									showPlayerState(CacheState.PLAYING);
								
								startPlayback(intent);
							} else if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
								audioCacheService.putInt(item.getUri(), position);
								
								// Conversely, if the service is playing this item from the cache,
								// the label says PLAYING.
								if (audioService != null && isCurrent(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache())
									showPlayerState(CacheState.PLAYING);
								else
									showPlayerState(CacheState.STREAMING);
								
								startPlayback(intent);
							} else if (canDownload(item.getUri())) {
								String uri = item.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.putInt(item.getUri(), getSeekPosition());
										if (!audioCacheService.download(uri, false, true))
											Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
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
					// Local files and assets skip the cache checks, but a bound cache service
					// still records the position.
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", position);
					if (audioCacheService != null)
						audioCacheService.putInt(item.getUri(), position);
					showPlayerState(CacheState.PLAYING);
					startPlayback(intent);
				}
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Tapping the surrounding buttons view runs the
	 * listener for the opposite action: pause while playing, play otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * A download is allowed only when the cache service is bound and the URI is not queued,
	 * downloading, downloaded or playing. States such as NONE, PAUSED or ERROR allow it.
	 */
	private boolean canDownload(String uri) {
		boolean result = false;
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getState(uri);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING)
				result = true;
		}
		return result;
	}
	
	/**
	 * True when the service's current URL belongs to this playlist, at any index.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.indexOfUri(audioService.getCurrentUrl()) != -1;
	}
	
	/**
	 * A queued URI counts as downloading, so the Cancel context entry is offered before the
	 * transfer starts.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getState(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
				result = true;
		}
		return result;
	}
	
	/**
	 * Stricter than isPlaylistPlaying: the service's track index must also equal the track shown
	 * here.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.indexOfUri(audioService.getCurrentUrl()) != -1 && audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null or empty URIs never match, so an empty getCurrentUri result is never taken for the
	 * current track.
	 */
	final boolean isCurrent(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * Does nothing unless the displayed track is the one playing. It marks the track PAUSED in the
	 * cache before asking the service to pause.
	 */
	final void pause() {
		if (isCurrentTrackActive()) {
			if (audioCacheService != null)
				audioCacheService.putState(getCurrentUri(), CacheState.PAUSED);
			
			startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
		}
	}
	
	final void setStatus(String status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(status);
	}
	
	/**
	 * The bar's progress is in milliseconds; the result is 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Without a bound cache service, the status text is left as it was.
	 */
	final void refreshState(String uri) {
		if (audioCacheService != null)
			showPlayerState(audioCacheService.getState(uri));
	}
	
	/**
	 * Returns an empty string rather than null when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * Restores the position saved in the cache. A value of zero or below resets the seek bar to
	 * the start.
	 */
	final void refreshProgress(String uri) {
		// With the cache unbound nothing changes, not even a reset.
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatDurationMillis(position));
			} else {
				resetProgress();
			}
		}
	}
	
	/**
	 * The Go to current track item is visible only when the service is bound, a track is
	 * displayed, the service plays from this playlist and the playlist's current index differs
	 * from the one shown. The menu is invalidated only when visibility actually flips.
	 */
	final void updateGotoMenuItem() {
		boolean visible = true;
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			if (audioService == null || trackIndex == -1 || !isPlaylistPlaying() || (playlist != null && playlist.getCurrentIndex() == trackIndex))
				visible = false;
			
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotal == null)
			timeTotal = (TextView) findViewById(R.id.time_total);
		
		if (timeTotal != null)
			timeTotal.setText(time);
	}
	
	/**
	 * Download shows when the item is downloadable, not loaded and canDownload agrees. Cancel
	 * shows only in the DOWNLOADING state, and delete shows when the file is loaded. Without a
	 * cache service or playlist all three are hidden, and invalidateOptionsMenu is called once,
	 * only if something changed.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		
		if (this.audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			boolean canDownloadFile = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isLoaded(uri);
			
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = canDownloadFile && canDownload(uri);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = canDownloadFile && this.audioCacheService != null && this.audioCacheService.getState(uri) == CacheState.DOWNLOADING;
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = currentItem != null && currentItem.isDownloadable() && this.audioCacheService.isLoaded(getCurrentUri());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		if (changed)
			invalidateOptionsMenu();
	}
	
	final void setCurrentTime(String time) {
		if (timeCurrent == null)
			timeCurrent = (TextView) findViewById(R.id.time_current);
		
		if (timeCurrent != null)
			timeCurrent.setText(time);
	}
	
	/**
	 * Looks up the seek bar itself because onStop clears the field.
	 */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	/**
	 * When the service is prepared on this track, duration and position come from the service, and
	 * the updater is posted for one second later if playback is running. Otherwise the bar shows
	 * the position saved in the cache for the displayed item. The change listener is reattached on
	 * each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = playlist != null && playlist.indexOfUri(audioService.getCurrentUrl()) != -1 && audioService.getTrackIndex() == trackIndex;
			
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				else
					setTotalTime("0:00");
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				
				if (this.audioCacheService != null && item != null) {
					// restore the last saved position of this item
					int position = this.audioCacheService.getInt(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or item, only the bar is zeroed and the time label
					// keeps its text.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener5(this));
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	/**
	 * Stops the ticking time: while paused, the time label blinks.
	 */
	final void stopTicker() {
		if (progressTicker != null)
			progressTicker.start();
	}
	
	/**
	 * Ends the blinking and shows the time label again. Does nothing until timeCurrent has been
	 * found, and that field is only set by setCurrentTime.
	 */
	final void startTicker() {
		if (progressTicker != null && timeCurrent != null) {
			progressTicker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Download entries go straight to the bound cache service, or else start it with a DOWNLOAD
	 * intent; the third download argument matches the AUTOPLAY extra. Cancel needs the bound
	 * service and does nothing otherwise.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		Intent intent;
		
		switch (item.getItemId()) {
			case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(getCurrentUri(), false, true);
				} else {
					intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			case CONTEXT_MENU_ID_DOWNLOAD:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(getCurrentUri(), false, false);
				} else {
					intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
				if (this.audioCacheService != null)
					this.audioCacheService.cancelDownload(getCurrentUri());
				break;
			case CONTEXT_MENU_ID_STREAM:
				play(PlayMode.STREAM);
				break;
			case CONTEXT_MENU_ID_PLAY:
				// Play uses the preferred mode read in onStart, while Stream forces streaming.
				play(playMode);
				break;
			case CONTEXT_MENU_ID_PAUSE:
				if (isCurrentTrackActive())
					pause();
				break;
			case CONTEXT_MENU_ID_STOP:
				// Stop is sent whenever the service plays from this playlist, even if it is on
				// another track of it.
				if (isPlaylistPlaying())
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				break;
			// Rewind stores position 0 for the playlist's current item, which can differ from the
			// one shown. It zeroes the bar only when the shown track is the active one.
			case CONTEXT_MENU_ID_REWIND:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					
					if (this.audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							this.audioCacheService.putInt(currentItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CONTEXT_MENU_ID_DELETE:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteItem(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast6537);
				
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener); 
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);	
		}
				
		if (this.titleIndex == -1)
			this.titleIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6537");
		
		ActionBar bar = getSupportActionBar(); 
		if (bar != null) {
			ThemeHelper.setHomeEnabled(bar, true);
			if (this.titleIndex >= 0)
				ThemeHelper.setTitle(bar, ThemeHelper.getThemeName(this, this.titleIndex));
			else
				ThemeHelper.setTitle(bar, getString(R.string.app_name));										
		}
		
		View frosting = findViewById(R.id.background_frosting);
		// Alpha 0x7F out of 0xFF gives a roughly half-transparent dark gray over the background.
		if (frosting != null)
			frosting.setBackgroundColor(0x7F333333); 
		
		// Restores the track index saved by onSaveInstanceState, which onStart then redisplays
		// once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");			
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				showTrack(index);
			}
		}
				
		ActivityTracker.onCreate(this);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Adds the item only if its id is not already in the menu, so repeated calls with one id leave
	 * a single entry.
	 */
	private static void addMenuItem(android.view.ContextMenu menu, int id, int labelResource) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, labelResource);
	}	
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);		
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCacheService != null && playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				
				if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isLoaded(getCurrentUri())) {					
					if (canDownload(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);	
						addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.podcast_context_menu_download);						
					}
					
					if (isDownloading(getCurrentUri())) {
						addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.podcast_context_menu_cancel_download);										
					}					
					
					CacheState state = audioCacheService != null ? audioCacheService.getState(getCurrentUri()) : null;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded, playing or paused; NONE, QUEUED and other states allow it.
					boolean canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING 
							&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING
							&& state != CacheState.PAUSED;
					if (canStream)
						addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.podcast_context_menu_stream);										

					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.podcast_context_menu_pause);					
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.podcast_context_menu_stop);					
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.podcast_context_menu_play);						
						if (isCurrentTrackActive() && audioService.isPlaying())
							addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.podcast_context_menu_pause);					
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.podcast_context_menu_stop);
					} else {
						// isCurrentTrackActive is false when the service is unbound, so the Play
						// entry is added and isPlaying is not evaluated.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
							addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.podcast_context_menu_play);
					}
				}					

				// Reads the field directly: after onStop cleared it and before any lookup, no
				// Rewind entry appears.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.podcast_context_menu_rewind);	
								
				if (audioCacheService.isLoaded(getCurrentUri()))
					addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.podcast_context_menu_delete);					
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case DIALOG_ABOUT:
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
		MenuInflater inflater = getSupportMenuInflater(); 
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);		
									
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);					
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();					
				shareProvider.setHistoryFileName("share_history.xml");
					
				String text = "";
				String listeningToText = getString(R.string.listening_to);
				String title = getTitle().toString();					
									
				if (playlist != null) {					
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						text = listeningToText + " " + currentItem.getTitle();
											
						String artist = currentItem.getArtist(); 
						String author = currentItem.getAlbum();
						String date = currentItem.getDate();
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
							
						// Builds a parenthesized suffix from artist, album and date. With artist
						// A, album B and a parsed date D the text reads: listening_to Title (A, B,
						// D) uri; with only a date it reads: listening_to Title (D) uri. Dates
						// that fail to parse are left out.
						if (hasArtist || hasAuthor || hasDate) {  								
							text += " (";
							if (hasArtist) {
								text += artist;
								if (hasAuthor)
									text += ", " + author;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null)
										text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else {
								if (hasAuthor) {
									text += author;
									if (hasDate) {
										Date d = DateParser.parse(date);
										if (d != null)
											text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}										
								}
							}	
								
							if (hasDate && !hasArtist && !hasAuthor) {
								Date d = DateParser.parse(date);
								if (d != null)
									text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);										
							}
														
							text += ")";  								
						}
					
						text += " ";
						text += currentItem.getUri();
					}					
				} else {
					// Without a playlist, the activity title is shared and no URI is appended.
					text = listeningToText + " " + title;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);				
				
				shareProvider.setIntent(intent);				
			}
		} else {
			menu.removeItem(R.id.share);	
		}	
		
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// Releases the frosting view's drawables and drops the reference when the activity is
		// destroyed.
		if (this.frostingView != null) {
			this.frostingView.setImageDrawable(null);
			this.frostingView.setBackgroundDrawable(null);
			this.frostingView = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// replace the playlist if the intent carries one
			Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
			if (newPlaylist != null)
				this.playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {			
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);					
												
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							audioCacheService.putInt(item2.getUri(), 0);
					}
					
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");				
						}
					}
				}
				break;				
			case R.id.stop:
				if (isPlaylistPlaying())
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				break;				
			// Jumps to the playlist's current index, with a toast when there is no current index
			// or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.download:
				if (this.audioCacheService != null)					
					this.audioCacheService.download(getCurrentUri(), false, false);
				else {						
					intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					startService(intent);
				}					
				break;
			case R.id.delete:
				if (this.audioCacheService != null) {						
					this.audioCacheService.deleteItem(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}					
				break;
			case R.id.cancel_download:
				if (this.audioCacheService != null)					
					this.audioCacheService.cancelDownload(getCurrentUri());
				break;
			default:
				handled = ThemeHelper.handleMenuItem(this, item);
				if (!handled)
					handled = super.onOptionsItemSelected(item);  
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
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.indexOfUri(audioService.getCurrentUrl()) != -1;							
				int currentIndex = playlist.getCurrentIndex();								
												
				gotoTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (this.audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			
			AudioItem currentItem = playlist.getItem(trackIndex);
					
			boolean canDownloadFile = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isLoaded(uri);
						
			if (downloadItem != null) 										
				downloadItem.setVisible(canDownloadFile && canDownload(uri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownloadFile && isDownloading(uri));			
			
			if (deleteItem != null)
				deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isLoaded(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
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
		
		outState.putInt("Track", trackIndex);		
	}	

	@Override
	protected void onStart() {		
		super.onStart();
		
		ActivityTracker.onStart();
			
		if (playlist == null) {
			Intent intent = getIntent();
			playlist = intent.getParcelableExtra("PLAYLIST");
		}
		
		if (this.playlist != null) {
			// A trackIndex restored from saved state takes precedence over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {		
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					} 
				}
			}	    							    	
		}		
			
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			
			// The bind intent carries the START action and player type 2; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// AUDIO CACHE SERVICE
		if (!this.cacheServiceBound && !this.cacheBindPending) {
			cacheBindPending = true;
			
			bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The null checks keep a receiver from being registered twice. onStop unregisters and
		// nulls each one, so the next onStart registers it afresh.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");			
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");	
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				this.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");			
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				this.registerReceiver(fileDownloaderReceiver, filter);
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
			if (audioCacheReceiver != null)
				this.registerReceiver(audioCacheReceiver, filter);
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast6537_cache.dat");
		} else {
			Intent startCacheService = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			startCacheService.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6537_cache.dat"); 
			startService(startCacheService);
		}
			
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
			
			audioService = null;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);									
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			this.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		statusText = null;
		seekBar = null;		
		
		ActivityTracker.onStop();
	}	

	/**
	 * Every per-URI action is ignored unless its URI equals the displayed track's URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast6537_Episode activity;
	
		public AudioCacheServiceReceiver(Podcast6537_Episode activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			// LOADED is matched by its FILENAME extra against the file this activity saves in
			// onStop, not by URI.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (filename != null && filename.equals("Podcast6537_cache.dat"))
					activity.updateMenuItems();
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// DOWNLOADING only refreshes the menus, so the cancel item can appear.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {									
					if (fromUri.equals(activity.getCurrentUri()))					
						activity.updateMenuItems();
				}			
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished or already cached download of the shown track hides the progress bar
				// and refreshes the menus, then either starts playback or marks the file
				// DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {									
					if (fromUri.equals(activity.getCurrentUri())) {							
						if (activity.downloadProgress == null)
							activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

						if (activity.downloadProgress != null)
							activity.downloadProgress.setVisibility(View.GONE);															

						activity.updateMenuItems();
					
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					
						// With autoplay, playback starts at once with no SEEK_TO extra. First the
						// PLAYING state is stored, with the service's position if it is on this file.
						if (autoplay) {
							// Hands the playlist to the service and enables autoplay before the
							// PLAY intent below, the same preparation play does.
							if (activity.audioService != null && activity.playlist != null) {
								activity.audioService.setPlaylist(activity.playlist);
								activity.audioService.prepare();
								activity.audioService.setAutoPlay(true);
							}
							Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						
							activity.showPlayerState(CacheState.PLAYING);
						
							if (fromUri != null && activity.audioCacheService != null && activity.playlist != null) {												
								// -1 marks an unbound audio service, or one on another track, in which
								// case the state is stored without a position.
								int state = (activity.audioService != null && activity.audioService.isPrepared() && fromUri.equals(activity.audioService.getCurrentUrl()) ? activity.audioService.getPosition() : -1);
								if (state != -1)
									activity.audioCacheService.putItemWithState(fromUri, (int)state, CacheState.PLAYING);
								else
									activity.audioCacheService.putState(fromUri, CacheState.PLAYING);							
							}
						
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", activity.trackIndex);
							playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						
							activity.startPlayback(playIntent);
						} else {
							// Without autoplay the state is stored as DOWNLOADED, again with the
							// service's position when the service is prepared on this URI.
							activity.showPlayerState(CacheState.DOWNLOADED);
						
							if (fromUri != null && activity.audioCacheService != null && activity.playlist != null) {												
								int state = (activity.audioService != null && activity.audioService.isPrepared() && fromUri.equals(activity.audioService.getCurrentUrl()) ? activity.audioService.getPosition() : -1);
								if (state != -1) {
									activity.audioCacheService.putItemWithState(fromUri, (int)state, CacheState.DOWNLOADED);
								} else {
									activity.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);							
								}							
							}
						}// Autoplay
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {						
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {																	
					if (fromUri.equals(activity.getCurrentUri())) {
						activity.setStatus(context.getString(R.string.status_deleted));
					
						if (activity.handler != null) { 
							// After 4.5 seconds, ReceiverStateUpdater runs with this receiver,
							// following the deleted status set above.
							activity.handler.postDelayed(new ReceiverStateUpdater(this), 4500);
						}
					
						Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();					
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {						
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {																	
					if (fromUri.equals(activity.getCurrentUri())) {
						activity.showPlayerState(CacheState.CANCELLED);										
						activity.updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {						
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {																	
					if (fromUri.equals(activity.getCurrentUri())) {
						// A nonempty ERROR_MESSAGE is shown after "Error: "; otherwise the ERROR
						// state label is shown.
						String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
							activity.setStatus("Error: " + msg);
						else
							activity.showPlayerState(CacheState.ERROR);											
						activity.updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {						
				// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI. The STATUS
				// extra must name a CacheState constant, because valueOf throws
				// IllegalArgumentException for any other name.
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {																	
					if (fromUri.equals(activity.getCurrentUri())) {
						String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
						if (status != null) {
							CacheState state = CacheState.valueOf(status);
							activity.showPlayerState(state);
							activity.updateMenuItems();
						}
					}
				}
			}			
		}
	}

	/**
	 * Routes audio service broadcasts: playback state goes to the buttons, ticker and status;
	 * positions go to the seek bar and cache; track changes go to the displayed track; errors go
	 * to the status.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast6537_Episode activity;
	
		public AudioServiceReceiver(Podcast6537_Episode activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
		
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);								
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
			
				// Only player type 2 broadcasts about the displayed track are applied: the
				// playlist's current index must equal trackIndex, and the broadcast item must
				// match the playlist's current item. Any other broadcast resets the bar and shows
				// the play button.
				if (playerType == 2 
						&& activity.playlist != null && currentItem != null 
						&& activity.playlist.getCurrentIndex() == activity.trackIndex && 
						currentItem.isSameAs(activity.playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// otherwise.
					activity.updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
				
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						activity.updateSeekBar();						
						activity.startTicker();						
						activity.showPlayerState(activity.resolveState(activity.getCurrentUri(), CacheState.PLAYING));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						activity.stopTicker();					
						activity.showPlayerState(CacheState.PAUSED);					
					} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						activity.resetProgress();						
						activity.startTicker();
					
						activity.showPlayerState(activity.resolveState(activity.getCurrentUri(), CacheState.STOPPED));						
					} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {	
						activity.startTicker();
					
						if (activity.playlist != null) {
							AudioItem item = activity.playlist.getItem(activity.trackIndex);

							if (item != null && item.isDownloadable()) {
								// if there is no audio cache service, assume no download
								if (activity.audioCacheService == null || !activity.audioCacheService.isLoaded(item.getUri()))
									activity.setStatus(activity.getString(R.string.buffering));
							}								
						}												
					} 
				
					// The goto item is rechecked only on Playing.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
						activity.updateGotoMenuItem();	
				
				} else {
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.startTicker();						
				}																																				
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {	
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			
				// Positions are applied only for the shown track's URI. They are also stored in
				// the cache, where refreshProgress and updateSeekBar read them back.
				if (activity.isCurrent(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
				
					if (activity.getSeekBar() != null) {
						activity.seekBar.setProgress(position);									
						activity.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
				
					if (activity.audioCacheService != null)
						activity.audioCacheService.putInt(filename, position);
				}			
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no op
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
			
				// Moves the screen to the service's new track in this playlist. A missing extra
				// arrives as -1.
				if (track != activity.trackIndex && activity.isPlaylistPlaying()) {
					activity.showTrack(track);
				}										
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (activity.audioService != null) {
					activity.showPlayerState(CacheState.ERROR);										
				}			
			}			
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the shown track's URI.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6537_Episode activity;
	
		public FileDownloaderReceiver(Podcast6537_Episode activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {										
					if (fromUri.equals(activity.getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);						
					
						// With a known total, the text shows progress against the total, and the
						// bar stays visible until progress reaches the total: 500 of 1000 shows it
						// half full, while 1000 of 1000 hides it. With an unknown total, only the
						// byte count is shown.
						if (total > 0) {
							activity.setStatus("Downloading " + FormatUtils.formatSizeWithTotal(progress, total, activity.getString(R.string.progress_size_format_string)));
							int pval = FormatUtils.toInt(progress);
							int tval = FormatUtils.toInt(total);												
						
							if (activity.downloadProgress == null)
								activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
						
							if (activity.downloadProgress != null) {
								activity.downloadProgress.setMax(tval);
								activity.downloadProgress.setProgress(pval);
								activity.downloadProgress.setVisibility(pval < tval ? View.VISIBLE : View.GONE);
							}
						} else {
							activity.setStatus("Downloading " + FormatUtils.formatSize(progress, "%.1f %s"));
						}
					
						activity.updateMenuItems();
					}
				}			
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {														
					if (fromUri.equals(activity.getCurrentUri())) {
						activity.showPlayerState(CacheState.CANCELLED);
						
						if (activity.downloadProgress == null)
							activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

						if (activity.downloadProgress != null)															
							activity.downloadProgress.setVisibility(View.GONE);															

						activity.updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {														
					if (fromUri.equals(activity.getCurrentUri())) {
						String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0)
							activity.setStatus("Error: " + msg);
						else 
							activity.showPlayerState(CacheState.ERROR);						
						
						if (activity.downloadProgress == null)
							activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

						if (activity.downloadProgress != null)															
							activity.downloadProgress.setVisibility(View.GONE);															

						activity.updateMenuItems();
					}
				}
			}			
		}
	}
}
