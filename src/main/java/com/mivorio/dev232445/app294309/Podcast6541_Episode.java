/*
 * Shows one episode from a playlist with play and pause buttons, a seek bar, times, a status line
 * and download or cache menu items, and starts playback, downloads and deletions for it. onStart
 * reads the playlist and track, binds AudioService and AudioCacheService, and registers three
 * broadcast receivers; onStop saves the cache, unbinds, unregisters and drops cached views. The
 * receivers and the menus call back into the same helpers: showTrack, syncPlaybackUi,
 * showCacheState, updateMenuVisibility and updateMenuItems. All of them share currentTrack,
 * playlist, the two service references and lazily looked-up views, and each checks these for null
 * because the services connect asynchronously.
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
 * Activity for one episode; its state lives in the fields below and is refreshed mainly through
 * showTrack and syncPlaybackUi.
 */
public class Podcast6541_Episode extends SherlockActivity {
	/**
	 * Index of the shown item in playlist, or -1 when none is shown; only showTrack sets it, and
	 * only for an index whose item exists. It is saved under "Track" in onSaveInstanceState.
	 */
	int currentTrack = -1;
	/**
	 * Theme index looked up in onCreate while still -1; a negative result makes the action bar
	 * title fall back to app_name.
	 */
	int appId = -1;
	/**
	 * Private and left false in this class, so onCreateOptionsMenu takes the branch that removes
	 * the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Looked up on first use by the receivers and hidden once a download finishes, is cancelled or
	 * fails.
	 */
	ProgressBar downloadProgress;
	/**
	 * View fields below are found with findViewById on first use; statusText and seekBar are
	 * cleared in onStop and looked up again afterwards.
	 */
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView frostingView;
	private View buttonsView;
	
	/**
	 * Captured in onCreateOptionsMenu; they stay null until the options menu exists, so every
	 * updater checks them first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created and registered in onStart only while null, then unregistered and nulled in onStop,
	 * so each one is registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Read from the PLAYLIST extra of the launching or a new intent; most methods do nothing while
	 * it is null.
	 */
	Playlist playlist;
	
	/**
	 * STREAM until onStart replaces it with the preferred mode; the Play context item passes it to
	 * playMode.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created during construction on the activity's thread; the DELETED broadcast posts a delayed
	 * CacheStateUpdater through it.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Set on the play button in onCreate; showPlayPauseButtons also puts it on the buttons
	 * container while nothing plays.
	 */
	private final View.OnClickListener playClickListener = new SeekClickListener(this, (byte) 0);
	/**
	 * Set on the pause button in onCreate and on the buttons container while playing.
	 */
	private final View.OnClickListener pauseClickListener = new PlayClickListener10(this, (byte) 0);
	
	boolean initialized;
	
	/**
	 * Set and cleared through audioConnection and onStop; null whenever the service is not
	 * connected.
	 */
	AudioService audioService;
	boolean audioBound;
	/**
	 * True from the bindService call until onStop, so onStart and startAndBindAudio do not bind
	 * again while a connection is pending.
	 */
	private boolean audioBinding;
	private ServiceConnection audioConnection = new AudioServiceConnection8(this);
	
	/**
	 * Cache service reference; while it is null, download, delete and save requests go out as
	 * intents to AudioCacheService instead.
	 */
	AudioCacheService audioCacheService;
	boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection cacheConnection = new CacheServiceConnection13(this);
	
	/**
	 * Started when playback pauses and stopped on other states; stopSpinner also makes the current
	 * time visible again.
	 */
	private final ProgressSpinner spinner = new ProgressSpinner(new EpisodeBlinker(this));
	/**
	 * Posted on the seek bar one second after syncPlaybackUi finds the service playing the shown
	 * track.
	 */
	Runnable positionUpdater = new EpisodeProgressUpdater9(this);

	/**
	 * Returns the seek bar, looking it up on first use; null if the layout has no view with that
	 * id.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's state for the URI unless that state is NONE or the service is
	 * unbound, in which case defaultState is returned. Example: service reports DOWNLOADED with
	 * default PLAYING gives DOWNLOADED; an unbound service gives PLAYING.
	 */
	final CacheState resolveCacheState(String uriString, CacheState defaultState) {
		CacheState result = defaultState;
		CacheState cacheState = null;
		if(audioCacheService != null) {
			cacheState = audioCacheService.getState(uriString);
		} else {
			cacheState = CacheState.NONE;
		}
		if(cacheState != CacheState.NONE) {
			result = cacheState;
		}
		return result;
	}
	
