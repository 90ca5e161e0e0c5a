/*
 * Shows one episode of a playlist and controls its playback and download through two bound
 * services: an audio player service and an audio cache service. The screen binds both in onStart
 * and unbinds them in onStop, saving the cache file first. While they are bound, most methods read
 * audioService and audioCache, and each method treats a null reference as "not available". Three
 * broadcast receivers, also registered in onStart, send player state, seek position and download
 * or cache events back to the screen, and each one filters by the shown track's URI. showTrack is
 * the main refresh: it fills the text views, then sets the status, seek bar, menus and buttons
 * from the cache and player state, while playback requests go out as PLAY, PAUSE or STOP intents.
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

public class Podcast6539_Episode extends SherlockActivity {

	/**
	 * Looked up lazily by setStatusText and setStatusMessage. onStop clears it, so it is looked up
	 * again after the next start.
	 */
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * -1 means not yet resolved. onCreate fills it from ThemeHelper, and a negative result makes
	 * the action bar title fall back to the app name.
	 */
	int colorIndex = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it and
     * onSaveInstanceState saves it under "Track". Nearly every method reads it, most through
     * getCurrentUrl.
     */
    int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building its share intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * Looked up lazily by the receivers that show, fill or hide the download progress bar.
	 */
	ProgressBar downloadProgress;
	/**
	 * Options menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * so every method that updates them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	/**
	 * Play mode used by context menu entry 15. Each onStart replaces it with the preference
	 * default.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Handler used to post delayed status updates.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Created in the constructor. The bind calls use these connections, and onStop unbinds with
	 * the same objects.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private EpisodeItemClickListener playClickListener;
	private EpisodePlayClickListener8 pauseClickListener;
	private ProgressSpinner bufferingAnimator;
	private ImageView frostingView;
	/**
	 * Non-null only while the player service is bound. onStop sets it back to null, and null means
	 * there is no live player to query.
	 */
	AudioService audioService;
	AudioCacheService audioCache;
	/**
	 * audioBinding marks a bind request that is still in flight, so onStart binds only when
	 * neither flag is set. onStop clears both flags.
	 */
	boolean audioBound;
	private boolean audioBinding;
	boolean cacheBound;
	private boolean cacheBinding;
	Playlist playlist;
	boolean pendingStart;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * Posted on the seek bar one second after updateSeekBar finds the player playing this track,
	 * to refresh the progress.
	 */
	Runnable seekUpdater;

	/**
	 * Builds the click listeners, service connections, buffering animator and progress updater
	 * before onCreate runs, so the lifecycle methods can use them at once. Each of these receives
	 * this activity.
	 */
	public Podcast6539_Episode() {
		super();
		playClickListener = new EpisodeItemClickListener(this, (byte)0);
		pauseClickListener = new EpisodePlayClickListener8(this, (byte)0);
		audioConnection = new EpisodeServiceConnection7(this);
		cacheConnection = new EpisodeCacheServiceConnection5(this);
		bufferingAnimator = new ProgressSpinner(new EpisodeBlinkRunnable8(this));
		seekUpdater = new EpisodeProgressUpdater8(this);
		
	}
	
	/**
	 * Looks up the seek bar once and caches it. Callers use the seekBar field directly after a
	 * non-null return, and onStop clears the cached view.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache's state for the URI, but uses defaultState whenever that state is NONE.
	 * With the cache unbound the state counts as NONE, so a default of PLAYING yields PLAYING.
	 */
	final CacheState statusOrDefault(String uri, CacheState defaultState) {
		CacheState status = audioCache != null ? audioCache.getState(uri) : CacheState.NONE;
		if(status == CacheState.NONE) {
			status = defaultState;
		}
		return status;
	}

	/**
	 * Does nothing for a null playlist or an index with no item, and then trackIndex keeps its old
	 * value. Otherwise trackIndex is set before any view is updated, because the helpers called
	 * later read it.
	 */
	void showTrack(int index) {
		if(playlist != null) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
                trackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				// A parseable date becomes a relative, abbreviated span at minute resolution. An
				// unparseable date is shown as given, and an empty date hides the date view.
				String dateString = "";
				if(item.getDate() != null && item.getDate().length() > 0) {
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if(date != null) {
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else {
						dateString = item.getDate();
					}
				}

				TextView tv = (TextView)findViewById(R.id.title_text);
				if(tv != null) {
					tv.setText(title);
				}
				tv = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// Shown one-based: trackIndex 0 in a 12-item playlist formats the x_of_y
					// string with 1 and 12.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if(tv != null) {
						tv.setText(trackString);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView)findViewById(R.id.date_text);
				if(dateString != null && dateString.length() > 0) {
					if(tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView)findViewById(R.id.description_text);
				if(tv != null) {
					if(description != null) {
						tv.setText(description);
					}
					else {
						tv.setText(getString(R.string.no_description));
					}
				}
				
				// Hide artist info if empty
				tv = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView ctv = (TextView)findViewById(R.id.artist_text);
				if("".length() > 0) {
					if(tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(ctv != null) {
						ctv.setText("");
						ctv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(ctv != null) {
						ctv.setVisibility(View.GONE);
					}
				}

				// The status comes from the cache first. The player-state branch below may then
				// replace it.
				refreshStatus(item.getUri());
                // Item durations are in seconds, while the bar counts milliseconds, so a 90-second
                // item sets the maximum to 90000. A duration of 0 or less leaves the maximum and
                // the total-time text unchanged.
                if(item.getDuration() > 0) {
                    String duration = FormatUtils.formatDuration(item.getDuration());
                    setTotalTime(duration);
                    if(getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // Restores the position stored for this item before the player state is consulted.
                // When the player is playing, updateSeekBar then replaces it with the live
                // position.
                updateProgressFromCache(item.getUri());
				updateGotoMenuItem();
				updateOptionsMenuItems();
				// Mirrors the player state with the same rules AudioServiceReceiver applies to
				// STATE_CHANGED. Paused is the one state that starts the buffering animation; the
				// other states stop it.
				if(audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getState();
					if(state == PlaybackState.Playing) {
						updateSeekBar();
						stopBufferingAnimation();
						CacheState status = statusOrDefault(getCurrentUrl(), CacheState.PLAYING);
						setStatusText(status);
					}
					else if(state == PlaybackState.Paused) {
						startBufferingAnimation();
						setStatusText(CacheState.PAUSED);
					}
					else if(state == PlaybackState.Stopped) {
						resetProgress();
						stopBufferingAnimation();
						CacheState status = statusOrDefault(getCurrentUrl(), CacheState.STOPPED);
						setStatusText(status);
					}
					else if(state == PlaybackState.Preparing) {
						stopBufferingAnimation();
						if(playlist != null) {
							AudioItem prepitem = playlist.getItem(trackIndex);
							// The buffering message appears only for a downloadable item the cache
							// has not fully loaded. With no cache bound, the item counts as not
							// loaded.
							if(prepitem != null && prepitem.isDownloadable() && (audioCache == null || !audioCache.isLoaded(prepitem.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				String theme = ThemeHelper.getThemeName(this, colorIndex);
				String category = "Podcast" + " (" + theme + ")";
			}
		}
	}
	
	/**
	 * Always starts the service so that it keeps running past the bind. It binds only when not yet
	 * bound; when already bound, no new bind happens, so the seek bar is refreshed here instead.
	 */
	void startAudioService(Intent play) {
		startService(play);
		if(!audioBound) {
			audioBinding = true;
			bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only when its id is absent, so repeated calls never duplicate an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int text) {
		if(menu.findItem(id) == null) {
			menu.add(0, id, 0, text);
		}
	}
	
	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	void setStatusText(CacheState state) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if(state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Needs a playlist and a valid trackIndex. A bound player gets the playlist and is prepared
	 * with autoplay before any PLAY intent goes out. Local files and assets play directly, and
	 * downloadable items that are not live streams depend on the cache. Any other item gets no
	 * intent from here.
	 */
	void startPlayback(PlayMode mode) {
		if(playlist != null && playlist.isValidIndex(trackIndex)) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				if(item.isLocalFile() || item.isAsset()) {
					// GET LOCAL FILE
					Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
					play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    // The bar's position becomes both the SEEK_TO extra and the stored position
                    // for the item, so playback starts where the bar stands.
                    int seekPosition = getSeekPosition();
					play.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
					if(audioCache != null) {
						audioCache.putInt(item.getUri(), seekPosition);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(play);
				}
				else if(!item.getTrackType().isLiveStream() && item.isDownloadable()) {
					// CACHE DOWNLOAD
					if(audioCache != null) {
						// A fully cached item plays from the cache. The label reads STREAMING only
						// if the player is already streaming this same file.
						if(audioCache.isLoaded(item.getUri())) {
							// CACHE COMPLETE
							Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							play.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
							audioCache.putInt(item.getUri(), seekPosition);
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								// ALREADY STREAMING
								setStatusText(CacheState.STREAMING);
							}
							else {
								setStatusText(CacheState.PLAYING);
							}
							startAudioService(play);
						}
						else {
							// An uncached item either streams while the cache fills (STREAM mode)
							// or is downloaded first. A download needs canDownload, a non-empty
							// URL and external storage, and it uses the same download arguments as
							// the context menu's download-and-play entry.
							if(mode == PlayMode.STREAM) {
								// CACHE/STREAM
								Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
								play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
								play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								play.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekPosition);
								audioCache.putInt(item.getUri(), seekPosition);
								if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
									setStatusText(CacheState.PLAYING);
								}
								else {
									setStatusText(CacheState.STREAMING);
								}
								startAudioService(play);
							}
							else if(canDownload(item.getUri())) {
								// Download, then play
								String url = item.getUri();
								if(url != null && url.length() > 0) {
									if(StorageUtils.isExternalStorageAvailable()) {
										audioCache.putInt(item.getUri(), getSeekPosition());
										if(!audioCache.download(url, false, true)) {
											Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons. It also swaps the buttons area's click
	 * listener, so a tap there pauses while playing and plays otherwise.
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
	 * False when the cache is unbound. Otherwise it is true unless the item is queued,
	 * downloading, downloaded or playing, so states such as NONE, CANCELLED or ERROR allow a new
	 * download.
	 */
	private boolean canDownload(String uri) {
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri);
			return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		}
		else {
			return false;
		}
	}
	
	/**
	 * True when the player's current item is anywhere in this playlist, whichever track is shown.
	 * isCurrentTrackPlaying additionally requires the player's track index to equal trackIndex.
	 */
	private boolean isPlayingTrack() {
		return audioService != null 
				&& playlist != null
				&& playlist.indexOf(audioService.getCurrentItem()) != -1;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean downloading = false;
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri);
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}
	
	private boolean isCurrentTrackPlaying() {
		return audioService != null 
				&& playlist != null
				&& playlist.indexOf(audioService.getCurrentItem()) != -1
				&& audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * A null or empty URL never matches. With no shown track, getCurrentUrl returns "", so no
	 * broadcast URI matches either.
	 */
	final boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * Pauses only when the player is on the shown track. It records PAUSED in the cache before
	 * sending the PAUSE intent, so the stored state is already PAUSED when the service acts.
	 */
	final void pausePlayback() {
		if(audioService != null && playlist != null) {
			boolean paused = playlist.indexOf(audioService.getCurrentItem()) != -1
					&& audioService.getTrackIndex() == trackIndex;
			if(paused) {
				if(audioCache != null) {
					audioCache.putState(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent pause = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
				startService(pause);
			}
		}
	}
	
	final void setStatusMessage(String message) {
		if(statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Leaves the current status text untouched while the cache is unbound.
	 */
	final void refreshStatus(String uri) {
		if(audioCache != null) {
			CacheState state = audioCache.getState(uri);
			setStatusText(state);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers compare broadcast
	 * URIs against this value, so no shown track means no match.
	 */
	final String getCurrentUrl() {
		AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
		return current != null ? current.getUri() : "";
	}
	
	/**
	 * Stored positions are seek bar values in milliseconds. When present, the time text shows the
	 * same value formatted as a time.
	 */
	final void updateProgressFromCache(String uri) {
		if(audioCache != null) {
			int pos = audioCache.getInt(uri);
			// A stored position of 0 or less resets the bar and the time text.
			if(pos > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(pos);
					String currentTime = FormatUtils.formatDurationMillis(pos);
					setCurrentTime(currentTime);
				}
			}
			else {
				resetProgress();
			}
		}
	}
	
	/**
	 * Shows the item when the player is on a track of this playlist but the playlist's current
	 * index is not the shown one. The menu is redrawn only when the visibility actually changes.
	 */
	final void updateGotoMenuItem() {
		if(gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean show = audioService != null 
					&& trackIndex != -1
					&& isPlayingTrack()
					&& playlist != null
					&& playlist.getCurrentIndex() != trackIndex;
			if(show != visible) {
				gotoTrackItem.setVisible(show);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String totalTimeString) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(totalTimeString);
		}
	}
	
	/**
	 * Download shows for a downloadable, unloaded item that canDownload allows, and cancel shows
	 * only in DOWNLOADING. Delete shows once the item is loaded. Without a cache or playlist all
	 * three are hidden, and the menu is invalidated once at the end if anything changed.
	 */
	final void updateOptionsMenuItems() {
		boolean invalidate = false;
		if(audioCache != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			
			// Item is downloadable and not yet cached.
			boolean downloadable = (item != null && item.isDownloadable() && !audioCache.isLoaded(uri));

			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// onPrepareOptionsMenu computes the same item with the same rule; the cancel item
				// there also counts QUEUED, while this method counts only DOWNLOADING.
				boolean show = downloadable && canDownload(uri);
				
				if(visible != show) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}

			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = downloadable && audioCache.getState(uri) == CacheState.DOWNLOADING;
				
				if(visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}

			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = item != null && item.isDownloadable() && audioCache.isLoaded(getCurrentUrl());
				
				if(visible != show) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}
		else {
			if(downloadItem != null) {
				boolean show = false;
				if(show != downloadItem.isVisible()) {
					downloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean show = false;
				if(show != cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(show);
					invalidate = true;
				}
			}
			if(deleteItem != null) {
				boolean show = false;
				if(show != deleteItem.isVisible()) {
					deleteItem.setVisible(show);
					invalidate = true;
				}
			}
		}

		if(invalidate ) {
			invalidateOptionsMenu();
		}
	}
	
	final void setCurrentTime(String time) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Unlike getSeekBar, this works even when called before the bar was cached, and it resets the
	 * time text even when no bar exists.
	 */
	final void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Looks the bar up again on every call. If the player is prepared on the shown track, it uses
	 * the live duration and position and, while playing, schedules seekUpdater one second later.
	 * Otherwise it uses the position stored in the cache. The listener is attached again and the
	 * buttons refreshed on every call, and nothing happens while the player is unbound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean playingThis = playlist == null ? false : playlist.indexOf(audioService.getCurrentItem()) != -1;
			playingThis = playingThis
					&& audioService.getTrackIndex() == trackIndex;
			if(audioService.isPrepared() && playingThis) {
                seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				// A live position of 0 or less resets the bar and time text. A 0 duration shows
				// "0:00" as the total.
				if(position > 0) {
					seekBar.setProgress(position);
					String currentTime = FormatUtils.formatDurationMillis(position);
					setCurrentTime(currentTime);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if(duration > 0) {
					String totalTime = FormatUtils.formatDurationMillis(duration);
					setTotalTime(totalTime);
				}
				else {
				    setTotalTime("0:00"); 
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
			else {
				// Fallback when this track is not the one being played. With no cache or no item,
				// the bar goes to 0 but the time text is left as it was.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if(audioCache != null && item != null) {
					int pos = audioCache.getInt(item.getUri());
					if(pos > 0) {
						seekBar.setProgress(pos);
						String currentTime = FormatUtils.formatDurationMillis(pos);
						setCurrentTime(currentTime);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			updatePlayPauseButtons(audioService.isPlaying() && playingThis);
		}
	}
	
	final void startBufferingAnimation() {
		if(bufferingAnimator != null) {
			bufferingAnimator.start();
		}
	}
	/**
	 * Stops only once the current-time view has been looked up, and then makes that view visible
	 * again.
	 */
	final void stopBufferingAnimation() {
		if(bufferingAnimator != null && currentTimeText != null) {
			bufferingAnimator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
        // The tracker is told about the back press before the activity finishes.
        ActivityTracker.onBackPressed(this);
        finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The ids 11 to 19 match the entries onCreateContextMenu adds. Without a bound cache,
		// download and delete fall back to intents sent to the cache service, while cancel does
		// nothing.
		boolean handled = true;
		switch(item.getItemId()) {
		// Entry 11 downloads with autoplay, and entry 12 downloads only. Both choices show in the
		// AUTOPLAY extra of the fallback intent.
		case 11:
			if(audioCache != null) {
				audioCache.download(getCurrentUrl(), false, true);
			}
			else {
				Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				startService(download);
			}
			break;
		case 12:
			if(audioCache != null) {
				audioCache.download(getCurrentUrl(), false, false);
			}
			else {
				Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(download);
			}
			break;
		case 13:
			if(audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			break;
		// Entry 14 always streams; entry 15 uses the preferred mode loaded in onStart.
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		case 15:
			startPlayback(playbackMode);
			break;
		case 16:
			// Pauses only when the shown track is the one the player is on.
			if(isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case 17:
			// Stop goes to the player whenever it is on any track of this playlist.
			if(isPlayingTrack()) {
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(intent);
			}
			break;
		case 18:
			if(isPlayingTrack()) {
				audioService.seekTo(0);
				// Resets the stored position of the playlist's current item. The bar moves only when
				// this screen shows the track that is playing.
				if(audioCache != null && playlist != null) {
					AudioItem last = playlist.getCurrentItem();
					if(last != null) {
						audioCache.putInt(last.getUri(), 0);
					}
				}
				if(getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case 19:
			if(audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			}
			else {
				Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				startService(download);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast6539);

		// Each of the three button views also registers for the context menu, so a long press
		// opens the episode menu built in onCreateContextMenu.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// The theme index is resolved only once; it picks the action bar title.
		if(colorIndex == -1) {
			colorIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6539");
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if(colorIndex >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, colorIndex));
			}
			else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
        View v = findViewById(R.id.background_frosting);
        if(v != null) {
        	v.setBackgroundColor(0x7F333333);
        }

		// Restores the shown track index. onStart later shows that track once the playlist has
		// been read from the intent.
		if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
		}

        if(playlist != null) {
            if(trackIndex == -1) {
                Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = intent.getParcelableExtra("PLAYLIST");
                    showTrack(index);
                }
            }
        }

		// The tracker is notified after the views and the action bar are set up.
		ActivityTracker.onCreate(this);
		
		// While this screen is showing, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only when the cache and playlist are present. Loaded or
		// non-downloadable items get play, pause and stop. Downloadable items not yet loaded get
		// download, cancel, stream, pause and stop. Rewind needs bar progress above 0, and delete
		// needs a loaded item.
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCache != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item == null || !item.isDownloadable() || audioCache.isLoaded(getCurrentUrl())) {
					if(audioService != null) {
						// Play appears unless the shown track is playing. Pause appears only while
						// it plays, and stop appears while it plays or is paused.
						if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
						if(isCurrentTrackPlaying() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
						}
						if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
						}
					}
					else {
						if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.podcast_context_menu_play);
						}
					}
				}
				else {
					// Item is downloadable and not yet downloaded
					if(canDownload(getCurrentUrl())) {
						// Item can be downloaded
						addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.podcast_context_menu_download);
					}
					// Cancel covers both the QUEUED and DOWNLOADING states.
					if(isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
					}
					// Offer streaming unless the item is already streaming, downloading, downloaded, playing or paused
					String url = getCurrentUrl();
					CacheState status = null;
					boolean canStream = audioCache != null 
							&& ((status = audioCache.getState(url)) != CacheState.STREAMING
							&& status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING
							&& status != CacheState.PAUSED);
					if(canStream) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					if(isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
					if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
					}
				}
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				if(audioCache.isLoaded(getCurrentUrl())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
			}
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Dialog id 0 comes from DialogFactory; any other id goes to the superclass.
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
		// The captured items are the ones updateGotoMenuItem, updateOptionsMenuItems and
		// onPrepareOptionsMenu show or hide later.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
    	if(shareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		if(item != null) {
    			// The share item's provider gets a plain-text SEND intent whose text is built from
    			// the shown item.
    			ShareActionProvider mShareActionProvider = (ShareActionProvider)item.getActionProvider();
    			
    			// Set the share history filename
    			mShareActionProvider.setHistoryFileName("share_history.xml");
    			String text = "";
    			String listening_text = getString(R.string.listening_to);
    			String title = getTitle().toString();
    			if(playlist != null) {
    				AudioItem item2 = playlist.getItem(trackIndex);
    				if(item2 != null) {
    					title = item2.getTitle();
    					// Example result: "<listening_to> Title (Artist, Album, date) url". With
    					// only a date it is "(date)"; with none of the three there are no
    					// parentheses.
    					text = listening_text + " " + title;
    					String composer = item2.getArtist();
    					String desc = item2.getAlbum();
    					String date = item2.getDate();
    					boolean hasComposer = composer != null && composer.length() > 0;
    					boolean hasDesc = desc != null && desc.length() > 0;
    					boolean hasDate = date != null && date.length() > 0;
    					if(hasComposer || hasDesc || hasDate) {
    						text += " (";
    						if(hasComposer) {
    							text += composer;
    							if(hasDesc) {
    								text += ", " + desc;
    							}
    							if(hasDate) {
    								Date d = DateParser.parse(date);
    								if(d != null) {
    									text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    								}
    							}
    						}
    						else if(hasDesc) {
    							text += desc;
    							if(hasDate) {
    								Date d = DateParser.parse(date);
    								if(d != null) {
    									text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    								}
    							}
    						}
    						else if(hasDate) {
        						Date d = DateParser.parse(date);
								if(d != null) {
									text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
    						}
    						text += ")";
    					}
    					// The item's URI always ends the shared text, after a space.
    					text += " ";
    					text += item2.getUri();
    				}
    			}
    			else {
    				// Without a playlist, the text is the listening string plus the activity
    				// title.
    				text = listening_text + " " + title;
    			}
    			Intent mIntent = new Intent(Intent.ACTION_SEND);
    			mIntent.setType("text/plain");
    			mIntent.putExtra(Intent.EXTRA_TEXT, text);
    			// Set the intent to share
    			mShareActionProvider.setIntent(mIntent);
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}
		// The menu is themed after the items are captured and the share item is set up or removed.
		ThemeHelper.applyMenuTheme(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() {
        ActivityTracker.onDestroy(this);
	    super.onDestroy();
	    // The frosting view's image and background drawables are released and the reference
	    // dropped.
	    if(frostingView != null) {
	    	frostingView.setImageDrawable(null);
	    	frostingView.setBackgroundDrawable(null);
	    	frostingView = null;
	    }
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
		// The new intent becomes the activity's intent. A playlist replaces the current one only
		// when the intent carries one, and a track is shown only when the index is not -1.
		if(intent != null) {
			setIntent(intent);
	    	Playlist p = intent.getParcelableExtra("PLAYLIST");
	    	if(p != null) {
	    		playlist = p;
	    	}
	        int index = intent.getIntExtra("TRACK_INDEX", -1);
	        if(index != -1) {
				showTrack(index);
			}
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Menu ids are layout resources here, unlike the numeric context menu ids.
		switch(item.getItemId()) {
		case R.id.preferences:
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			break;
		// The options menu download never autoplays.
		case R.id.download:
			if(audioCache != null) {
				audioCache.download(getCurrentUrl(), false, false);
			}
			else {
				Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
				download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				download.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				startService(download);
			}
			break;
		case R.id.cancel_download:
			if(audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			break;
		case R.id.goto_current_track:
			if(playlist != null) {
				// Shows the track the playlist marks as current. Without a current track or a
				// playlist, a toast explains why nothing happened.
				int currentIndex = playlist.getCurrentIndex();
				if(currentIndex != -1) {
					showTrack(currentIndex);
				}
				else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.stop:
			if(isPlayingTrack()) {
				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(intent);
			}
			break;
		case R.id.rewind:
			if(isPlayingTrack()) {
				// Same as context menu entry 18: it seeks to 0 and clears the stored position of
				// the playlist's current item, but moves the bar only when that item is the shown
				// one.
				audioService.seekTo(0);
				if(audioCache != null && playlist != null) {
					AudioItem last = playlist.getCurrentItem();
					if(last != null) {
						audioCache.putInt(last.getUri(), 0);
					}
				}
				if(getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if(audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			}
			else {
				Intent download = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
				download.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
				startService(download);
			}
			break;
		default:
			// ThemeHelper gets the first chance at unhandled items, and only items it declines go
			// to the superclass.
			if(!ThemeHelper.handleMenuItem(this, item)) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}
    
	@Override
    protected void onPause() {
        // The tracker session is paused before the per-activity pause callback.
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
		// Runs each time the menu is about to show and sets every visibility directly. Goto shows
		// when the player is on this playlist and its current index is set but is not the shown
		// one.
		if(gotoTrackItem != null) {
			if(playlist != null && audioService != null) {
				boolean playingThis = playlist.indexOf(audioService.getCurrentItem()) != -1;
				int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playingThis && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		if(audioCache != null && playlist != null) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Item is downloadable and not yet cached.
			boolean canDownload = (item != null && item.isDownloadable() && !audioCache.isLoaded(uri));
			
			if(downloadItem != null) {
				downloadItem.setVisible(canDownload && canDownload(uri));
			}
			if(cancelDownloadItem != null) {
				// Unlike updateOptionsMenuItems, cancel here also shows for a queued download.
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isLoaded(getCurrentUrl()));
			}
		}
		else {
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
    public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
		// Saved after the superclass so the index is read back under "Track" in onCreate.
		savedState.putInt("Track", trackIndex);
    }
	
    @Override
    protected void onStart() {
        // Order matters: read the playlist, show the track, load the play mode, bind the services,
        // register the receivers, then refresh the seek bar. Binding is asynchronous, so
        // updateSeekBar does nothing here until audioService has been set.
        super.onStart();
        ActivityTracker.onStart();

		// The playlist is read from the launching intent only when none is held, so one set by
		// onNewIntent is kept.
		if(playlist == null) {
			Intent intent = getIntent();
	        playlist = intent.getParcelableExtra("PLAYLIST");
		}
		
        if(playlist != null) {
            if(trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding uses BIND_AUTO_CREATE without starting the service; startAudioService starts it
		// later when playback begins.
		if(!audioBound && !audioBinding) {
			audioBinding = true;
			Intent start = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so the next start registers it again.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if(cacheReceiver == null) {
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
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		updateSeekBar();
    }

    @Override
    protected void onStop() {
        // The cache is saved to this screen's file, directly while bound or else through a
        // SAVE_CACHE intent, before the services are unbound. Afterwards both service references
        // are null and the cached views are cleared, so they are looked up again on restart.
        super.onStop();
        
		if(audioCache != null) {
			audioCache.saveCache("Podcast6539_cache.dat");
		}
		else {
			Intent save = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
			save.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6539_cache.dat");
			startService(save);
		}
		if(audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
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
	 * Turns cache broadcasts into status, menu and progress updates. LOADED reacts only to this
	 * screen's cache file name, and every other action reacts only when its URI equals the shown
	 * track's URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		final Podcast6539_Episode episode;

		public AudioCacheServiceReceiver(Podcast6539_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if(filename != null && filename.equals("Podcast6539_cache.dat")) {
					episode.updateOptionsMenuItems();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					episode.updateOptionsMenuItems();
				}
			}
			else if(	"com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the download bar,
				// refresh the menu, then either start playback or mark the item downloaded, as the
				// AUTOPLAY extra says.
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateOptionsMenuItems();
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if(autoplay) {
						// Autoplay repeats startPlayback's setup: hand over the playlist, prepare
						// and enable autoplay before sending PLAY for the shown track.
						if(episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent play = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.setStatusText(CacheState.PLAYING);
						if(episode.audioCache != null && episode.playlist != null) {
							// The service position is stored along with the new state. -1 marks an
							// unbound service or one on another track, and then only the state is written.
							int seek = episode.audioService != null && episode.audioService.isPrepared() && from_uri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
							if(seek != -1) {
								episode.audioCache.putItemWithState(from_uri, seek, CacheState.PLAYING);
							}
							else {
								episode.audioCache.putState(from_uri, CacheState.PLAYING);
							}
						}
						play.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						play.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						episode.startAudioService(play);
					}
					else {
						episode.setStatusText(CacheState.DOWNLOADED);
						if(episode.audioCache != null && episode.playlist != null) {
							// Same position rule as the autoplay branch, but the state written is
							// DOWNLOADED.
							int seek = episode.audioService != null && episode.audioService.isPrepared() && from_uri.equals(episode.audioService.getCurrentUrl()) ? episode.audioService.getPosition() : -1;
							if(seek != -1) {
								episode.audioCache.putItemWithState(from_uri, seek, CacheState.DOWNLOADED);
							}
							else {
								episode.audioCache.putState(from_uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					episode.setStatusMessage(context.getString(R.string.status_deleted));
					if(episode.handler != null) {
						// Shows the deleted message, then runs EpisodeStateUpdater2 4500 ms later
						// through the activity's handler.
						episode.handler.postDelayed(new EpisodeStateUpdater2(this), 4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					episode.setStatusText(CacheState.CANCELLED);
					episode.updateOptionsMenuItems();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0) {
						episode.setStatusMessage("Error: " + message);
					}
					else {
						episode.setStatusText(CacheState.ERROR);
					}
					episode.updateOptionsMenuItems();
				}
			}
			else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action names the file in the FILE extra rather than FROM_URI. STATUS must
				// be the name of a CacheState constant, since valueOf throws
				// IllegalArgumentException for any other name.
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if(status != null) {
						CacheState state = CacheState.valueOf(status);
						episode.setStatusText(state);
						episode.updateOptionsMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into button, seek bar and status updates. Position and error
	 * broadcasts update the screen directly, while state and track changes first check that they
	 * concern this screen.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Podcast6539_Episode episode;

		public AudioServiceReceiver(Podcast6539_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// A state change applies only when it comes from player type 2, the playlist's current
				// index is the shown track, and the item is the playlist's current item. Anything else
				// resets the screen to not playing.
				if(playerType == 2
						&& episode.playlist != null 
						&& item != null
						&& episode.playlist.getCurrentIndex() == episode.trackIndex
						&& item.isSameAs(episode.playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other name.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					episode.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					if(playbackState == PlaybackState.Playing) {
						episode.updateSeekBar();
						episode.stopBufferingAnimation();
						CacheState playstate = episode.statusOrDefault(episode.getCurrentUrl(), CacheState.PLAYING);
						episode.setStatusText(playstate);
					}
					else if(playbackState == PlaybackState.Paused) {
						episode.startBufferingAnimation();
						episode.setStatusText(CacheState.PAUSED);
					}
					else if(playbackState == PlaybackState.Stopped) {
						episode.resetProgress();
						episode.stopBufferingAnimation();
						CacheState stopstate = episode.statusOrDefault(episode.getCurrentUrl(), CacheState.STOPPED);
						episode.setStatusText(stopstate);
					}
					else if(playbackState == PlaybackState.Preparing) {
						episode.stopBufferingAnimation();
						if(episode.playlist != null) {
							AudioItem prepitem = episode.playlist.getItem(episode.trackIndex);
							if(prepitem != null && prepitem.isDownloadable() && (episode.audioCache == null || !episode.audioCache.isLoaded(prepitem.getUri()))) {
								episode.setStatusMessage(episode.getString(R.string.buffering));
							}
						}
					}
					// Only a Playing state can change whether "go to current track" applies, so
					// the goto item is refreshed only then.
					if(PlaybackState.valueOf(state) == PlaybackState.Playing) {
						episode.updateGotoMenuItem();
					}
				}
				else {
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.stopBufferingAnimation();
				}
			}
			else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
				String current_file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	            // Position updates for the shown file move the bar and also store the position in
	            // the cache, so the screen can restore it later without the player.
	            if(episode.isCurrentFile(current_file)) {
	                int seek_position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                if(episode.getSeekBar() != null) {
	                    episode.seekBar.setProgress(seek_position);
	                    String currentTime = FormatUtils.formatDurationMillis(seek_position);
	                    episode.setCurrentTime(currentTime);
	                }
	                if(episode.audioCache != null) {
	                    episode.audioCache.putInt(current_file, seek_position);
	                }
	            }
			}
			else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for the now playing text
			}
			else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
				int currentTrack = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
				// Follows the player to its new track only when the player is on this playlist and
				// the track differs from the shown one.
				if(currentTrack != episode.trackIndex && episode.isPlayingTrack()) {
					episode.showTrack(currentTrack);
				}
			}
			else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player service is bound.
				if(episode.audioService != null) {
					episode.setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Turns file download broadcasts for the shown track into status text, a progress bar and menu
	 * updates.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final Podcast6539_Episode episode;

		public FileDownloaderReceiver(Podcast6539_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					long progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
					// With a known total, the text shows progress against the total and the bar
					// fills, hiding itself once progress reaches the total: 5 of 10 units stays
					// visible, 10 of 10 hides. With a total of 0, only the received amount is
					// shown.
					if(total > 0) {
						String text = "Downloading " + FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string));
						episode.setStatusMessage(text);
						int progressInt = FormatUtils.toInt(progress);
						int totalInt = FormatUtils.toInt(total);
						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInt);
							episode.downloadProgress.setProgress(progressInt);
							episode.downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String text = "Downloading " + FormatUtils.formatSize(progress, "%.1f %s");
						episode.setStatusMessage(text);
					}
					episode.updateOptionsMenuItems();
				}
			}
			else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					episode.setStatusText(CacheState.CANCELLED);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					// A cancelled download hides the bar and refreshes the menu so that download
					// shows again when canDownload allows it.
					episode.updateOptionsMenuItems();
				}
			}
			else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(from_uri != null && from_uri.length() > 0 && from_uri.equals(episode.getCurrentUrl())) {
					String message = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// The service's own message is shown when present; otherwise the generic ERROR
					// label is used.
					if(message != null && message.length() > 0) {
						episode.setStatusMessage("Error: " + message);
					}
					else {
						episode.setStatusText(CacheState.ERROR);
					}
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateOptionsMenuItems();
				}
			}
		}
	}
}
