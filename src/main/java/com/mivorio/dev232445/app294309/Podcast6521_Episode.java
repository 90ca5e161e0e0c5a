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
 * Episode page for one track of a podcast playlist. The audio and cache services are bound and the
 * three receivers registered in onStart, and all of them are released in onStop, so service fields
 * are null whenever the page is stopped.
 */
public class Podcast6521_Episode extends SherlockActivity {
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private MenuItem downloadItem;
	private MenuItem gotoCurrentItem;
	boolean loaded;
	Playlist playlist;
	private MenuItem deleteItem;
	private MenuItem cancelDownloadItem;
	ProgressBar downloadProgress;
	/**
	 * -1 means the page index has not been looked up yet; onCreate resolves it, and a negative
	 * result makes the action bar fall back to the app name.
	 */
	int podcastId = -1;
	private static final int DIALOG_START_PROGRESS_TIMER = 0;
	private boolean showShareMenu = false;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_ID_STREAM = 14;
	private static final int CONTEXT_MENU_ID_FORCE_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;
	/**
	 * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState and read
	 * back in onCreate.
	 */
	int trackIndex = -1;
	/**
	 * audioBinding is set before bindService and cleared in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	boolean audioBound;
	private boolean audioBinding;
	AudioService audioService;
	private TextView timeTotal;
	TextView timeCurrent;
	boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Only a starting value; onStart replaces it with the preference every time the page becomes
	 * visible.
	 */
	PlayMode playMode = PlayMode.STREAM;
	private TextView statusText;
	SeekBar seekBar;
	AudioCacheService cacheService;
	/**
	 * Created during construction, so delayed posts such as the status reset in the cache receiver
	 * run on that same thread.
	 */
	final Handler handler = new Handler();
	private ImageView backgroundFrosting;
	private EpisodeOptionClickListener playListener = new EpisodeOptionClickListener(this, (byte) 0);
	private EpisodePlayClickListener pauseListener = new EpisodePlayClickListener(this, (byte) 0);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private ServiceConnection audioConnection = new EpisodeServiceConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);
	/**
	 * Started when playback pauses and stopped by showBufferingIndicator.
	 */
	private ProgressSpinner progressTimer = new ProgressSpinner(new EpisodeBlinkRunnable(this));
	private AudioServiceReceiver audioReceiver;

	/**
	 * Gets the seek bar control from the page, and keeps it in a member variable.
	 * 
	 * This is a convenience helper method.
	 * 
	 * @return SeekBar
	 */
	final SeekBar getSeekBar() {
		// onStop clears seekBar, so after a restart the view is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A missing cache service is treated like NONE. Both give the caller's default: with NONE and
	 * a default of PLAYING, the result is PLAYING.
	 */
	final CacheState stateOrDefault(String uri, CacheState defaultState) {
		/* Check that we have the cache service. */
		CacheState state;
		if (cacheService != null) {
			state = cacheService.getState(uri);
		} else {
			state = CacheState.NONE;
		}
		/* Return the state, or a default if no state exists. */
		return state == CacheState.NONE ? defaultState : state;
	}

	/**
	 * Skips ids already in the menu, so adding the same id twice leaves a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resourceId);
		}
	}

	final void refreshStatus(String uri) {
		/* Check that we have the cache service. */
		if (cacheService != null) {
			/* Get the state for the URI. */
			final CacheState state = cacheService.getState(uri);
			/* Show the state in the status text. */
			showStatus(state);
		}
	}

	/**
	 * Sets the time displayed as the total time for the episode.
	 * 
	 * @param time The text version of the time, including "minutes:seconds".
	 */
	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * False without a cache service. Otherwise false while the file is queued, downloading,
	 * downloaded or playing.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (cacheService != null) {
			final CacheState state = cacheService.getState(uri);
			downloadable = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
		}
		return downloadable;
	}

	/**
	 * Check if the service is currently playing the playlist that this episode is part of.
	 * 
	 * @return true if the service is playing and it is the same playlist.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * STOPPED and READY clear the text instead of showing their labels; every other state shows
	 * its label.
	 */
	final void showStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * True only while the cache service reports the file as queued or downloading. False without a
	 * cache service.
	 */
	private boolean isDownloadPending(String uri) {
		boolean downloadable = false;
		if (cacheService != null) {
			final CacheState state = cacheService.getState(uri);
			downloadable = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		return downloadable;
	}

	/**
	 * Check if the current track in the playlist is the track that the audio service is
	 * working on.
	 * 
	 * @return true if the current track is active.
	 */
	private boolean isCurrentTrackActive() {
		boolean active = false;
		/* Check if the playlist is playing. */
		if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
			/* Check if the current track is the active track. */
			active = audioService.getTrackIndex() == trackIndex;
		}
		return active;
	}

	/**
	 * Null and empty never match, so with no playlist (current URL "") nothing counts as the
	 * current file.
	 */
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}

	/**
	 * Acts only when the audio service is on this playlist and on the shown track. The cache state
	 * is set to PAUSED before the pause intent goes out.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			/* Check if this is the active track. */
			if (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
				/* Check that we have the cache service, if we do then update the state. */
				if (cacheService != null) {
					cacheService.putState(getCurrentUrl(), CacheState.PAUSED);
				}
				/* Send the pause action to the audio service. */
				startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
			}
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Positions are in milliseconds. A position of 0 or less resets the seek bar and time text.
	 */
	final void updateCachedPosition(String uri) {
		/* Check if we have a cache service. */
		if (cacheService != null) {
			final int position = cacheService.getInt(uri);
			/* If we have a position then set the progress. */
			if (position > 0 && getSeekBar() != null) {
				/* Set the progress and update the time text view. */
				seekBar.setProgress(position);
				setCurrentTime(FormatUtils.formatDurationMillis(position));
			} else {
				resetProgress();
			}
		}
	}

	/**
	 * The menu is invalidated only when visibility actually changes, which avoids a rebuild on
	 * every call.
	 */
	final void updateGotoMenu() {
		if (gotoCurrentItem != null) {
			/* Get the current enabled state. */
			final boolean old = gotoCurrentItem.isVisible();
			/* Enable the menu action if the service is playing and the track is not the current. */
			final boolean enabled = audioService != null && trackIndex != -1 && isPlaylistPlaying()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			/* If the state has changed then update the visibility and invalidate the menu. */
			if (old != enabled) {
				gotoCurrentItem.setVisible(enabled);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache. The menu is invalidated
	 * only if at least one item changed. All three are hidden while there is no cache service or
	 * no playlist.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable =
					item != null && item.isDownloadable() && !cacheService.isLoaded(uri);
			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean visible = downloadable && isDownloadable(uri);
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				final boolean visible = downloadable && cacheService.getState(uri) == CacheState.DOWNLOADING;
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean visible = item != null && item.isDownloadable() && cacheService.isLoaded(getCurrentUrl());
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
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
	 * Sets the time displayed as the current time for the episode.
	 * 
	 * @param time The text version of the time, including "minutes:seconds".
	 */
	final void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Without a playlist, or when trackIndex names no item, the result is "".
	 */
	final String getCurrentUrl() {
		final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Started before binding so the service keeps running after onStop unbinds. The flag 1 is
	 * Context.BIND_AUTO_CREATE. When already bound, no connection callback will come, so the
	 * display is refreshed here.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, 1);
		} else {
			/* The service is already bound, so refresh the progress and the play / pause
			 * buttons here. */
			updateProgressDisplay();
		}
	}

	/**
	 * Indexes with no item are ignored, and trackIndex changes only when the item exists. A date
	 * that parses is shown relative to now at minute resolution. A date that cannot be parsed is
	 * shown as given, and an empty date hides the date row.
	 */
	void showTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				final String title = item.getTitle();
				final String description = item.getDescription();
				final String publishedDate = item.getDate();
				final String date;
				if (publishedDate != null && publishedDate.length() > 0) {
					final Date publishedDateObject = DateParser.parse(publishedDate);
					final Date currentDate = new Date();
					if (publishedDateObject != null) {
						date = DateUtils.getRelativeTimeSpanString (
								publishedDateObject.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = item.getDate();
					}
				} else {
					date = "";
				}
				
				
				
				
				final TextView titleTextview = (TextView) findViewById(R.id.title_text);
				if (titleTextview != null) {
					titleTextview.setText(title);
				}
				
				
				
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12.
					String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				
				
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				
					if (descriptionTextView != null) {
						if (description != null) {
							descriptionTextView.setText(description);
						} else {
							descriptionTextView.setText(getString(R.string.no_description));
						}
					}
					
					
					
				final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView) findViewById(R.id.artist_text);
				// The artist is always empty here, so the artist heading, line and text always
				// take the GONE branch.
				final String artist = "";
				if (artist != null && artist.length() > 0) {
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
				// Status and cached position are applied here, so a saved position shows even
				// before the service reports anything.
				refreshStatus(item.getUri());
				/* If the item has a length then update the total time and set the seek bar
				 * maximum. */
				if (item.getDuration() > 0) {
					setTotalTime(FormatUtils.formatDuration(item.getDuration()));
					/* Update the maximum for the seek bar. */
					if (getSeekBar() != null) {
						// The item duration is in seconds and the seek bar works in milliseconds:
						// 90 s gives a maximum of 90000.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				updateCachedPosition(item.getUri());
				updateGotoMenu();
				updateMenuItems();
				// Same handling as STATE_CHANGED in the audio service receiver, so a freshly shown
				// track matches the current playback state.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					final PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						updateProgressDisplay();
						showBufferingIndicator();
						showStatus(stateOrDefault(getCurrentUrl(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startProgressTimer();
						showStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						showBufferingIndicator();
						showStatus(stateOrDefault(getCurrentUrl(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						showBufferingIndicator();
						if (playlist != null) {
							final AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isLoaded(currentItem.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				final String description1 = "Podcast ("
						+ ThemeHelper.getThemeName(Podcast6521_Episode.this, podcastId) + ")";
			}
		}
	}

	final void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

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
	 * Does nothing until timeCurrent has been looked up. After that it stops the timer and leaves
	 * the current time visible.
	 */
	final void showBufferingIndicator() {
		/* Check that we have the timer and the time view. */
		if (progressTimer != null) {
			if (timeCurrent != null) {
				progressTimer.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call. Nothing happens until the audio service is
	 * bound.
	 */
	final void updateProgressDisplay() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar !=  null && audioService != null) {
			final boolean active = (playlist != null && playlist.matches(audioService.getPlaylist()) &&
					audioService.getTrackIndex() == trackIndex);
			/* Check if the audio service is active. */
			if (audioService.isPrepared() && active) {
				/* Set the duration and current progress. */
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				/* Update the total time for the seek bar. */
				final int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Re-polls after 1000 ms only while playing, so updates stop on their own when
					// playback stops.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				// Not the active track: show the position saved in the cache instead of the
				// service position.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					final int cachedPosition = cacheService.getInt(item.getUri());
					if (cachedPosition > 0) {
						seekBar.setProgress(cachedPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(cachedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is attached again on every refresh.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));
			updatePlayPauseButtons(audioService.isPlaying() && active);
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click on the button area goes to the listener of
	 * the visible button.
	 */
	void updatePlayPauseButtons(boolean showPauseButton) {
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
			buttonsLayout.setOnClickListener(showPauseButton ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The service gets this playlist and is reset and activated before any PLAY intent, so it does
	 * not keep a previous playlist. Local and embedded items play directly; unsupported items do
	 * nothing. Remote items play from the cache when loaded, stream in STREAM mode, or are
	 * otherwise queued for download if allowed. An invalid trackIndex does nothing.
	 */
	void startPlayback(PlayMode playMode) {		
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				this.audioService.setPlaylist(playlist);
				this.audioService.prepare();
				this.audioService.setAutoPlay(true);
			}
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				
				if( item.isLocalFile() || item.isAsset() ) {
					Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					// The seek bar position (ms) is sent as the start point and also saved to the
					// cache, so the resume point survives if playback fails.
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.putInt(item.getUri(), seekTo);
					}
					showStatus(CacheState.PLAYING);
					startAudioService(intent);
					return;
				}
				
				if( item.getTrackType().isLiveStream() ) {return;}
				
				if( item.isDownloadable() ) {
					if (cacheService != null) {
						if(cacheService.isLoaded(item.getUri())){
							Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							final int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
							cacheService.putInt(item.getUri(), seekTo);
							// If the service is already streaming this same file, the status keeps
							// saying streaming even though a cached copy exists.
							if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
								showStatus(CacheState.STREAMING);
							} else {
								showStatus(CacheState.PLAYING);
							}
							startAudioService(intent);
							
							return;
						} else if (PlayMode.STREAM == playMode) {
							Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							/* Send the current seek location to the audio player. */
							final int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
							cacheService.putInt(item.getUri(), seekTo);
							// Mirror case: if the service is already playing this file from local
							// storage, the status says playing rather than streaming.
							if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingFromCache()) {
								showStatus(CacheState.PLAYING);
							} else {
								showStatus(CacheState.STREAMING);
							}
							startAudioService(intent);
						} else if (isDownloadable(item.getUri())) {
							final String uri = item.getUri();
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									/* Save the current seek position. */
									final int seekTo = getSeekPosition();
									cacheService.putInt(item.getUri(), seekTo);
									// download returns false when it could not start; the user is
									// told through a toast.
									if (!cacheService.download(uri, false, true)) {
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

			}
		}
	}
	
	Runnable seekUpdater = new EpisodeProgressRunnable(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6521);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		if (podcastId == -1) {
			// Only looked up when not yet known, so the id set before onCreate is kept.
			podcastId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6521");
		}
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, true);
			if (podcastId >= 0) {
				ThemeHelper.setTitle(ab, ThemeHelper.getThemeName(this, podcastId));
			} else {
				ThemeHelper.setTitle(ab, getString(R.string.app_name));
			}
		}
		final View frosted = findViewById(R.id.background_frosting);
		if (frosted != null) {
			// ARGB colour: alpha 0x7F gives a half-transparent dark grey.
			frosted.setBackgroundColor(0x7F333333);
		}
		if (savedInstanceState != null) {
			// The restored index is shown by onStart once a playlist is present.
			final int track = savedInstanceState.getInt("Track");
			trackIndex = track;
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = intent.getParcelableExtra("PLAYLIST");
				showTrack(track);
			}
		}
		ActivityTracker.onCreate(this);
		// Volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/** Called when a context menu is created. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Items depend on cache state and playback. Nothing beyond the header is added while the
		// cache service or playlist is missing. addMenuItem prevents duplicate ids.
		super.onCreateContextMenu(menu, v, menuInfo);
		/* Check that we have a context menu, this can be null but should not be. */
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				final boolean downloadable =
						item != null && item.isDownloadable() && !cacheService.isLoaded(getCurrentUrl());
				/* Add the download, cancel and stream menu items. */
				if (downloadable) {
					/* Check if we can download and play the file. */
					if (isDownloadable(getCurrentUrl())) {
						addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_ONLY, R.string.podcast_context_menu_download);
					}
					if (isDownloadPending(getCurrentUrl())) {
						addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD,
								R.string.podcast_context_menu_cancel_download);
					}
					final String uri = getCurrentUrl();
					/* Streaming is offered unless the file is already streaming, downloading,
					 * downloaded, playing or paused. */
					CacheState uriState;
					// The null check repeats the enclosing condition; uriState is assigned inside
					// the expression, so the later comparisons read the same state.
					final boolean canStream = cacheService != null &&
							(uriState = cacheService.getState(uri)) != CacheState.STREAMING &&
							uriState != CacheState.DOWNLOADING &&
							uriState != CacheState.DOWNLOADED &&
							uriState != CacheState.PLAYING &&
							uriState != CacheState.PAUSED;
					if (canStream) {
						addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.podcast_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ID_PAUSE,
								R.string.podcast_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_ID_STOP,
								R.string.podcast_context_menu_stop);
					}
				} else if (audioService != null) {
					/* The file isn't downloadable, so offer to play it unless it is playing. */
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ID_FORCE_PLAY,
								R.string.podcast_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ID_PAUSE,
								R.string.podcast_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addMenuItem(menu, CONTEXT_MENU_ID_STOP,
								R.string.podcast_context_menu_stop);
					}
				} else {
					/* There is no audio service, if the track is not playing then add the item
					 * to play the track. */
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, CONTEXT_MENU_ID_FORCE_PLAY,
								R.string.podcast_context_menu_play);
					}
				}
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, CONTEXT_MENU_ID_REWIND,
							R.string.podcast_context_menu_rewind);
				}
				if (cacheService.isLoaded(getCurrentUrl())) {
					addMenuItem(menu, CONTEXT_MENU_ID_DELETE,
							R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/** Called when an option is selected for the context menu. */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean selected = true;
		/* Check which item was selected. */
		switch (item.getItemId()) {
		case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
			if (cacheService != null) {
				cacheService.download(getCurrentUrl(), false, true);
			} else {
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case CONTEXT_MENU_ID_DOWNLOAD_ONLY:
			if (cacheService != null) {
				cacheService.download(getCurrentUrl(), false, false);
			} else {
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			break;
		case CONTEXT_MENU_ID_STREAM:
			startPlayback(PlayMode.STREAM);
			break;
		case CONTEXT_MENU_ID_FORCE_PLAY:
			// Uses the preferred play mode, while the stream item always forces STREAM.
			startPlayback(this.playMode);
			break;
		case CONTEXT_MENU_ID_PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case CONTEXT_MENU_ID_STOP:
			if (isPlaylistPlaying()) {
				startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
			}
			break;
		case CONTEXT_MENU_ID_REWIND:
			// The cached position cleared is the playlist's current item, which can differ from
			// the shown track. The seek bar is reset only when the shown track is the active one.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem last = playlist.getCurrentItem();
					if (last != null) {
						cacheService.putInt(last.getUri(), 0);
					}
				}
				/* If this is the current track then update the UI. */
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case CONTEXT_MENU_ID_DELETE:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUrl());
			} else {
				/* The service is not ready, issue a start intent. */
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		default:
			selected = super.onContextItemSelected(item);
		}
		return selected;
	}

	/** Called when a dialog needs to be created. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_START_PROGRESS_TIMER:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/** Called when the options menu is created. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item references are kept so that updateMenuItems and updateGotoMenu can change
		// visibility later. They refer to the menu built here.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		/* Get the menu items that are updated later. */
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				provider.setHistoryFileName("share_history.xml");
				String shareText = "";
				final String title = getString(R.string.listening_to);
				final String defaultText = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String text = title + " " + currentItem.getTitle();
						final String artist = currentItem.getArtist();
						final String site = currentItem.getAlbum();
						final String date = currentItem.getDate();
						final boolean hasArtist = (artist != null && artist.length() > 0);
						final boolean hasSite = (site != null && site.length() > 0);
						final boolean hasDate = (date != null && date.length() > 0);
						/* Add the artist, site and date. */
						if (hasArtist || hasSite || hasDate) {
							text += " (";
							if (hasArtist) {
								text += artist;
								if (hasSite) {
									text += ", " + site;
								}
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										text += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSite) {
								text += site;
								if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										text += ", " + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							if (hasDate) {
								final Date d = DateParser.parse(date);
								if (d != null) {
									text += DateUtils.formatDateTime(this, d.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							text += ")";
						}
						shareText = text + " " + currentItem.getUri();
					}
				} else {
					shareText = title + " " + defaultText;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				provider.setIntent(shareIntent);
			}
		} else {
			// The share item is removed unless showShareMenu is set.
			menu.removeItem(R.id.share);
		}
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when the activity is destroyed. */
	@Override
	protected void onDestroy() {
		// The image is dropped from the frosting view on destroy.
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		if (backgroundFrosting != null) {
			backgroundFrosting.setImageDrawable(null);
			backgroundFrosting.setBackgroundDrawable(null);
			backgroundFrosting = null;
		}
	}

	/** Called when a new intent is sent to the activity. */
	@Override
	protected void onNewIntent(Intent intent) {
		// A new playlist replaces the old one only when the intent carries one. A track of -1
		// leaves the shown track unchanged.
		if (intent != null) {
			setIntent(intent);
			final Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/** Called when an item in the options menu has been selected. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Assume that we successfully handled the click. */
		boolean handledClick = true;
		/* Check which item was selected and handle it. */
		switch (item.getItemId()) {
		case R.id.stop:
			/* Check if the currently playing playlist is this one. */
			if (isPlaylistPlaying()) {
				/* Send the intent to stop the audio service. */
				final Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUrl(), false, false);
			} else {
				/* The service is not ready, issue a start intent. */
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				final int index = playlist.getCurrentIndex();
				/* Show the current track if there is one. */
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				// Same rewind as the context menu: the service seeks to 0 and the playlist's
				// current item has its cached position reset.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem last = playlist.getCurrentItem();
					if (last != null) {
						cacheService.putInt(last.getUri(), 0);
					}
				}
				/* If this is the current track then update the UI. */
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteItem(getCurrentUrl());
			} else {
				/* The service is not ready, issue a start intent. */
				final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		default:
			/* Handle the click with the theme helper or the parent. */
			handledClick = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		return handledClick;
	}

	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
	}

	/** Called when a dialog is prepared to be shown. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/** Called to prepare the options menu as it is shown. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed every time the menu is shown. Unlike updateGotoMenu, this uses the
		// index-based check and never invalidates.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				/* Check if the service is playing this playlist. */
				final boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				/* Enable the menu action if it isn't the current track. */
				gotoCurrentItem.setVisible(currentPlaylist && index != -1 && index != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable =
					item != null && item.isDownloadable() && !cacheService.isLoaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isDownloadPending(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isLoaded(getCurrentUrl()));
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

	/** Called when the activity has been restored. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity resumes. */
	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	/** Called to retain all state. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	/** Called to save the state to the bundle. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity without calling super.
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	protected void onStart() {
		// Order matters: the playlist is taken from the intent before any track is shown, and the
		// track comes from trackIndex first, then from the intent.
		super.onStart();
		ActivityTracker.onStart();
		/* Load the playlist from the intent if there isn't one yet. */
		if (playlist == null) {
			playlist = getIntent().getParcelableExtra("PLAYLIST");
		}
		/* Show the current item. */
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		/* Do not start the service if it is already started or is in the process of starting. */
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			final Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, 1);
		}
		/* Do not start the service if it is already started or is in the process of starting. */
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
		}
		/* Register a receiver for the audio service. */
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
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
		/* Register a receiver for the file downloader. */
		if (downloadReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
		}
		/* Register a receiver for the audio cache service. */
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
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
		/* Update the progress display. */
		updateProgressDisplay();
	}

	@Override
	protected void onStop() {
		// The cache is saved before unbinding, while the service may still be bound. If it is not
		// bound, the save is requested by intent instead.
		super.onStop();
		if (cacheService != null) {
			cacheService.saveCache("Podcast6521_cache.dat");
		} else {
			final Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6521_cache.dat");
			startService(intent);
		}
		/* Unbind from the audio service. */
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		/* Unbind from the cache service. */
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		/* Unregister the audio service listener. */
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		/* Unregister the download service listener. */
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		/* Unregister the cache service listener. */
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// View references are cleared so that they are looked up again after the next start.
		statusText = null;
		seekBar = null;
		ActivityTracker.onStop();
	}

	/**
	 * A broadcast receiver for intents from the audio cache service.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		/** The activity to update. */
		final Podcast6521_Episode activity;

		/**
		 * Create a new instance of the class using the specified activity.
		 * 
		 * @param activity The activity to update.
		 */
		public AudioCacheServiceReceiver(Podcast6521_Episode activity) {
			this.activity = activity;
		}

		/**
		 * Every branch except LOADED ignores broadcasts whose URI is null, empty or not the shown
		 * track's URI. STATUS_CHANGE reads the URI from the FILE extra; the others use FROM_URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				/* Get the name of the loaded cache file. */
				final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				/* If the filename is the activity cache then update the menu items. */
				if (filename != null && filename.equals("Podcast6521_cache.dat")) {
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Hide the download progress. */
					if (activity.downloadProgress == null) {
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
					}
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
					/* Check if we need to play the file. */
					final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					// With autoplay, the state becomes PLAYING and the service's current position (ms)
					// is stored with it. Unless the audio service is on the shown track the position is
					// -1 and only the state is stored.
					if (autoPlay) {
						/* Create the intent to start playing the file. */
						final Intent startIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, activity, AudioService.class);
						/* Set the status to playing. */
						activity.showStatus(CacheState.PLAYING);
						/* We must have the file URI to play. */
						if (uri != null) {
							if (activity.cacheService != null && activity.playlist != null) {
								/* Update cache entry with new status. */
								final int cachedPosition = activity.isCurrentTrackActive() ?
										activity.audioService.getPosition() : -1;
								if (cachedPosition != -1) {
									activity.cacheService.putItemWithState(uri, cachedPosition, CacheState.PLAYING);
								} else {
									activity.cacheService.putState(uri, CacheState.PLAYING);
								}
							}
						}
						// The track sent is the one shown when the broadcast arrives.
						startIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", activity.trackIndex);
						startIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.prepare();
							activity.audioService.setAutoPlay(true);
						}
						activity.startAudioService(startIntent);
					} else {
						/* Show the status as downloaded. */
						activity.showStatus(CacheState.DOWNLOADED);
						// Without autoplay, the same bookkeeping is done with DOWNLOADED as the state.
						if (uri != null) {
							if (activity.cacheService != null && activity.playlist != null) {
								final int cachedPosition = activity.isCurrentTrackActive() ?
										activity.audioService.getPosition() : -1;
								if (cachedPosition != -1) {
									activity.cacheService.putItemWithState(uri, cachedPosition, CacheState.DOWNLOADED);
								} else {
									activity.cacheService.putState(uri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Set the status to "Deleted" rather than the state of the file. */
					activity.setStatusMessage(context.getString(R.string.status_deleted));
					/* Set a timed remove for the message. */
					if (activity.handler != null) {
						// The "Deleted" text stays for 4500 ms (4.5 s) before the runnable runs.
						activity.handler.postDelayed(new ReceiverStateRunnable(this), 4500);
					}
					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					activity.showStatus(CacheState.CANCELLED);
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A non-empty error message from the service takes priority over the generic ERROR
					// label.
					if (errorMessage != null && errorMessage.length() > 0) {
						activity.setStatusMessage("Error: " + errorMessage);
					} else {
						activity.showStatus(CacheState.ERROR);
					}
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				/* Get the URI for the file to update. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				/* Check if the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Get the new state. */
					final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (state != null) {
						// valueOf throws IllegalArgumentException for a name that is not a CacheState
						// constant, so STATUS must carry an exact constant name.
						final CacheState cacheState = CacheState.valueOf(state);
						activity.showStatus(cacheState);
						/* Update the download menu items for the new state. */
						activity.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * A broadcast receiver for intents from the audio service.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		/** The activity to update. */
		final Podcast6521_Episode activity;

		/**
		 * Create a new instance of the class using the specified activity.
		 * 
		 * @param activity The activity to update.
		 */
		public AudioServiceReceiver(Podcast6521_Episode activity) {
			this.activity = activity;
		}

		/**
		 * STATE_CHANGED is applied only for player type 2, the type this page sends. The item must
		 * also be the playlist's current item, and that index must be the shown track. Any other state
		 * change resets the page to a not-playing display.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				final AudioItem current = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				/* Check if state change is for the playlist, for this player type and the current
				 * item. */
				if (playerType == 2 && activity.playlist != null && current != null &&
						activity.playlist.getCurrentIndex() == activity.trackIndex &&
						current.isSameAs(activity.playlist.getCurrentItem())) {
					// valueOf throws for a null or unknown state name, so STATE must be an exact
					// PlaybackState constant name.
					final PlaybackState playbackState = PlaybackState.valueOf(state);
					/* Update the play / pause button. */
					activity.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					/* Update the progress timer. */
					if (playbackState == PlaybackState.Playing) {
						activity.updateProgressDisplay();
						activity.showBufferingIndicator();
						final CacheState currentState =
								activity.stateOrDefault(activity.getCurrentUrl(), CacheState.PLAYING);
						activity.showStatus(currentState);
					} else if (playbackState == PlaybackState.Paused) {
						activity.startProgressTimer();
						activity.showStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						activity.resetProgress();
						activity.showBufferingIndicator();
						final CacheState currentState =
								activity.stateOrDefault(activity.getCurrentUrl(), CacheState.STOPPED);
						activity.showStatus(currentState);
					} else if (playbackState == PlaybackState.Preparing) {
						activity.showBufferingIndicator();
						if (activity.playlist != null) {
							final AudioItem currentItem = activity.playlist.getItem(activity.trackIndex);
							if (currentItem != null && currentItem.isDownloadable() &&
									(activity.cacheService == null ||
									!activity.cacheService.isLoaded(currentItem.getUri()))) {
								activity.setStatusMessage(activity.getString(R.string.buffering));
							}
						}
					}
					/* Update the goto menu action when playback starts. */
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						activity.updateGotoMenu();
					}
				} else {
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.showBufferingIndicator();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				/* Check if the item is a file and the current file. */
				if (activity.isCurrentFile(uri)) {
					/* Get the new position. */
					final int position = intent.getIntExtra(
							"com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					/* Update the UI. */
					if (activity.getSeekBar() != null) {
						// The position is in milliseconds. It is both shown and written to the cache,
						// so it is kept while this page is visible.
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(FormatUtils.formatDurationMillis(position));
					}
					/* Save the new position to the cache. */
					if (activity.cacheService != null) {
						activity.cacheService.putInt(uri, position);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				/* The now playing text is not shown on this page. */
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				/* Show the new track if it differs from the one shown. */
				final int index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// Only a different index redraws the page; the same index is skipped.
				if (index != activity.trackIndex && activity.isPlaylistPlaying()) {
					activity.showTrack(index);
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Reported only while the audio service is bound.
				if (activity.audioService != null) {
					activity.showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * A broadcast receiver for intents from the file downloader service.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		/** The activity to update. */
		final Podcast6521_Episode activity;

		/**
		 * Create a new instance of the class using the specified activity.
		 * 
		 * @param activity The activity to update.
		 */
		public FileDownloaderReceiver(Podcast6521_Episode activity) {
			this.activity = activity;
		}

		/**
		 * Only broadcasts whose FROM_URI equals the shown track's URI are acted on; the rest are
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				/* Get the download URI. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Check that the download is for this activity. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Get the number of bytes downloaded and the total. */
					final long downloadedBytes =
							intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					final long totalBytes =
							intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// A missing TOTAL_BYTES reads as 0 and is treated as an unknown size: only the
					// downloaded amount is shown and the bar is left as it was.
					if (totalBytes > 0) {
						/* Update the status with the download information. */
						activity.setStatusMessage("Downloading " +
								FormatUtils.formatSizeWithTotal(downloadedBytes, totalBytes,
								activity.getString(R.string.progress_size_format_string)));
						/* Convert the values to integers for the progress bar. */
						final int downloaded = FormatUtils.toInt(downloadedBytes);
						final int total = FormatUtils.toInt(totalBytes);
						/* Update the progress bar. */
						if (activity.downloadProgress == null) {
							activity.downloadProgress =
									(ProgressBar) activity.findViewById(R.id.download_progress);
						}
						if (activity.downloadProgress != null) {
							activity.downloadProgress.setMax(total);
							activity.downloadProgress.setProgress(downloaded);
							// The bar hides once downloaded reaches total: 5000000 of 5000000 gives
							// GONE.
							activity.downloadProgress.setVisibility(
									downloaded < total ? View.VISIBLE : View.GONE);
						}
					} else {
						/* The total size is unknown, so only show the downloaded size. */
						activity.setStatusMessage(
								"Downloading " + FormatUtils.formatSize(downloadedBytes, "%.1f %s"));
					}
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					/* Update the UI. */
					activity.showStatus(CacheState.CANCELLED);
					if (activity.downloadProgress == null) {
						activity.downloadProgress =
								(ProgressBar) activity.findViewById(R.id.download_progress);
					}
					// The bar is hidden whether the download was cancelled or failed.
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				/* Get the URI for the download. */
				final String uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				/* Make sure the URI is valid and is for the current track. */
				if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A non-empty error message takes priority over the generic ERROR label, as in the
					// cache receiver.
					if (errorMessage != null && errorMessage.length() > 0) {
						activity.setStatusMessage("Error: " + errorMessage);
					} else {
						activity.showStatus(CacheState.ERROR);
					}
					/* Update the UI. */
					if (activity.downloadProgress == null) {
						activity.downloadProgress =
								(ProgressBar) activity.findViewById(R.id.download_progress);
					}
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					/* Update the download cancel and delete menu items. */
					activity.updateMenuItems();
				}
			}
		}
	}
}
