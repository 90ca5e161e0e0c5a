/*
 * Shows one episode of a Playlist in a SherlockActivity screen and drives its playback and local
 * caching through two bound services, AudioService and AudioCacheService. onStart reads the
 * playlist and track from the launching intent and calls loadTrack, which fills the text views,
 * the seek bar, the status line and the menus. onStart also binds both services and registers
 * three broadcast receivers, and onStop saves the cache, unbinds and unregisters them, so the
 * service fields are null outside that span. The nested receivers react to playback, cache and
 * download broadcasts. They filter each one against getCurrentFile or the current track and update
 * the screen through the static helpers, which reach this activity's private methods.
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

public class Podcast6523_Episode extends SherlockActivity  {
	/**
	 * Name of the cache file that onStop saves, either directly or through a SAVE_CACHE intent.
	 * The cache receiver compares LOADED broadcasts against it and ignores broadcasts for any
	 * other file.
	 */
	static final String CACHE_FILENAME = "Podcast6523_cache.dat";
	/**
	 * Bound playback service. It is null before the connection delivers it and again after onStop,
	 * so the methods here check it before use.
	 */
	AudioService audioService;
	/**
	 * Bound cache service, holding per-file states and saved positions. onStop sets it to null,
	 * and several actions fall back to explicit intents while it is null.
	 */
	AudioCacheService audioCacheService;
	private ImageView backgroundView;
	Playlist playlist;
	/**
	 * Index of this screen in the app configuration, used for the action bar
	 * title. -1 until it has been looked up.
	 */
	int savedIndex = -1;
	/**
	 * Set when bindService has been requested but not yet confirmed. It stops onStart from binding
	 * a second time while a bind is still pending.
	 */
	private boolean serviceBinding;
	/**
	 * Read to decide whether to bind or only refresh the seek bar. onStop clears it together with
	 * serviceBinding after unbinding.
	 */
	boolean serviceBound;
	/**
	 * The same pending-bind guard as serviceBinding, applied to the cache service connection.
	 */
	private boolean cacheBinding;
	boolean cacheBound;
	/**
	 * Index of the shown item in playlist, or -1 when nothing is loaded. loadTrack changes it only
	 * when the playlist returns an item for the index. onSaveInstanceState keeps it under "Track".
	 */
	int currentTrack = -1;
	TextView currentTimeText;
	/**
	 * Blink phase of the time label while paused: EpisodeBlinkTask2 shows the label when true and
	 * hides it when false, then flips it.
	 */
	boolean pendingRestore;
	/**
	 * While false, onCreateOptionsMenu removes the share item and skips building the share text.
	 */
	private boolean shareEnabled = false;
	/**
	 * Mode used by the "play" context item (15). onStart replaces it with the preferred mode each
	 * time the activity becomes visible.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Main-thread handler. The cache receiver uses it to post a delayed status refresh after a
	 * delete.
	 */
	final Handler handler = new Handler();

	private TextView statusText;
	/**
	 * Looked up lazily by updateDownloadProgress and hideDownloadProgress. It is shown only while
	 * a download for the current file reports progress below its total.
	 */
	ProgressBar downloadProgress;

	SeekBar seekBar;
	private TextView totalTimeText;

	private ImageButton playButton;
	private View buttonsView;
	private ImageButton pauseButton;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver playbackReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Attached to the play button in onCreate. updateButtons also attaches it to the buttons
	 * container whenever playback is not active.
	 */
	private StateToggleClickListener playClickListener = new StateToggleClickListener(this, (byte) 0);
	/**
	 * Attached to the pause button in onCreate. updateButtons also attaches it to the buttons
	 * container while playback is active.
	 */
	private PlayClickListener pauseClickListener = new PlayClickListener(this, (byte) 0);
	private ServiceConnection audioConnection = new Episode6523AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection(this);

	/**
	 * Runs EpisodeBlinkTask2, which flashes the current-time label. startTimer runs it in the
	 * Paused state, and the other states stop it.
	 */
	private ProgressSpinner playbackTimer = new ProgressSpinner(new EpisodeBlinkTask2(this));
	/**
	 * Posted on the seek bar 1000 ms after updateSeekBar finds the current track playing.
	 */
	Runnable positionUpdater = new EpisodeProgressUpdater2(this);

	/**
	 * Finds the seek bar lazily. onStop clears the field, so the first call after a restart looks
	 * the view up again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Asks the cache for the file's state and uses alternateValue when the cache is unbound or
	 * reports NONE. For example, with no cache bound, resolveState(file, PLAYING) returns PLAYING,
	 * while a cached DOWNLOADED state wins over the fallback.
	 */
	final CacheState resolveState(String fileName, CacheState alternateValue) {
		CacheState result;

		if (audioCacheService != null) {
			result = audioCacheService.getState(fileName);
		} else {
			result = CacheState.NONE;
		}

		if (result == CacheState.NONE) {
			result = alternateValue;
		}

		return result;
	}

	/**
	 * Makes trackIndex the shown track and refreshes every part of the screen from its AudioItem.
	 * Nothing changes, currentTrack included, when there is no playlist or the index has no item.
	 * The playback part repeats applyPlaybackState, using the bound service's current state
	 * instead of a broadcast one.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				currentTrack = trackIndex;

				String title;
				title = item.getTitle();

				String subTitle = item.getDescription();

				String date;

				// A parsable date becomes a relative span such as "5 min. ago", measured from now
				// at minute resolution. An unparsable date is shown as the raw text, and a missing
				// one hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date pubDate = DateParser.parse(item.getDate());
					Date currentDate = new Date();

					if (pubDate != null) {
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = item.getDate();
					}
				} else {
					date = "";
				}

				// Set the title value
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				// Set the track label
				TextView trackText = (TextView)findViewById(R.id.track_text);
				// The x_of_y format gets a 1-based position. Index 0 in a playlist of 5 passes 1
				// and 5.
				if (currentTrack != -1 && playlist != null) {
					String trackFormat = getString(R.string.x_of_y);
					String trackLabel = String.format(trackFormat, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackLabel);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				// Set the date text
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				// Set the description text
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (subTitle != null) {
						descriptionText.setText(subTitle);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				// Handle artist

				TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				String artist = "";

				if (artist != null && artist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Shows the cached state first. The playback branch further down may overwrite it
				// when the service is bound.
				refreshCacheState(item.getUri());

				// The seek bar runs in milliseconds, which is what formatDurationMillis and the
				// position broadcasts use. A duration of 90 therefore gives a maximum of 90000. A
				// duration of 0 or less leaves both the total label and the maximum unchanged.
				if (item.getDuration() > 0) {
					String durationLabel = FormatUtils.formatDuration(item.getDuration());
					setTotalTime(durationLabel);
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				// Restores the saved position for this file, or resets the bar to 0 when the cache
				// holds none.
				restoreCacheProgress(item.getUri());

				// Both menu refreshes depend on currentTrack, which is why they run only after it
				// has been updated above.
				updateMenuVisibility();
				updateDownloadMenu();

				if (audioService != null) {
					//Update the buttons.
					updateButtons(audioService.isPlaying());

					//Update track state.
					PlaybackState playbackState = audioService.getState();
					if (playbackState == PlaybackState.Playing){
						updateSeekBar();
						stopTimer();
						setStatus(resolveState(getCurrentFile(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						startTimer();
						setStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						//Ensure seekbar is back to start.
						resetSeekBar();
						//Ensure timer is off until we start playing.
						stopTimer();

						//Check cache state
						setStatus(resolveState(getCurrentFile(), CacheState.STOPPED));

					} else if (playbackState == PlaybackState.Preparing) {

						stopTimer();

						//Currently preparing, check current track for buffering.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);

							// Shows "buffering" only for a downloadable item whose file is not yet
							// in the cache. Local files and cached files keep their status text.
							if (currentItem != null && currentItem.isDownloadable()) {	
								if (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri())) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				} 

				String playlistName = ThemeHelper.getThemeName(this, savedIndex);
				String labelText = "Podcast (" + playlistName + ")";
			}
		}
	}

	/**
	 * Always delivers the intent with startService. It binds only when not yet bound, which routes
	 * the service to the audioConnection callback. When already bound, it refreshes the seek bar
	 * straight away.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (serviceBound == false) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			//Service is already bound, ensure seekbar is updated.
			updateSeekBar();
		}
	}

	/**
	 * Adds the item only if its id is not already in the menu, so calling it again for the same id
	 * does not create a duplicate.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, titleId);
		}
	}

	/**
	 * The static helpers from here on let the nested static receivers reach private members of the
	 * given activity. Each one forwards its arguments unchanged.
	 */
	static void showTrack(Podcast6523_Episode episode, int trackIndex) {
		episode.loadTrack(trackIndex);
	}

	/**
	 * Resizes the bar to max and hides it once progress reaches max. For example, 500 of 1000
	 * keeps it visible, while 1000 of 1000 hides it.
	 */
	static void updateDownloadProgress(Podcast6523_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	static void sendToAudioService(Podcast6523_Episode episode, Intent serviceIntent) {
		episode.startAudioService(serviceIntent);
	}

	/**
	 * Maps a playback state from a STATE_CHANGED broadcast onto the screen. Playing refreshes the
	 * seek bar and stops the blink timer. Paused starts the timer. Stopped rewinds the bar.
	 * Preparing may show "buffering". Any other state only updates the buttons.
	 */
	static void applyPlaybackState(Podcast6523_Episode episode, PlaybackState playbackState) {
		episode.updateButtons(playbackState == PlaybackState.Playing);

		if (playbackState == PlaybackState.Playing){
			episode.updateSeekBar();
			episode.stopTimer();
			episode.setStatus(episode.resolveState(episode.getCurrentFile(), CacheState.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			episode.startTimer();
			episode.setStatus(CacheState.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			//Ensure seekbar is back to start.
			episode.resetSeekBar();
			//Ensure timer is off until we start playing.
			episode.stopTimer();

			//Check cache state
			episode.setStatus(episode.resolveState(episode.getCurrentFile(), CacheState.STOPPED));

		} else if (playbackState == PlaybackState.Preparing) {

			episode.stopTimer();

			//Currently preparing, check current track for buffering.
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.currentTrack);

				if (item != null && item.isDownloadable()) {	
					if (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(item.getUri())) {
						episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}

	static void showStatus(Podcast6523_Episode episode, CacheState state) {
		episode.setStatus(state);
	}

	static void startPlayback(Podcast6523_Episode episode, PlayMode mode) {
		episode.playTrack(mode);
	}

	/**
	 * Does nothing without a file name, a bound cache or a playlist. With the audio service bound
	 * and on this file, the current position is stored together with the state. Otherwise, or when
	 * the position is -1, only the state is stored.
	 */
	static void updateCacheState(Podcast6523_Episode episode, String fileName, CacheState state) {
		if (fileName != null && episode.audioCacheService != null && episode.playlist != null) {
			int seekPos;
			// The position is taken only when the service is prepared and playing this very file,
			// so a position from another track is never stored under fileName.
			if (episode.audioService != null && episode.audioService.isPrepared() && fileName.equals(episode.audioService.getCurrentUrl())) {
				seekPos = episode.audioService.getPosition();
			} else {
				seekPos = -1;
			}
			if (seekPos != -1) {
				episode.audioCacheService.putItemWithState(fileName, seekPos, state);
			} else {
				episode.audioCacheService.putState(fileName, state);
			}
		}
	}

	/**
	 * STOPPED and READY clear the status line, and every other state shows its own label.
	 */
	void setStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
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
	 * Plays currentTrack along one of three paths. Local files and assets play directly.
	 * Downloadable remote items that are not live streams play from the cache when loaded,
	 * otherwise they are streamed or downloaded depending on mode. Any other item gets no action.
	 * Every path that plays first saves the seek-bar position as the resume point.
	 */
	private void playTrack(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				//Setup the current playlist
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					//Local file, no need for caching, just play it.
					Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
					serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

					// The PLAY intent resumes from the slider position. This is 0 when there is no
					// seek bar.
					int seekTo = getSeekProgress();

					serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);

					if (audioCacheService != null) {
						audioCacheService.putInt(item.getUri(), seekTo);
					}

					setStatus(CacheState.PLAYING);

					//Start playback
					startAudioService(serviceIntent);
				} else if (!item.getTrackType().isLiveStream() && item.isDownloadable()) {
					//Remote file, check if it is in the local cache
					if (audioCacheService != null) {
						if ((audioCacheService.isLoaded(item.getUri()))) {
							//In local cache, just play it
							Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
							serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekProgress();

							serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);

							//Save current progress to local cache
							audioCacheService.putInt(item.getUri(), seekTo);

							//Determine if the current track is being serviced by the audioservice
							if(!(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())) {
								setStatus(CacheState.PLAYING);
							} else {
								setStatus(CacheState.STREAMING);	
							}

							//Play from local storage
							startAudioService(serviceIntent);
						} else {
							//Not in local cache
							if (mode == PlayMode.STREAM) {
								//Just stream it
								Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
								serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekProgress();

								serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);

								//Save current progress to local cache
								audioCacheService.putInt(item.getUri(), seekTo);

								//Determine if the current track is being serviced by the audioservice
								if(!(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache())) {
									setStatus(CacheState.STREAMING);
								} else {
									//The current track is being processed by the audio service, show playing
									setStatus(CacheState.PLAYING);	
								}

								//Start streaming
								startAudioService(serviceIntent);
							} else {
								//Download the file from remote storage to local storage

								if (isDownloadable(item.getUri())) {
									String fromUri = item.getUri();
									if (fromUri != null && fromUri.length() > 0) {
										if(StorageUtils.isExternalStorageAvailable()) { //External storage is available
											//Save current progress, cache will use offset to
											//determine if resume is needed.
											audioCacheService.putInt(item.getUri(), getSeekProgress());

											//Queue the download and play it when done.
											if(!audioCacheService.download(fromUri, false, true)) {
												Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
										}
									}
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

	/**
	 * Shows exactly one of the play and pause buttons. It also points the buttons container at the
	 * listener that fits the current state.
	 */
	private void updateButtons(boolean audioserviceIsActive) {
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
			//Attach play or pause click listener
			if (audioserviceIsActive) {
				buttonsView.setOnClickListener(pauseClickListener);
			} else {
				buttonsView.setOnClickListener(playClickListener);
			}
		}

		if (playButton != null) {
			//Hide the playbutton if the AudioService is active
			playButton.setVisibility(audioserviceIsActive ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			//Hide the pauseButton if the AudioService is not active
			pauseButton.setVisibility(audioserviceIsActive ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when a cache is bound and the file's state is outside the four busy or finished
	 * states. With no cache bound it returns false, which hides the download options.
	 */
	private boolean isDownloadable(String fromFile) {
		boolean downloadable = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(fromFile);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING
					&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Compares the shown playlist with the one loaded in the service. It is false when either one
	 * is missing.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean servicePlayingPlaylist = false;
		if (audioService != null && playlist != null) {
			servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
		}

		return servicePlayingPlaylist;
	}

	/**
	 * True for QUEUED or DOWNLOADING, the states in which a cancel option is offered.
	 */
	private boolean isQueuedOrDownloading(String fromFile) {
		boolean downloadable = false;

		if (audioCacheService != null) {
			CacheState state = audioCacheService.getState(fromFile);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	static void hideDownloadProgress(Podcast6523_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the service has this playlist and its track index equals currentTrack.
	 */
	private boolean isCurrentTrackActive() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				// This is the same playlist.
				int currentTrackIndex = audioService.getTrackIndex();
				if (currentTrackIndex == currentTrack) {
					//We're playing the current track
					result =  true;
				}
			}
		}
		return result;
	}

	/**
	 * Compares against getCurrentFile. A null or empty name never matches, so broadcasts without a
	 * file never count as the current track.
	 */
	final boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
	}

	/**
	 * Repeats the isCurrentTrackActive test so that a PAUSE is never sent for a track this screen
	 * is not showing. The PAUSED state is stored in the cache before the intent goes out.
	 */
	final void pausePlayback() {
		//Only pause if this is the same playlist and the same track.
		boolean samePlaylistTrack = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				// This is the same playlist.
				int currentTrackIndex = audioService.getTrackIndex();
				if (currentTrackIndex == currentTrack) {
					samePlaylistTrack = true;
				}
			}
		}

		if (samePlaylistTrack) {
			//Update status
			if (audioCacheService != null) {
				audioCacheService.putState(getCurrentFile(), CacheState.PAUSED);
			}

			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			startService(playIntent);
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Returns the slider position in milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		int seekTo = 0;

		//Use the progress from the slider (if it exists).
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}

		return seekTo;
	}

	/**
	 * Does nothing while the cache is unbound, so the status line keeps its previous text.
	 */
	final void refreshCacheState(String fileName) {
		if (audioCacheService != null) {
			setStatus(audioCacheService.getState(fileName));
		}
	}

	/**
	 * URI of the shown item, or an empty string when there is no playlist or no item at
	 * currentTrack.
	 */
	final String getCurrentFile() {
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				result = item.getUri(); 
			}
		}

		return result;
	}

	/**
	 * Only positive saved positions are applied. A saved 0 resets the seek bar to the start.
	 */
	final void restoreCacheProgress(String appFile) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(appFile);
			if (progress > 0 && getSeekBar() != null) {					
				seekBar.setProgress(progress);
				String timeText = FormatUtils.formatDurationMillis(progress);
				setCurrentTime(timeText);
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * Hide/show the "goto current track" menu item based on the current track/service state.
	 */
	final void updateMenuVisibility() {
		boolean gotoVisible = false;
		if (gotoTrackItem != null) {
			boolean currentlyVisible = gotoTrackItem.isVisible(); 
			if (audioService != null && currentTrack != -1) {
				if (isServicePlayingPlaylist()) {
					gotoVisible = true;
				}
				//Only show "goto current track" if it is in a different
				//track than the one being shown.
				if (playlist != null) {
					if (playlist.getCurrentIndex() == currentTrack) {
						//Do not show the goto current track item
						gotoVisible = false;
					}
				}
			}
			// The options menu is invalidated only when the visibility really changes, to avoid
			// rebuilding it on every call.
			if (currentlyVisible != gotoVisible) {
				gotoTrackItem.setVisible(gotoVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Updates the download related options menu items to show the proper option(s)
	 */
	final void updateDownloadMenu() {
		boolean changesMade = false;

		if (audioCacheService != null && playlist != null) {
			String localFile = getCurrentFile();

			boolean remoteFile = false;

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isDownloadable()) {
					// A "remote" file is a downloadable item that is not yet in the cache. Local
					// files and cached copies never offer download or cancel.
					if (!audioCacheService.isLoaded(localFile)) {
						remoteFile = true;
					}
				}
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean visibleOld = visible;

				//Setup visibility based on CacheState
				if (remoteFile && isDownloadable(localFile)) {
					visible = true;
				} else {
					visible = false;
				}

				if (visible != visibleOld) {
					changesMade = true;
					downloadItem.setVisible(visible);
				}
			}

			if (cancelDownloadItem != null) {

				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean cancelDownloadVisibleOld = cancelDownloadVisible;
				//Setup visibility based on CacheState
				if (remoteFile && audioCacheService.getState(localFile) == CacheState.DOWNLOADING) {
					cancelDownloadVisible = true;
				} else {
					cancelDownloadVisible = false;
				}

				if (cancelDownloadVisible != cancelDownloadVisibleOld) {
					changesMade = true;
					cancelDownloadItem.setVisible(cancelDownloadVisible);
				}
			}

			if (deleteItem != null) {
				boolean showDelete = deleteItem.isVisible();
				boolean deleteOld = showDelete;

				if (item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentFile())) {
					showDelete = true;
				} else {
					showDelete = false;
				}
				if (showDelete != deleteOld) {
					changesMade = true;
					deleteItem.setVisible(showDelete);
				}	
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changesMade = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changesMade = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changesMade = true;
				}
			}
		}

		if (changesMade) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String timeSpan) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeSpan);
		}
	}

	/**
	 * Rewinds the bar to 0 and the label to "0:00", looking the bar up first if onStop cleared it.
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
	 * Looks the seek bar up on every call, then fills it from one of two sources. When the service
	 * is prepared on this exact track, the live duration and position are used. Otherwise the
	 * cached position for the item is used. It does nothing until the service is bound, and it
	 * always reattaches the seek listener and updates the buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean currentTrackActive = false;
			//Determine if we're working with the same file that the service is.
			if (playlist != null && playlist.matches(audioService.getPlaylist())) {
				// This is the same playlist.
				int currentTrackIndex = audioService.getTrackIndex();
				if (currentTrackIndex == currentTrack) {
					//We're playing the current track
					currentTrackActive = true;
				}
			}

			if (audioService.isPrepared() && currentTrackActive) {

				seekBar.setMax(audioService.getDuration());

				int seekPosition = audioService.getPosition();
				// A position of 0 or less shows as the start of the bar, so negative values from
				// the service never reach the view.
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					String timeText = FormatUtils.formatDurationMillis(seekPosition);
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					String timeText = FormatUtils.formatDurationMillis(duration);
					setTotalTime(timeText);
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					//Start the periodic update
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}

				if (audioCacheService != null && item != null) {
					//Pull the saved playback position
					int seekPos = audioCacheService.getInt(item.getUri());
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						String timeText = FormatUtils.formatDurationMillis(seekPos);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache or an item only the bar is zeroed, and the time label keeps
					// its old text.
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new Episode6523SeekListener(this));

			//Update the playback state
			updateButtons(audioService.isPlaying() && currentTrackActive);
		}
	}

	/**
	 * Begins blinking the time label, which is used for the Paused state.
	 */
	final void startTimer() {
		if (playbackTimer != null) {
			playbackTimer.start();
		}
	}

	/**
	 * Stopping the timer can leave the label in its hidden blink phase, so it is forced visible
	 * again. Nothing happens while currentTimeText is still unset.
	 */
	final void stopTimer() {
		if (playbackTimer != null && currentTimeText != null) {
			playbackTimer.stop();
			//Make sure that we're always showing the current time.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void resetButtons(Podcast6523_Episode episode) {
		episode.updateButtons(false);
	}

	/**
	 * Notifies ActivityTracker and then ends the activity with finish.
	 */
	@Override
	public void onBackPressed() {

		ActivityTracker.onBackPressed(this);

		finish();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. With no cache bound, download and
	 * delete are sent as intents to AudioCacheService, while cancel does nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
		case 11:
			//Add item to cache and start it downloading, then play it
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, true);
			} else {
				//Ask the cache service to download, then play it.
				Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:
			//Add item to cache and start it downloading
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				//Ask the cache service to download it.
				Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			//Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case 14:
			//Stream
			playTrack(PlayMode.STREAM);
			break;
		case 15:
			//Play using the preferred play mode
			playTrack(playMode);
			break;
		case 16:
			//Pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
			//Stop
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
			}
			break;
		case 18:
			//Restart
			if (isServicePlayingPlaylist()) {
				// Restart seeks the service to 0 and also stores 0 for the playlist's current
				// item, so a later resume starts from the beginning.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(), 0);
					}
				}

				//Reset seekbar if applicable.
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			//Delete the local file.
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		break;
		}

		return result;
	}

	/**
	 * Wires up the buttons and registers them for the context menu. It then sets the action bar
	 * title from the configured screen index, or from the app name when the index is not found.
	 * Finally it restores the track and reads the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6523);

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		} 

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The lookup runs only once per instance, because the field keeps its value after the
		// first call.
		if (savedIndex == -1) {
			savedIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6523");
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, true);

			if (savedIndex >= 0) {
				ThemeHelper.setTitle(ab, ThemeHelper.getThemeName(this, savedIndex));
			} else {
				//Setup a generic label.
				ThemeHelper.setTitle(ab, getString(R.string.app_name));
			}
		}

		View frosty = findViewById(R.id.background_frosting);
		if (frosty != null) {
			frosty.setBackgroundColor(0x7f333333);
		}

		// Restoring from the bundle loads the track only if a playlist is already present.
		// Otherwise the index waits for onStart, which calls loadTrack with currentTrack.
		if (savedInstanceState != null) {
			//Restore the last-known track
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				loadTrack(currentTrack);
			}
		}

		// Reads the playlist and index from the launching intent. loadTrack ignores -1, because -1
		// has no item.
		if (playlist != null && currentTrack == -1) {
			Intent lastIntent = getIntent();
			if (lastIntent != null) {
				int trackIndex = lastIntent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = lastIntent.getParcelableExtra("PLAYLIST");

				loadTrack(trackIndex);
			}
		}

		ActivityTracker.onCreate(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the menu for the play and pause controls from the current cache and service state,
	 * and only while the cache is bound and a playlist exists. Remote files get download, cancel,
	 * stream, pause and stop options. Local or cached files get play, pause and stop options. Both
	 * get rewind when the slider is past 0, and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				boolean isRemote = false;
				AudioItem item = playlist.getItem(currentTrack);
				if (item != null && item.isDownloadable()) {
					if (!audioCacheService.isLoaded(getCurrentFile())) {
						isRemote = true;
					}
				}

				if (isRemote) {
					//Setup visibility based on CacheState
					if (isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}

					// Streaming is offered only while the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean showStream = true;

					String appFile = getCurrentFile();
					if (audioCacheService != null) {
						CacheState state = audioCacheService.getState(appFile);
						if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING
								|| state == CacheState.DOWNLOADED || state == CacheState.PLAYING
								|| state == CacheState.PAUSED) {
							showStream = false;
						}
					}

					if (showStream) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}

					//Setup visibility based on AudioService state
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				} else {
					//We're dealing with a local file/cache					
					//Setup visibility based on AudioService state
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
					} else {
						//Audio service not running 
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
				}

				// Rewind (18) appears only when the slider shows a position past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}

				if (audioCacheService.isLoaded(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is built by DialogFactory, and any other id is passed to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch(id) {
		case 0:
			result = DialogFactory.create(this);
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Inflates the options menu and keeps references to four items so that updateMenuVisibility
	 * and updateDownloadMenu can toggle them later. The share item is either filled with a
	 * plain-text send intent or removed, depending on shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				shareProvider.setHistoryFileName("share_history.xml");

				// Text for the share intent. For example, title "Ep", artist "A", album "B" and no
				// date give the listening_to string, then " Ep (A, B) " followed by the item URI.
				// Without any item the text names the activity title instead.
				String playlistName = getTitle().toString();

				String shareText = "";

				String listeningToString = getString(R.string.listening_to);
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrack);
					if (item != null) {
						shareText = listeningToString + " " + item.getTitle();
						boolean artistExists = false;
						boolean albumExists = false;
						boolean genreExists = false;
						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();
						if (artist != null && artist.length() > 0) {
							artistExists = true;
						}
						if (album != null && album.length() > 0) {
							albumExists = true;
						}
						//Always display the date when there is content.
						if (date != null && date.length() > 0) {
							genreExists = true;
						}
						String formattedTitle = null;
						if (artistExists || albumExists || genreExists) {
							shareText += " (";
							//Add the artist/album if there is data
							if (artistExists) {
								//Add artist	
								shareText += artist;
								if (albumExists) {
									shareText += ", " + album;
								}
								if (genreExists) {
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										formattedTitle = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
										shareText += ", " + formattedTitle;
									}
								}
							} else {
								//Add the album if there is data...
								if (albumExists) {
									//Add album
									shareText += album;
									if (genreExists) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) {
											formattedTitle = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
											shareText += ", " + formattedTitle;
										}
									}
								}
							}
							if (genreExists) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									formattedTitle = DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
									shareText += formattedTitle;
								}
							}
							shareText += ")";
						}
						shareText += " " + item.getUri();
					}
				} else {
					//Setup a generic message including the Title of the current activity
					shareText = listeningToString + " " + playlistName;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				shareProvider.setIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The theme is applied after the items are set up, and the superclass result decides
		// whether the menu is shown.
		ThemeHelper.applyMenuTheme(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears the background view's drawables and the field itself after the superclass has run.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Replaces the playlist only when the new intent carries one, and loads a track only when it
	 * names an index. An intent with neither extra just becomes the current intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			//Switch the playlist to the new one if it isn't null...
			Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the action bar items. Download and delete fall back to AudioCacheService intents
	 * while the cache is unbound, and cancel does nothing in that case. Ids not handled here go to
	 * ThemeHelper first and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
		case R.id.download:
			//Add item to cache and start it downloading
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false, false);
			} else {
				//Ask the cache service to download it.
				Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		// Jumps the screen to the playlist's current index. A toast reports a missing playlist, or
		// a playlist without a current track (index -1).
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					loadTrack(currentIndex);
				} else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			// Same rewind steps as context item 18. Stop below likewise matches item 17.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(), 0);
					}
				}

				//Reset the seekbar if applicable
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.stop:
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(getCurrentFile());
			} else {
				Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			break;
		default:
			result = ThemeHelper.handleMenuItem(this, item);
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		break;
		}

		return result;
	}

	@Override
	protected void onPause() {

		// ActivityTracker's session is paused before its onPause hook runs, and both happen before
		// the superclass.
		ActivityTracker.pauseSession();

		ActivityTracker.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Recomputes the visibility of the four cached items every time the menu is about to be shown,
	 * without comparing against their old state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		//We need to check the playlist/service to ensure we don't show irrelevant items.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean servicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// For example, with the service on this playlist at index 2 and track 4 shown, the
				// item is visible. If track 2 is shown, or the index is -1, it is hidden.
				gotoTrackItem.setVisible(servicePlayingPlaylist && currentIndex != -1 && currentIndex != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (audioCacheService != null && playlist != null) {
			boolean isRemote = false;
			String localFile = getCurrentFile();

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null && item.isDownloadable()) {
				if (!audioCacheService.isLoaded(localFile)) {
					isRemote = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isRemote && isDownloadable(localFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(localFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isLoaded(getCurrentFile()) ? true : false);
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

		result = super.onPrepareOptionsMenu(menu);
		return result;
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

		//Save the current track
		super.onSaveInstanceState(outState);
		// The track index is stored after the superclass has saved view state. onCreate reads it
		// back under the same "Track" key.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Runs in this order: resolve the playlist, load the track, read the preferred play mode, bind
	 * both services, register the three receivers, and finally refresh the seek bar. That last
	 * call has no effect until the audio service connection has delivered the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();

		// Keeps a playlist already set by onNewIntent or onCreate, and only reads the launching
		// intent when none is held.
		if (playlist == null) {
			playlist = getIntent().getParcelableExtra("PLAYLIST");
		}

		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent lastIntent = getIntent();
				if (lastIntent != null) {
					int trackIndex = lastIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds without starting the service, using the START action and the same player type that
		// playTrack sends.
		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);   	
		}

		if ((cacheBound == false) && (cacheBinding == false)) {
			cacheBinding = true;

			Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);   	
		}

		// Each receiver is created and registered only if its field is null. onStop unregisters
		// them and clears the fields, so every onStart registers them exactly once.
		if (playbackReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register AudioServiceReceiver
			playbackReceiver = new AudioServiceReceiver(this);
			if (playbackReceiver != null) {
				registerReceiver(playbackReceiver, playbackFilter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register FileDownloaderReceiver
			downloadReceiver = new FileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, downloaderFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			//Register AudioCacheServiceReceiver
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves the cache and then unbinds both services, resets all binding flags, unregisters the
	 * receivers and drops the view references cleared here. After this, onStart must rebind
	 * everything before the service fields are non-null again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		//Save the cache
		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}

		//Unbind services...
		if (serviceBound) {
			unbindService(audioConnection);	
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (playbackReceiver != null) {
			unregisterReceiver(playbackReceiver);
			playbackReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are looked up again on next use. setStatus, setStatusText and getSeekBar
		// check them for null first.
		statusText = null;
		seekBar = null;

		ActivityTracker.onStop();
	}

	/**
	 * Receives cache-service broadcasts and applies only those whose file matches this screen.
	 * LOADED is checked against CACHE_FILENAME, and the others against the current track's URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6523_Episode episode;

		public AudioCacheServiceReceiver(Podcast6523_Episode podcast6523Episode) {
			super();
			episode = podcast6523Episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded cache can change which download items apply, so the menu is recomputed.
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {

				//Check the filename value to ensure it is for our cache
				String incomingFilename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (incomingFilename != null && incomingFilename.equals(Podcast6523_Episode.CACHE_FILENAME)) {
					//Check the state of the cache...
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				//Update the AppCache state as necessary
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				//Update the AppCache state as necessary
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				// When a download finishes, or the file was already cached, the progress bar is
				// hidden and the menus are refreshed. Playback then starts only if the broadcast
				// carries AUTOPLAY true. Otherwise the item is marked DOWNLOADED.
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){

					//Hide the progress bar
					Podcast6523_Episode.hideDownloadProgress(episode);

					episode.updateDownloadMenu();

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoPlay) {
						// Mirrors playTrack: the bound service receives the playlist and auto-play
						// before the PLAY intent. This intent carries no SEEK_TO extra.
						if (episode.audioService != null && episode.playlist != null) {
							//Setup the current playlist
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						Podcast6523_Episode.showStatus(episode, CacheState.PLAYING);
						// Stores PLAYING, together with the service position when the service is
						// already on this file.
						Podcast6523_Episode.updateCacheState(episode, fileName, CacheState.PLAYING);

						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						Podcast6523_Episode.sendToAudioService(episode, playIntent);
					} else {
						Podcast6523_Episode.showStatus(episode, CacheState.DOWNLOADED);
						Podcast6523_Episode.updateCacheState(episode, fileName, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				//Check the filename value to update the UI, if needed
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					episode.setStatusText(context.getString(R.string.status_deleted));

					// The "deleted" text stays for 4500 ms before CacheStateRefresher runs with
					// this receiver.
					if (episode.handler != null) {
						//Refresh after a 'show' delay
						episode.handler.postDelayed(new CacheStateRefresher(this), 4500);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				//Check the filename value to ensure it is for our current file
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					Podcast6523_Episode.showStatus(episode, CacheState.CANCELLED);
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				//Check the filename value to ensure it is for our current file
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
					}
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				//Update the AppCache state as necessary
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){

					String newState = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (newState != null) {
						// The STATUS extra must be an exact CacheState constant name, because
						// Enum.valueOf throws IllegalArgumentException for any other string.
						CacheState status = CacheState.valueOf(newState);

						//Set the status
						Podcast6523_Episode.showStatus(episode, status);
						episode.updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from AudioService. State changes apply only to the track shown
	 * here. Position updates move the slider and store the resume point. Track changes follow the
	 * service when it is playing this playlist. Errors set the ERROR status while the service is
	 * bound.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast6523_Episode episode;

		public AudioServiceReceiver(Podcast6523_Episode podcast6523Episode) {
			super();
			episode = podcast6523Episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				//If the current track is in focus...
				String stateName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				boolean stateChanged = false;
				// A state counts only when it comes from player type 2, the type this screen
				// sends. The playlist's current index must also equal the shown track, and the
				// reported item must match the playlist's current item.
				if (playerType == 2) {
					if (episode.playlist != null && currentItem != null) {
						if (episode.playlist.getCurrentIndex() == episode.currentTrack) {
							//Ensure the current track's file is the same
							//as the one reported by the playlist.
							if (currentItem.isSameAs(episode.playlist.getCurrentItem())) {
								//The state is relevant to the current track
								stateChanged = true;
							}
						}
					}
				}

				if (stateChanged) {
					Podcast6523_Episode.applyPlaybackState(episode, PlaybackState.valueOf(stateName));

					// Reaching Playing can change whether "goto current track" applies, so its
					// visibility is recomputed.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						episode.updateMenuVisibility();
					}
				} else {
					//The state is irrelevant, reset main UI elements.

					//Reset the seekbar that isn't relevant.
					episode.resetSeekBar();
					//Reset the playbutton that isn't relevant.
					Podcast6523_Episode.resetButtons(episode);
					//Stop the timer that isn't relevant.
					episode.stopTimer();
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				//Update the seek position (real-time updates)
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// Updates only when the broadcast's file is the shown one. The position is also
				// written to the cache, so reopening the track resumes there.
				if (episode.isCurrentFile(fileName)) {
					int progress = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(progress);
						String timeText = FormatUtils.formatDurationMillis(progress);

						episode.setCurrentTime(timeText);
					}

					//Update the pos cache for the current file
					if (episode.audioCacheService != null) {
						episode.audioCacheService.putInt(fileName, progress);
					}
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				//Nothing to update for now-playing text
			} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				//If the current track is changed, update
				int trackIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service plays this
				// playlist and the index differs from the shown one.
				if (trackIndex != episode.currentTrack && episode.isServicePlayingPlaylist()){
					Podcast6523_Episode.showTrack(episode, trackIndex);
				}
			} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				//Update the state if any media player error occurs
				if (episode.audioService != null) {
					Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts for the current file. Progress updates the status text
	 * and the progress bar, and cancel and error hide the bar. Each event then refreshes the
	 * download menu.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final Podcast6523_Episode episode;

		public FileDownloaderReceiver(Podcast6523_Episode podcast6523Episode) {
			super();
			episode = podcast6523Episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				//Update the progess bar, if applicable
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);

					// A known total shows "done of total" and drives the bar, with both byte
					// counts converted by FormatUtils.toInt. An unknown total (0) shows only the
					// downloaded size, and the bar stays as it was.
					if (totalBytes > 0) {
						String downloadingLabel = "Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)); 
						episode.setStatusText(downloadingLabel);

						Podcast6523_Episode.updateDownloadProgress(episode, FormatUtils.toInt(progressBytes), FormatUtils.toInt(totalBytes));
					} else {
						String downloadingLabel = "Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"); 
						episode.setStatusText(downloadingLabel);
					}

					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				//Check the filename value to update the UI, if needed
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					Podcast6523_Episode.showStatus(episode, CacheState.CANCELLED);
					Podcast6523_Episode.hideDownloadProgress(episode);
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				//Check the filename value to update the UI, if needed

				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
					}
					Podcast6523_Episode.hideDownloadProgress(episode);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