	/**
	 * Refreshes every widget for the given playlist index. Nothing happens, and currentTrack keeps
	 * its value, when the playlist is null or has no item at that index.
	 */
	void showTrack(int track) {
		if(playlist != null){
			AudioItem audioItem = playlist.getItem(track);
			if(audioItem != null) {
				currentTrack = track;
				
				final String titleText = audioItem.getTitle();
				final String descriptionText = audioItem.getDescription();
				String dateText = "";
				
				// A date that DateParser can read is shown relative to now in abbreviated form; an
				// unreadable one is shown as its raw text, and an empty one hides the date view.
				if(audioItem.getDate() != null && audioItem.getDate().length() > 0) {
					Date dt = DateParser.parse(audioItem.getDate());
					Date now = new Date();
					
					if(dt != null) {
						// MINUTE_IN_MILLIS as the minimum resolution means differences under a
						// minute are not shown in seconds.
						CharSequence relativeSpanString = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
						dateText = relativeSpanString.toString();
					} else {			
						dateText = audioItem.getDate();
					}
				}
				
				TextView tempTitleText = (TextView)findViewById(R.id.title_text);
				if(tempTitleText != null) {
					tempTitleText.setText(titleText);
				}
				
				TextView tempStatusText = (TextView)findViewById(R.id.track_text);
				if(currentTrack != -1 && playlist != null) {
					// The shown position is 1-based: index 2 in a playlist of 10 passes 3 and 10
					// to the x_of_y format.
					String status_text = this.getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if(tempStatusText != null) {
						tempStatusText.setText(status_text);
						tempStatusText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if(tempStatusText != null) {
						tempStatusText.setVisibility(android.view.View.GONE);
					}
				}

				tempStatusText = (TextView)findViewById(R.id.date_text);
				if(dateText != null && dateText.length() > 0) {
					if(tempStatusText != null) {
						tempStatusText.setText(dateText);
						tempStatusText.setVisibility(android.view.View.VISIBLE);
					}
				} else {
					if(tempStatusText != null) {
						tempStatusText.setVisibility(android.view.View.GONE);
					}					
				}

				TextView tempDescriptionText = (TextView)findViewById(R.id.description_text);
				if(tempDescriptionText != null) {
					// A null description shows the no_description string, so the previous
					// episode's text never stays on screen.
					if(descriptionText != null) {
						tempDescriptionText.setText(descriptionText);
					} else {
						tempDescriptionText.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				android.view.View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
					
				final String artistText = "";
				if(artistText.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(android.view.View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(android.view.View.VISIBLE);						
					}
					if(artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(android.view.View.VISIBLE);
					}   				
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(android.view.View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(android.view.View.GONE);			   				
					}
					if(artistTextView != null) {
						artistTextView.setVisibility(android.view.View.GONE);			   				
					}
				}
				
				// Shows the cache state first; the playback branch further down may overwrite the
				// status text with the player's state.
				updateStatusFor(audioItem.getUri());

				// The item duration is multiplied by 1000 so the seek bar range is in the same
				// milliseconds as the stored positions: 90 gives a max of 90000. A duration of 0
				// or less leaves the previous max and total time.
				if(audioItem.getDuration() > 0) {
					setTotalTime(FormatUtils.formatDuration(audioItem.getDuration()));
					if(getSeekBar() != null) {
						seekBar.setMax(audioItem.getDuration() * 1000);
					}
				}
				// Runs after setMax, so a stored position is not clamped against the range of the
				// previously shown track.
				restoreCachedPosition(audioItem.getUri());
				
				updateMenuItems();
				updateMenuVisibility();
				
				// Same state handling as the STATE_CHANGED broadcast, applied at once because no
				// broadcast arrives for a track that is merely shown.
				if(audioService != null) {
					showPlayPauseButtons(audioService.isPlaying());
					
					final PlaybackState audioServiceState = audioService.getState();
					// Playing resyncs seek bar and buttons; a cached status such as DOWNLOADED
					// wins over the plain PLAYING label.
					if(audioServiceState == PlaybackState.Playing) {
				    	syncPlaybackUi();
						stopSpinner();
						showCacheState(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
					} else if(audioServiceState == PlaybackState.Paused) {
						// Paused makes the time text blink through the spinner.
						startSpinner();
						showCacheState(CacheState.PAUSED);
					} else if(audioServiceState == PlaybackState.Stopped) {
						// Stopped puts the seek bar back to zero and shows the cache state, or
						// clears the status text when nothing is cached.
						resetSeekBar();
						stopSpinner();
						showCacheState(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
					} else if(audioServiceState == PlaybackState.Preparing) {
						stopSpinner();
						// Additionally, if the item is not cached, and we're playing from the network, display Buffering status
						if(playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if(currentItem != null) {
								// Buffering is shown only for downloadable items that are not
								// already in the cache, that is, for ones read from the network.
								if(currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
				}
				
    			final String categoryName = "Podcast (" + ThemeHelper.getThemeName(Podcast6541_Episode.this, appId) + ")";
			}
		}
	}
	
	/**
	 * Starts AudioService with the intent so it keeps running after this activity unbinds, then
	 * binds unless already bound. When bound already, no connection callback will follow, so the
	 * UI is synced at once.
	 */
	void startAndBindAudio(Intent playIntent) {
		startService(playIntent);
		if(!audioBound) {
			audioBinding = true; // This is not pretty
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// If we believe that audio is still bound, update the
			// current status and seek bar fields accordingly
			syncPlaybackUi();
		}
	}
	
	/**
	 * Adds an item only when the id is not in the menu yet, so the same entry is never listed
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle) {
		if(menu.findItem(itemId) == null) {
			menu.add(ContextMenu.NONE, itemId, ContextMenu.NONE, itemTitle);
		}
	}

	/**
	 * Finds the status view on first use; STOPPED and READY clear the text, every other state
	 * shows its own label.
	 */
	void showCacheState(CacheState state) {
		if(statusText == null){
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
	 * Starts the shown track in one of several ways. Local and asset files play directly.
	 * Downloadable items that are already loaded play from the cache. Items not yet loaded stream in
	 * STREAM mode and otherwise start a download. Live streams and items that are not
	 * downloadable start nothing.
	 */
	void playMode(PlayMode mode) {
		if(playlist != null) {
			if(playlist.isValidIndex(currentTrack)) {
				// Need to ensure that the currently selected playlist is set correctly
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					audioService.setAutoPlay(true);
				}
				
				final AudioItem currentItem = playlist.getItem(currentTrack);
				if(currentItem != null) {
					
					// Local and asset items need neither the cache nor the network and always
					// start directly.
					if(currentItem.isLocalFile() || currentItem.isAsset()) {
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
						int playerType = 2;
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
						
						// The seek bar position in milliseconds is sent as the start point and
						// stored as the item's position in the cache.
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
						if(audioCacheService != null) {
							audioCacheService.putInt(currentItem.getUri(), seekTo);
						}
						
						showCacheState(CacheState.PLAYING);
						startAndBindAudio(playIntent);
					} else { 
						if(!currentItem.getTrackType().isLiveStream()) {
							if(currentItem.isDownloadable()) {
								if(audioCacheService != null) {
									if(audioCacheService.isLoaded(currentItem.getUri())){
										Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
										int playerType = 2;
										playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
										
										int seekTo = getSeekPosition();
										playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
										audioCacheService.putInt(currentItem.getUri(), seekTo);
										// A cached item that the service is still streaming keeps
										// the STREAMING label instead of PLAYING.
										if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
											showCacheState(CacheState.STREAMING);
										} else {
											showCacheState(CacheState.PLAYING);
										}
										startAndBindAudio(playIntent);
									} else {
										// STREAM mode plays an item that is not yet cached
										// straight from its URI; any other mode starts a download
										// further down.
										if(mode == PlayMode.STREAM) {
											Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
											playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", currentTrack);
											int playerType = 2;
											playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
											
											int seekTo = getSeekPosition();
											playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
											audioCacheService.putInt(currentItem.getUri(), seekTo);
											// If the service already plays this file from the
											// cache, PLAYING is shown instead of STREAMING.
											if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
												showCacheState(CacheState.PLAYING);
											} else {
												showCacheState(CacheState.STREAMING);
											}
											startAndBindAudio(playIntent);
										} else {
											// isDownloadable is false while the item is queued,
											// downloading, downloaded or playing, so no second
											// download starts for it.
											if(isDownloadable(currentItem.getUri())) {
												String fromUriString = currentItem.getUri();
												
												if(fromUriString != null && fromUriString.length() > 0) {
													if(StorageUtils.isExternalStorageAvailable()) {
														// Remember the seek position before the download starts
														audioCacheService.putInt(currentItem.getUri(), getSeekPosition());
														// Same arguments as the Download and play context
														// item; a false result only shows a toast.
														boolean downloadStarted = audioCacheService.download(fromUriString, false, true);
														if(!downloadStarted) {
															android.widget.Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
														}
													} else {
														android.widget.Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
													}
												}
											}
										}
									}
								} else {
									android.widget.Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows exactly one of the two buttons and gives the container the listener of the visible
	 * button, so tapping it pauses while playing and plays otherwise.
	 */
	void showPlayPauseButtons(boolean playing) {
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
	 * True only with a bound cache service and a state outside QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING; PAUSED or NONE gives true, an unbound cache gives false.
	 */
	private boolean isDownloadable(String uriString){
		boolean result = false;
		
		if(audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(uriString);
			result = (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
		}
		
		return result;
	}
	
	/**
	 * True when the service's playlist matches this playlist; the track index and whether audio is
	 * actually playing are not checked.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean result = false;
		
		if(audioService != null) {
			result = (playlist != null && playlist.matches(audioService.getPlaylist()));
		}
		
		return result;
	}
	
	/**
	 * True for QUEUED or DOWNLOADING; false when the cache service is not bound.
	 */
	private boolean isQueued(String uriString){
		boolean result = false;
		
		if(audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(uriString);
			result = (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
		}
		
		return result;
	}
	
	/**
	 * Like isCurrentTrackPlaying, but the service's track index must also equal the shown track.
	 */
	private boolean isCurrentTrackActive(){
		boolean result = false;
		
		if(audioService != null) {
			result = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
		}
		
		return result;
	}
	
	/**
	 * A null or empty URI never matches, so an empty getCurrentUri result is not taken as a match
	 * for a broadcast without a file.
	 */
	final boolean isCurrentFile(String uriString) {
		boolean result = false;
		
		if(uriString != null && uriString.length() > 0 && uriString.equals(getCurrentUri())) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Only pauses when the service plays this playlist at the shown index; the PAUSED state is
	 * stored in the cache before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if(audioService != null) {
			if(isCurrentTrackPlaying() && audioService.getTrackIndex() == currentTrack) {
				if(audioCacheService != null) {
					audioCacheService.putState(getCurrentUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class));
			}
		}		
	}

	/**
	 * Finds the status view on first use and sets free text, as used for errors, buffering and
	 * download progress.
	 */
	final void setStatusText(String text) {
		if(statusText == null){
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(text);
		}
	}
		
	/**
	 * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition(){
		int result = 0;
		
		if(getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	/**
	 * Does nothing while the cache service is unbound.
	 */
	final void updateStatusFor(String uriString) {
		if(audioCacheService != null) {
			CacheState cacheState = audioCacheService.getState(uriString);
			showCacheState(cacheState);
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item; callers
	 * compare broadcast URIs against it.
	 */
	final String getCurrentUri() {
		String result = "";
		
		if(playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if(item != null) {
				result = item.getUri();
			}
		}
		
		return result;
	}
	
	/**
	 * Positions are milliseconds. A stored value of 0 or less resets the seek bar and the time
	 * text.
	 */
	final void restoreCachedPosition(String uriString) {
		// Without a bound cache service neither the seek bar nor the time changes.
		if(audioCacheService != null) {
			int position = audioCacheService.getInt(uriString);
			if(position > 0) {
				if(getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatDurationMillis(position));
				}
				
			} else {
				resetSeekBar();
			}
		}
	}
	
	/**
	 * Shows the go-to-current-track item only when the service is bound, a track is shown, the
	 * playlists match and the playlist's current index differs from the shown one. Example:
	 * playlist at index 3 while index 1 is shown makes it visible. The menu is invalidated only
	 * when visibility changes.
	 */
	final void updateMenuItems() {
		if(goToTrackItem != null) {
			boolean wasVisible = goToTrackItem.isVisible();
			// By default, hide the item:
			boolean isVisible = false;
	    	if(audioService != null) {
	    		if(currentTrack != -1 && isCurrentTrackPlaying() && (playlist == null || playlist.getCurrentIndex() != currentTrack)) {
	    			isVisible = true;
	    		}
	    	}
	    	if(wasVisible != isVisible) {
	    		goToTrackItem.setVisible(isVisible);
	    		// Prompt the system to update the visible state:
	    		invalidateOptionsMenu();
	    	}
		}
	}

	private void setTotalTime(String totalTimeString) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null){
			totalTimeText.setText(totalTimeString);
		}
	}
	
	/**
	 * Same visibility rules as onPrepareOptionsMenu, but applied directly and invalidating the
	 * options menu only when some item changed.
	 */
	final void updateMenuVisibility(){
        // Update menu item visibility, show download / cache specific menu items only for /
        // audio which supports cache
    	if(audioCacheService != null && playlist != null) {
    		final String uriString = getCurrentUri();
    		final AudioItem currentItem = playlist.getItem(currentTrack);
    		
    		// Cache items apply only to downloadable items that are not loaded yet; delete uses
    		// the opposite loaded check.
    		final boolean cacheEnabled = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isLoaded(uriString);
	    	MenuItem item = downloadItem;
	    	boolean requiresInvalidation = false;
	    	if(item != null) {
	    		boolean wasVisible = item.isVisible();
	    		boolean shouldShow = cacheEnabled && isDownloadable(uriString);
	    		if(wasVisible != shouldShow) {
	    			item.setVisible(shouldShow);
	    			requiresInvalidation = true;
	    		}
	    	}
	    	item = cancelDownloadItem;
	    	if(item != null) {
	    		boolean wasVisible = item.isVisible();
	    		// Cancel appears here only while the state is DOWNLOADING.
	    		boolean shouldShow = cacheEnabled && audioCacheService != null && audioCacheService.getState(uriString) == CacheState.DOWNLOADING;
	    		if(wasVisible != shouldShow) {
	    			item.setVisible(shouldShow);
	    			requiresInvalidation = true;
	    		}
	    	}
	    	item = deleteItem;
	    	if(item != null) {
	    		boolean wasVisible = item.isVisible();
	    		boolean shouldShow = currentItem != null && currentItem.isDownloadable() && audioCacheService.isLoaded(getCurrentUri());
	    		if(wasVisible != shouldShow) {
	    			item.setVisible(shouldShow);
	    			requiresInvalidation = true;
	    		}
	    	}
	    	if(requiresInvalidation) {
	    		invalidateOptionsMenu();
	    	}
    	} else {
    		boolean requiresInvalidation = false;
    		
    		MenuItem item = downloadItem;
    		if(item != null && item.isVisible()) {
    			item.setVisible(false);
    			requiresInvalidation = true;
    		}
    		item = cancelDownloadItem;
    		if(item != null && item.isVisible()) {
    			item.setVisible(false);
    			requiresInvalidation = true;
    		}
    		item = deleteItem;
    		if(item != null && item.isVisible()) {
    			item.setVisible(false);
    			requiresInvalidation = true;
    		}
    		
			if(requiresInvalidation) {
	    		invalidateOptionsMenu();
	    	}
    	}
	}
	
	/**
	 * Finds the current time view on first use.
	 */
	final void setCurrentTime(String currentTimeString) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null){
			currentTimeText.setText(currentTimeString);
		}
	}

	/**
	 * Puts progress to 0 and the time to 0:00, looking the seek bar up again if onStop cleared it.
	 */
	final void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks up the seek bar again, since onStop clears it. When the service is prepared on
	 * the shown track, range, progress and total come from the service; otherwise the position
	 * stored in the cache is shown. In both cases the seek listener is reattached and the buttons
	 * follow whether this track plays. Nothing happens while the service is unbound.
	 */
	final void syncPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			final boolean currentPlaylistEnabled = playlist != null && playlist.matches(audioService.getPlaylist());
			final boolean currentTrackEnabled = currentPlaylistEnabled && audioService.getTrackIndex() == currentTrack;
			
			if(audioService.isPrepared() && currentTrackEnabled) {
				// Service duration and position are in milliseconds, matching
				// restoreCachedPosition.
				seekBar.setMax(audioService.getDuration());
				final int currentPosition = audioService.getPosition();
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");					
				}
				
				final int trackDuration = audioService.getDuration();
				if(trackDuration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(trackDuration));
				} else {
					setTotalTime("0:00");	
				}
				
				if(audioService.isPlaying()) {
					// Schedules the first position update one second later, only while the service
					// is playing.
					seekBar.postDelayed(positionUpdater, 1000);
				}
					
			} else {
				AudioItem currentItem = null;
				if(playlist != null) {
					currentItem = playlist.getItem(currentTrack);
				}
				// Otherwise falls back to the stored position, for example 30000 shows 30 seconds
				// into the track.
				if(audioCacheService != null && currentItem != null) {
					final int position = audioCacheService.getInt(currentItem.getUri());
					if(position > 0) {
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
			
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener7(this));
			// The pause button is shown only when the service plays and it is the shown track.
			showPlayPauseButtons(audioService.isPlaying() && currentTrackEnabled);
		}
	}

	/**
	 * Starts the blinking shown while paused.
	 */
	final void startSpinner() {
		if(spinner != null) {
			spinner.start();
		}
	}
	
	/**
	 * Stops blinking only once the time view is known, then forces that view visible since
	 * blinking may have hidden it.
	 */
	final void stopSpinner() {
		if(spinner != null && currentTimeText != null) {
			spinner.stop();
			currentTimeText.setVisibility(android.view.View.VISIBLE); // Make sure the time is visible, which might have been hidden by blinking
		}
	}
	
	/**
	 * Tells ActivityTracker that the user left explicitly, then finishes instead of calling the
	 * default back handling.
	 */
	@Override
	public void onBackPressed() {
		// Inform the activity tracker that we're leaving this activity explicitly
		ActivityTracker.onBackPressed(this);
		// Finish the current activity
		finish();
	}
	
	/**
	 * Handles the ids added in onCreateContextMenu; all actions act on the shown item through
	 * getCurrentUri.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case 11: // Download and play
			{
				// Calls the bound cache service directly; otherwise the same request goes to
				// AudioCacheService as a DOWNLOAD intent with AUTOPLAY true.
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, true);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
					
					startService(cacheIntent);
				}
				break;
			}
			case 12: // Download
			{
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					
					startService(cacheIntent);
				}
				break;
			}
			case 13: // Cancel download
			{
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			case 14: // Stream
			{
				playMode(PlayMode.STREAM);
				break;
			}
			case 15: // Play
			{
				// Plays with the preferred mode read in onStart, unlike Stream which always forces
				// STREAM.
				playMode(playMode);
				break;
			}
			case 16: // Pause
			{
				// Pause is sent only when the service is on this playlist and the shown track.
				if(isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			}
			case 17: // Stop
			{
				// Stop only requires the same playlist, so it also stops another track of this
				// playlist.
				if(isCurrentTrackPlaying()) {
					startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
			}
			case 18: // Rewind
			{
		    	// Seeks the service to 0 and stores 0 for the playlist's current item; the seek
		    	// bar is reset only when that is also the shown track.
		    	if(isCurrentTrackPlaying()) {
	    			audioService.seekTo(0);
	    			if(audioCacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if(currentItem != null) {
	    					audioCacheService.putInt(currentItem.getUri(), 0);
	    				}
    				}
	    			
		    		if(getSeekBar() != null && isCurrentTrackActive()) {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
		    	}
				break;
			}
			case 19: // Delete
			{
				// Without a bound cache service the deletion is sent as a DELETE intent.
				if(audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					
					startService(cacheIntent);
				}
				break;
			}
			default:
			{
				// Unknown ids go to the default handling, whose result is returned.
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}
	
	/**
	 * Sets up layout, button listeners and context menus, theme title and volume stream; the
	 * playlist and track are read again in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast6541);
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, pause button or button container opens the context
			// menu built in onCreateContextMenu.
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
		
		if(buttonsView != null){
			registerForContextMenu(buttonsView);
		}
		
		if(appId == -1) {
			appId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6541");
		}
		
		ActionBar bar = this.getSupportActionBar();
		if(bar != null){
	    	ThemeHelper.setHomeEnabled(bar, true);
	    	// A theme index of 0 or more gives the theme's name as title; otherwise the app name
	    	// is used.
	    	if(appId >= 0) {
				ThemeHelper.setTitle(bar, ThemeHelper.getThemeName(this, appId));
			} else {
				ThemeHelper.setTitle(bar, getString(R.string.app_name));
			}
		}
		
		final android.view.View frostView = findViewById(R.id.background_frosting);
		if(frostView != null) {
			frostView.setBackgroundColor(0x7F333333);
		}

		if(savedInstanceState != null){
			// The saved track is restored so onStart shows the same item after recreation.
			currentTrack = savedInstanceState.getInt("Track");
			
			if(playlist != null){
				if(currentTrack != -1) {
					showTrack(currentTrack);
				}
			}
		}
		
		if(playlist != null) {
			if(currentTrack == -1) {
				Intent intent = getIntent();
				if(intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = intent.getParcelableExtra("PLAYLIST");
					showTrack(track);
				}
			}
		}
		
		ActivityTracker.onCreate(this);
		
    	// Hardware volume keys adjust the music stream while this activity is shown.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Builds the menu only when the cache service is bound and a playlist exists. Downloadable
	 * items not yet loaded get download, cancel, stream, pause and stop entries as their state
	 * allows; other items get play, pause and stop. Rewind follows a non-zero seek bar and delete
	 * follows a loaded file.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
	    	// Show download / cache specific menu items only for /
	    	// audio which supports cache
	    	if(audioCacheService != null && playlist != null) {
	    		AudioItem currentItem = playlist.getItem(currentTrack);
	    		if(currentItem != null && currentItem.isDownloadable() && !audioCacheService.isLoaded(getCurrentUri())) {
	    			// Download entries appear only when no download is queued or running and the
	    			// file is not playing or downloaded.
	    			if(isDownloadable(getCurrentUri())) {
	        			addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
	    				addMenuItem(menu, 12, R.string.podcast_context_menu_download);
	    			}
	    			if(isQueued(getCurrentUri())) {
	    				addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
	    			}
	    			
					String uriString = getCurrentUri();
					boolean notStreaming = true;
					
					CacheState state = null;
					if(audioCacheService != null) {
						state = audioCacheService.getState(uriString);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						if((state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED)) {
							notStreaming = false;
						}
					}
					if(notStreaming) {
						addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
					}
					
					if(isCurrentTrackActive() && audioService.isPlaying()) {
	        			addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
					}
	
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())){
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
					} else if(!isCurrentTrackActive() || !audioService.isPlaying()) {
	    				addMenuItem(menu, 15, R.string.podcast_context_menu_play);
					}
				}
				
				// Rewind is offered only when the bar is past the start.
				if(seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
				}
				if(audioCacheService.isLoaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
				}
	    	}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			case 0: {
			    dialog = DialogFactory.create(this);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflates the menu and keeps the items that the update methods show and hide.
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	goToTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

    	// Builds the text for the share intent from the shown item: title, then author, album and
    	// date in parentheses as available, then the URI. Example with author and album but no
    	// date: listening_to text, title, "(author, album)" and the URI.
    	if(this.shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
		        final ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		        shareActionProvider.setHistoryFileName("share_history.xml");
		        
		        String extraText = "";
				final String listeningToText = getString(R.string.listening_to);
				String pageTitle = getTitle().toString();
				
				Playlist playlist = null;
        		playlist = this.playlist;
        		if(playlist != null) {
        			AudioItem currentItem = playlist.getItem(currentTrack);
            		if(currentItem != null) {
            			extraText = listeningToText + " " + currentItem.getTitle();
        				final String author = currentItem.getArtist();
	        			final String performer = currentItem.getAlbum();
	        			final String date = currentItem.getDate();
	        			
						final boolean hasAuthor = author != null && author.length() > 0;
	        			final boolean hasPerformer = performer != null && performer.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
	        			
	        			if(hasAuthor || hasPerformer || hasDate) {
	        				extraText += " (";
	        				if(hasAuthor){
	        					extraText += author;
	        					if(hasPerformer){
	        						extraText += ", " + performer;
	        					}
	        					if(hasDate){
	        						// An unreadable date is left out rather than shown raw.
	        						Date parsedDate = DateParser.parse(date);
	        						if(parsedDate != null){
	        							CharSequence dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					extraText += ", " + dateString;
	        					}
	        				}
	        				}else if(hasPerformer){
	        					extraText += performer;
	        					if(hasDate){
	        						Date parsedDate = DateParser.parse(date);
	        						if(parsedDate != null){
	        							CharSequence dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					extraText += ", " + dateString;
	        					}
	        				}
	        				}else if(hasDate){
        						Date parsedDate = DateParser.parse(date);
        						if(parsedDate != null){
	        						CharSequence dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					extraText += dateString;
        						}
	        				}
	        				extraText += ")";
	        			}
            			extraText += " ";
                		extraText += currentItem.getUri();
            		}
        		} else {
        			extraText = listeningToText;
        			extraText += " " + pageTitle;
        		}
    			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
		        shareActionProvider.setIntent(shareIntent);
			}
    	} else {
			menu.removeItem(R.id.share);
    	}

    	// Theme styling is applied after all items are present or removed.
    	ThemeHelper.applyMenuTheme(inflater, menu, true);
    		    	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
	    if(frostingView != null) {
	    	frostingView.setImageDrawable(null);
	    	frostingView.setBackgroundDrawable(null);
	    	frostingView = null;
	    }		
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		if(intent != null){
			// The activity might be dormant, use the new data and show the item immediately
	    	setIntent(intent);
			
			Playlist playlist_obj = (Playlist)intent.getParcelableExtra("PLAYLIST");
			if(playlist_obj != null) {
				playlist = playlist_obj;
			}
			
			final int track = intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1){
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) {
			case R.id.stop:
			{
				if(isCurrentTrackPlaying()) {
		    		// Stop only requires the service to be on this playlist.
		    		startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
				}
				break;
			}
			case R.id.preferences:
			{
				Intent settings_intent = new Intent(this, PodcastPreferences.class);
				startActivity(settings_intent);
				break;
			}
	    	case R.id.download:
	    	{
       			if(audioCacheService != null) {
       				audioCacheService.download(getCurrentUri(), false, false);
       			} else {
       				Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					
					startService(cacheIntent);
       			}
				break;
	    	}
	    	case R.id.cancel_download:
	    	{
	    		if(audioCacheService != null) {
    				audioCacheService.cancelDownload(getCurrentUri());
    			}
	    		break;
	    	}
			case R.id.goto_current_track:
			{
	    		if(playlist != null) {
	    			// Jumps to the playlist's current index, or shows a toast when there is no
	    			// current track or no playlist.
	    			final int currentTrack = playlist.getCurrentIndex();
	    			if(currentTrack != -1){
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}	    			
				break;
			}
			case R.id.rewind:
			{
		    	// Same rewind steps as the context menu item 18.
		    	if(isCurrentTrackPlaying()) {
	    			audioService.seekTo(0);
	    			if(audioCacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if(currentItem != null) {
	    					audioCacheService.putInt(currentItem.getUri(), 0);
	    				}
    				}
	    			
		    		if(getSeekBar() != null && isCurrentTrackActive()) {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		    		}
		    	}
				break;
			}
			case R.id.delete:
			{
				if(audioCacheService != null) {
					audioCacheService.deleteItem(getCurrentUri());
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
					
					startService(cacheIntent);
				}
				break;
			}
			default:
			{
				if(!ThemeHelper.handleMenuItem(this, item)) {
					result = super.onOptionsItemSelected(item);
				}
			}
		}
		return result;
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
    	// Update menu item enabled state
    	if(goToTrackItem != null) {
    		if(playlist != null && audioService != null) {
    			final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
    			final int currentTrack = playlist.getCurrentIndex();
    			goToTrackItem.setVisible(isCurrentPlaylist && currentTrack != -1 && currentTrack != this.currentTrack ? true : false);
    		}else{
    			goToTrackItem.setVisible(false);
    		}
    	}
        
        // Update menu item visibility, show download / cache specific menu items only for /
        // audio which supports cache
    	if(audioCacheService != null && playlist != null) {
    		String uriString = getCurrentUri();
    		
    		AudioItem currentItem = playlist.getItem(currentTrack);
    		final boolean cacheEnabled = currentItem != null && currentItem.isDownloadable() && !audioCacheService.isLoaded(uriString);
    		if(downloadItem != null) {
	    		downloadItem.setVisible(cacheEnabled && isDownloadable(uriString) ? true : false);
	    	}
    		if(cancelDownloadItem != null) {
	    		// Here cancel shows for both QUEUED and DOWNLOADING.
	    		cancelDownloadItem.setVisible(cacheEnabled && isQueued(uriString) ? true : false);
	    	}
    		if(deleteItem != null) {
    			deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCacheService.isLoaded(getCurrentUri()) ? true : false);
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
		outState.putInt("Track", currentTrack);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();
				
		if(playlist == null){
			Intent intent = getIntent();
			// Only the first start reads the playlist from the intent; later starts keep the
			// current one.
			playlist = intent.getParcelableExtra("PLAYLIST");
		}
		
    	if(playlist != null) {
    		if(currentTrack != -1){
        		showTrack(currentTrack);
    		} else { // Read the track number from the launching intent
    			final Intent intent = this.getIntent();		    		
    			if(intent != null) {
    				int track = intent.getIntExtra("TRACK_INDEX", -1);
    				if(track != -1){
    					showTrack(track);
	    			}
	    		}
	    	}
    	}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
	    // Binding is skipped while bound or while a bind is pending.
	    if(!audioBound && !audioBinding) {
	    	audioBinding = true; // This is not pretty
	    	
	        Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
	        int playerType = 2;
	        intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
	        bindService(intent, audioConnection, 1);
	    }	    
	    
	    // Binds the cache service with BIND_AUTO_CREATE so it is created if needed.
	    if(!cacheBound && !cacheBinding) {
	    	cacheBinding = true;
	    	
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if(audioServiceReceiver == null) {
			// Playback broadcasts: state, now playing text, position, track change and error.
			IntentFilter uiIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			uiIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if(audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, uiIntentFilter);
			}
	    }
	    
	    if(fileDownloaderReceiver == null) {
			// Download progress, finish, cancel and error broadcasts, all filtered by the shown
			// URI in the receiver.
			IntentFilter uiIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			uiIntentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			uiIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null) {
				this.registerReceiver(fileDownloaderReceiver, uiIntentFilter);
			}
	    }
	    
	    if(audioCacheReceiver == null) {
			// Cache broadcasts for loading, downloading, results, deletion, cancellation, errors
			// and status changes.
			final IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null) {
				this.registerReceiver(audioCacheReceiver, cacheIntentFilter);
			}
	    }
	    
    	syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves the cache to the same file name that the LOADED broadcast is checked against; this
		// happens before unbinding, since afterwards audioCacheService is null.
		super.onStop();
		
    	if(audioCacheService != null) {
    		audioCacheService.saveCache("Podcast6541_cache.dat");
    	} else {
    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6541_cache.dat"); 
    		startService(intent);
    	}
    	
        // Unbinding also nulls the service and clears both flags so the next onStart binds again.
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
        	audioCacheService = null;
        }
        
        // Unregistered and nulled so onStart registers fresh receivers.
        if(audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if(fileDownloaderReceiver != null) {
	    	unregisterReceiver(fileDownloaderReceiver);
	    	fileDownloaderReceiver = null;
	    }
	    
	    if(audioCacheReceiver != null) {
	    	unregisterReceiver(audioCacheReceiver);
	    	audioCacheReceiver = null;
	    }
	    
	    // Drop the cached view references
	    if(statusText != null) {
	    	statusText = null;
	    }
	    
	    if(seekBar != null) {
	    	seekBar = null;
	    }
	    
	    // Inform the activity tracker that the activity was stopped
	    ActivityTracker.onStop();
	}

	/**
	 * Reacts to AudioCacheService broadcasts; apart from LOADED, each action is applied only when
	 * its URI equals the shown item's URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6541_Episode episode;

		public AudioCacheServiceReceiver(Podcast6541_Episode episode) {
			this.episode = episode;
	    }
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcastAction = intent.getAction();
			if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(broadcastAction)) {
				final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				// Only a load of this activity's cache file refreshes the menu items.
				if(file != null && file.equals("Podcast6541_cache.dat")) {
					episode.updateMenuVisibility();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction)) {
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					episode.updateMenuVisibility();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) 
					|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction)) {
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuVisibility();
				
					// If the download was started by the 'Download and Play' button, play automatically after download
					if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
						if(episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
					
						// Show status as playing for the downloaded item
						episode.showCacheState(CacheState.PLAYING);
						if(episode.audioCacheService != null && episode.playlist != null) {
							// -1 means the audio service is unbound or on another track. Then only the
							// state is stored and any saved position is left as it was.
							int seekPosition = -1;
							// The position is taken from the service only when it is prepared and
							// on the same URL.
							if(episode.audioService != null && episode.audioService.isPrepared() && uriString.equals(episode.audioService.getCurrentUrl())) {
								seekPosition = episode.audioService.getPosition();
							}
						
				    		// Use the same seek position when putting the state in cache as well
				    		if(seekPosition != -1) {
				    			// Stores position and state together so the saved position matches
				    			// the state change.
				    			episode.audioCacheService.putItemWithState(uriString, seekPosition, CacheState.PLAYING);
				    		} else {
				    			episode.audioCacheService.putState(uriString, CacheState.PLAYING);
				    		}
						}
			        
						// Play the currently selected track
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					
						int playerType = 2;
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
						episode.startAndBindAudio(playIntent);
					} else {
						// Show status as downloaded for the downloaded item
						episode.showCacheState(CacheState.DOWNLOADED);
					
						if(episode.audioCacheService != null && episode.playlist != null) {
							int seekPosition = -1;
							if(episode.audioService != null && episode.audioService.isPrepared() && uriString.equals(episode.audioService.getCurrentUrl())) {
								seekPosition = episode.audioService.getPosition();
							}
						
				    		// Use the same seek position when putting the state in cache as well
				    		if(seekPosition != -1) {
				    			episode.audioCacheService.putItemWithState(uriString, seekPosition, CacheState.DOWNLOADED);
				    		} else {
				    			episode.audioCacheService.putState(uriString, CacheState.DOWNLOADED);
				    		}
						}
					}
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(broadcastAction)) {
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					// The deleted message is shown and a CacheStateUpdater is posted 4500 ms
					// later.
					episode.setStatusText(context.getString(R.string.status_deleted));
		    		if(episode.handler != null) {
		    			episode.handler.postDelayed(new CacheStateUpdater(this), 4500);
		    		}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(broadcastAction)) {
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					episode.showCacheState(CacheState.CANCELLED);
					episode.updateMenuVisibility();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(broadcastAction)) {
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0){
						episode.setStatusText("Error: " + errorMessage);
					}else {
						episode.showCacheState(CacheState.ERROR);
					}
					episode.updateMenuVisibility();
				}
			} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction)) {
		    	// This action carries its URI in the FILE extra, not FROM_URI.
		    	String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
		    	if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())) {
		        	String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
		        	if(stateString != null) {
		        		// valueOf throws IllegalArgumentException for a name that is not a
		        		// CacheState.
		        		final CacheState state = CacheState.valueOf(stateString);
		        		episode.showCacheState(state);
		        		episode.updateMenuVisibility();
		        	}
		    	}
		    }
		}
	};

	/**
	 * Reacts to AudioService broadcasts for state, position, track changes and errors.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast6541_Episode episode;

		public AudioServiceReceiver(Podcast6541_Episode episode) {
			this.episode = episode;
	    }
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcastAction = intent.getAction();
			if("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(broadcastAction)) {
		    	String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
				// The state is applied only for player type 2, when the playlist's current index
				// is the shown track and the broadcast item is that playlist's current item;
				// otherwise the controls are reset to stopped.
				if(playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameAs(episode.playlist.getCurrentItem())){
					final PlaybackState state = PlaybackState.valueOf(stateString);
						    		
					episode.showPlayPauseButtons(state == PlaybackState.Playing);
				
						if(state == PlaybackState.Playing) {
					    	episode.syncPlaybackUi();
							episode.stopSpinner();
							episode.showCacheState(episode.resolveCacheState(episode.getCurrentUri(), CacheState.PLAYING));
						} else if(state == PlaybackState.Paused) {
							episode.startSpinner();
							episode.showCacheState(CacheState.PAUSED);
						} else if(state == PlaybackState.Stopped) {
							episode.resetSeekBar();
							episode.stopSpinner();
							episode.showCacheState(episode.resolveCacheState(episode.getCurrentUri(), CacheState.STOPPED));
						} else if(state == PlaybackState.Preparing) {
							episode.stopSpinner();
							if(episode.playlist != null) {
								AudioItem trackItem = episode.playlist.getItem(episode.currentTrack);
								if(trackItem != null) {
									// Additionally, if the item is not cached, and we're playing from the network, display Buffering status
									if(trackItem.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(trackItem.getUri()))) {
										episode.setStatusText(episode.getString(R.string.buffering));
									}
								}
							}
						}
						
						// The go-to-track item is refreshed only when playback starts.
						if(PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
								episode.updateMenuItems();
						}
					} else {
						episode.resetSeekBar();
					
						episode.showPlayPauseButtons(false);
						episode.stopSpinner(); // Also makes the time visible again if it was blinking
					}
		    	} else if("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
		    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
		    		// Positions for other files are ignored; for the shown file the seek bar, time
		    		// and stored cache position all follow the broadcast.
		    		if(episode.isCurrentFile(uriString)) {
		    			final int seekPosition = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
		    			if(episode.getSeekBar() != null){
		    				episode.seekBar.setProgress(seekPosition);
							episode.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
		    			}
		    			// Also mark the current position in the audio cache
		    			if(episode.audioCacheService != null) {
		    				episode.audioCacheService.putInt(uriString, seekPosition);
		    			}
		    		}
		    	} else if("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
		    		// Nothing to update for the now playing text
		    	} else if("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
		    		final int track = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
		    		// The page follows the service to its new track only when the service plays
		    		// this playlist.
		    		if(track != episode.currentTrack && episode.isCurrentTrackPlaying()){
		    			episode.showTrack(track);
		    		}
		    	} else if("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(broadcastAction)){
		    		// Errors are shown only while the service is bound.
		    		if(episode.audioService != null) {
		    			episode.showCacheState(CacheState.ERROR);
		    		}
		    	}
		}
	};

	/**
	 * Reacts to download progress, cancellation and error broadcasts for the shown URI.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final Podcast6541_Episode episode;

		public FileDownloaderReceiver(Podcast6541_Episode episode) {
			this.episode = episode;
	    }
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcastAction = intent.getAction();
			if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(broadcastAction)){
				final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					final long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
					// With a known total the bar is sized in bytes and hidden once progress
					// reaches the total; 5 of 20 bytes stays visible, 20 of 20 hides it.
					if(totalBytes > 0) {
						episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));
						final int currentProgressBytes = FormatUtils.toInt(progressBytes); 
						final int totalProgressBytes = FormatUtils.toInt(totalBytes);
						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalProgressBytes);
							episode.downloadProgress.setProgress(currentProgressBytes);
							episode.downloadProgress.setVisibility(currentProgressBytes < totalProgressBytes ? View.VISIBLE : View.GONE);
						}
					} else {
						// With an unknown total only the downloaded size is shown, with one
						// decimal place.
						episode.setStatusText("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
					}
					episode.updateMenuVisibility();
				}
	    	} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(broadcastAction)) {
	    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					episode.showCacheState(CacheState.CANCELLED);
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuVisibility();
				}
	    	} else if("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(broadcastAction)) {
	    		final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
					final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A non-empty error message is shown as is; otherwise the ERROR label is used.
					if(errorMessage != null && errorMessage.length() > 0){
						episode.setStatusText("Error: " + errorMessage);
					}else {
						episode.showCacheState(CacheState.ERROR);
					}
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuVisibility();
				}
	    	}
		}
	};
}
