/*
 * Shows one episode from a playlist and runs its playback and download through two bound services,
 * a player service and an audio cache service. loadTrack fills the title, position label, date,
 * description, duration and status for an index, then matches the buttons and status to the
 * player's state. onStart binds both services and registers three broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them, so the service and receiver fields are null
 * outside that span. Each receiver checks that a broadcast concerns the track on screen and then
 * calls back into the activity's update methods. Playback requests go to the player service as
 * intents that carry the track index and the seek bar position.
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

public class Podcast6535_Episode extends SherlockActivity {
	/**
	 * Taken from the "PLAYLIST" intent extra in onStart, onCreate or onNewIntent; most methods
	 * return early or hide things while it is null.
	 */
	Playlist playlist;
	/**
	 * -1 means not looked up yet; onCreate resolves it once, and a negative result makes the
	 * action bar fall back to the app name.
	 */
	int themeId = -1;
	/**
	 * Index of the episode on screen, or -1 when none is chosen; saved as "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building the share text.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the plain play context item (id 15); onStart overwrites it with the default
	 * from PodcastPreferences.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Used by the cache receiver to post a delayed update after a deletion.
	 */
	final Handler handler = new Handler();
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundFrosting;
	
	/**
	 * Looked up on first use by the receivers and hidden once a download finishes, is cancelled or
	 * fails.
	 */
	ProgressBar downloadProgress;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Non-null only while the player service is bound; onStop sets it back to null.
	 */
	AudioService audioService;
	boolean audioBound;
	/**
	 * Set before bindService is called so that onStart does not bind again while the connection is
	 * still pending.
	 */
	private boolean audioBindRequested;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Attached to the play button and, while nothing plays, to the buttons container; the other
	 * listener takes the pause button and the container while playing.
	 */
	private ActionClickListener4 playClickListener = new ActionClickListener4(this);
	private PlayClickListener7 pauseClickListener = new PlayClickListener7(this);

	/**
	 * Non-null only while the cache service is bound; every use checks for null and many actions
	 * fall back to sending an intent instead.
	 */
	AudioCacheService audioCache;
	private ServiceConnection audioConnection = new EpisodeServiceConnection5(this);
	boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection = new EpisodeCacheConnection6(this);
	/**
	 * Started by showBufferingIndicator and stopped by hideBufferingIndicator.
	 */
	private ProgressSpinner bufferingIndicator = new ProgressSpinner(new BlinkRunnable4(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar finds the player playing this track.
	 */
	Runnable progressUpdater = new ProgressRunnable2(this);

	/**
	 * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
	 * each update method checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	boolean isActive;

    /**
     * Finds the seek bar on first call and caches it; callers then read the seekBar field
     * directly, which depends on this call having filled it. onStop clears the field, so the next
     * call looks the view up again.
     */
    final SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
   
    /**
     * The cache's state wins unless the cache is unbound or reports NONE. Example: cache says
     * DOWNLOADED and the default is PLAYING, giving DOWNLOADED; with no cache bound, the result is
     * PLAYING.
     */
    final CacheState resolveStatus(String uri, CacheState defaultState) {
    	CacheState state = CacheState.NONE;
		if (audioCache != null) {
			state = audioCache.getState(uri);
		}
    	if (state == CacheState.NONE) {
    		state = defaultState;
    	}
    	
    	return state;
    }
    
    /**
     * Shows the item at trackIndex and syncs the seek bar, menus, buttons and status with the
     * cache and the player. It does nothing without a playlist or an item at that index.
     */
    void loadTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// Stored only after the item is known to exist, so an index with no item keeps the
		// previous track on screen.
		this.trackIndex = trackIndex;

		String title = item.getTitle();
		String description = item.getDescription();
		
		// An empty or missing date leaves dateText empty, which hides the date view further down.
		String dateText = "";
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date date = DateParser.parse(item.getDate());
			
			Date now = new Date();
			// Parsed dates show as an abbreviated relative span from now with a minimum step of
			// 60000 ms, one minute; text DateParser cannot read is shown as it stands.
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(
						date.getTime(),
						now.getTime(),
						60000,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateText = item.getDate();
			}
		}
		
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The label is one-based: index 2 in a playlist of 10 gives the arguments 3 and 10.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (textView != null) {
				textView.setText(dateText);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			// A null description shows the no_description placeholder so that the text left from a
			// previous track does not stay.
			if (description != null) {
				textView.setText(description);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeader = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		if (artist != null && artist.length() > 0) {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
	
		
		// Status comes first from the cache; the player branch below may then overwrite it.
		updateStatusFor(item.getUri());


		// The seek bar max is the item's duration times 1000, matching the millisecond positions
		// set elsewhere: 90 becomes 90000. A zero duration leaves the previous max and total text.
		if (item.getDuration() > 0) {
			setTotalTime(FormatUtils.formatDuration(item.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		// Moves the seek bar to the position saved in the cache for this URI, or to 0:00.
		updateProgressFor(item.getUri());
		
		updateGotoCurrentItem();
		updateDownloadMenu();
		
		// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a reloaded track shows
		// the same buttons and status the broadcast would give it.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				showBufferingIndicator();

				CacheState cacheState = resolveStatus(getCurrentUri(), CacheState.PLAYING);
				setStatus(cacheState);
			} else if (state == PlaybackState.Paused) {
				hideBufferingIndicator();
				setStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				showBufferingIndicator();

				CacheState cacheState = resolveStatus(getCurrentUri(), CacheState.STOPPED);
				setStatus(cacheState);
			} else if (state == PlaybackState.Preparing) {
				showBufferingIndicator();

				// The buffering text appears only for a downloadable item that the cache has not
				// loaded; cached and local items keep their status.
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(this.trackIndex);
					if (currentItem != null) {
						if (currentItem.isDownloadable() && (audioCache == null || !audioCache.isLoaded(currentItem.getUri()))) {
	        				setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		String theme = ThemeHelper.getThemeName(this, themeId);
		if (theme == null) {
			theme = "null";
		}
	}

	/**
	 * startService always delivers the intent's action to the service; binding happens only when
	 * not yet bound, and an already bound service just gets a seek bar refresh.
	 */
	void bindAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Skips ids already in the menu, so the same item is never listed twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}
	
    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    void setStatus(CacheState state) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}

    	if (statusText != null) {
    		if (state != CacheState.STOPPED && state != CacheState.READY) {
    			statusText.setText(state.getLabel(this));
    		} else {
    			statusText.setText("");
    		}
    	}
    }

	/**
	 * Picks how to play the shown track: local files and assets play at once; live streams and
	 * non-downloadable items do nothing; cached items play from the cache; in STREAM mode remote
	 * items stream; otherwise a download with autoplay starts. Each play path sends the seek bar
	 * position and stores it in the cache first.
	 */
	void startPlayback(PlayMode playMode)
	{
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The service is given the playlist and told to autoplay before the branches below,
		// including those that return without sending a play intent.
		if (audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.prepare();
	        audioService.setAutoPlay(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		// These items are played directly, without going through the cache.
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			// The seek bar position in milliseconds is sent as SEEK_TO and also saved in the
			// cache, so a later reload resumes from the same point.
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
			
			if (audioCache != null) {
				audioCache.putInt(item.getUri(), seekTo);
			}
			
			setStatus(CacheState.PLAYING);
			
			// Routed through bindAudioService so the intent reaches the service whether it is
			// bound yet or not.
			bindAudioService(playIntent);
			
			return;
		}
		
		if (item.getTrackType().isLiveStream()) {
			return;
		}
		
		if (!item.isDownloadable()) {
			return;
		}
		
		// Every path past this point needs the cache, so a missing binding stops here with an
		// error toast.
		if (audioCache == null) {
			Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioCache.isLoaded(item.getUri())) {
			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
			
			audioCache.putInt(item.getUri(), seekTo);
			
			// Shows STREAMING when the service is already streaming this same track, otherwise
			// PLAYING.
			if (null != audioService && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
				setStatus(CacheState.STREAMING);
			} else {
				setStatus(CacheState.PLAYING);
			}
			bindAudioService(playIntent);
			return;
		}
		
		if (playMode == PlayMode.STREAM) {
			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
			
			audioCache.putInt(item.getUri(), seekTo);
			
			// The reverse of the cached case: PLAYING when the service already plays this track
			// from the cache, otherwise STREAMING.
			if (null != audioService && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
				setStatus(CacheState.PLAYING);
			} else {
				setStatus(CacheState.STREAMING);
			}
			bindAudioService(playIntent);
			
			return;
		}
		
		// Starts a download only when the cache does not already have the item queued,
		// downloading, downloaded or playing; the arguments match the download-and-play context
		// item (id 11).
		if (canDownload(item.getUri())) {
			String uri = item.getUri();
			if (uri != null && uri.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCache.putInt(item.getUri(), getSeekPosition());
					boolean didStart = audioCache.download(uri, false, true);
					if (!didStart) {
						Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Exactly one of play and pause is visible, and the container's click goes to the listener
     * that matches the visible button.
     */
    void updateButtons(boolean isPlaying) {
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	
    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    	}
    	
    	if (playButton != null) {
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    	}
    }
	
    /**
     * False while the cache is unbound; otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, NONE included.
     */
    private boolean canDownload(String uri) {
    	boolean canDownload = false;
    	
		if (audioCache != null) {
			CacheState state = audioCache.getState(uri);
			
			if (state != CacheState.QUEUED &&
					state != CacheState.DOWNLOADING &&
	    			state != CacheState.DOWNLOADED &&
	    			state != CacheState.PLAYING) {
				canDownload = true;
			}
		}
		
		return canDownload;
    }
    
    /**
     * True when the player holds this same playlist, whatever track it is on; compare
     * isCurrentTrackActive, which also requires the index to match.
     */
    private boolean isCurrentTrackLoaded() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		if (playlist.matches(audioService.getPlaylist())) {
			return true;
		}
		
		return false;
    }
    
    /**
     * False while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
    	boolean isQueuedOrDownloading = false;
    	
		if (audioCache != null) {
			CacheState state = audioCache.getState(uri);
			
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				isQueuedOrDownloading = true;
			}
		}
		
		return isQueuedOrDownloading;
    }
    
    /**
     * True only when the player holds this playlist and is on the index shown here.
     */
    private boolean isCurrentTrackActive() {
		if (audioService == null || playlist == null) {
			return false;
		}
		
		if (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
			return true;
		}
		
		return false;
    }
    
    /**
     * An empty or null URI never matches, so the empty string that getCurrentUri returns when
     * nothing is loaded is never taken as the current track.
     */
    final boolean isCurrentTrack(String uri)
    {
    	if (uri == null || uri.length() <= 0) {
    		return false;
    	}
    	
    	String currentUri = getCurrentUri();
    	return uri.equals(currentUri);    	
    }
    
    /**
     * Pauses only when the player is on the shown track; the cache is marked PAUSED before the
     * PAUSE intent is sent.
     */
    final void pausePlayback()
    {
		if (audioService == null || playlist == null) {
			return;
		}
		
		boolean isCurrentTrackActive = false;
		if (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
			isCurrentTrackActive = true;
		}

		if (isCurrentTrackActive) {
    		if (audioCache != null) {
    			audioCache.putState(getCurrentUri(), CacheState.PAUSED);
    		}
			Intent pauseIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
			startService(pauseIntent);
		}
    }
    
    final void setStatusText(String status) {
    	if (statusText == null) {
    		statusText = (TextView)findViewById(R.id.status_text);
    	}
    	if (statusText != null) {
    		statusText.setText(status);
    	}
    }
    
    /**
     * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
    	int seekTo = 0;
    	
    	if (getSeekBar() != null) {
    		seekTo = seekBar.getProgress();
    	}
    	
    	return seekTo;
    }
    
    /**
     * With the cache unbound nothing changes and the previous status text stays.
     */
    final void updateStatusFor(String uri) {
    	if (audioCache != null) {
    		CacheState state = audioCache.getState(uri);
    		
    		setStatus(state);
    	}
    }
    
    /**
     * Returns the empty string when there is no playlist or no item at trackIndex.
     */
    final String getCurrentUri() {
    	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    	return item != null ? item.getUri() : "";
    }
    
    /**
     * Only a saved position above 0 is applied. 0 or nothing saved resets the seek bar to the start.
     */
    final void updateProgressFor(String uri) {
    	// Does nothing while the cache is unbound, leaving the seek bar as it is.
    	if (audioCache != null) {
    		int seekTo = audioCache.getInt(uri);
    		
    		if (seekTo > 0) {
    			if (getSeekBar() != null) {
    				seekBar.setProgress(seekTo);
    				
    				setCurrentTime(FormatUtils.formatDurationMillis(seekTo));
    			}
    		} else {
    			resetProgress();
    		}
    	}
    }    
    
	/**
	 * The go-to-current item shows when the player holds this playlist and the playlist's current
	 * index differs from the one shown. The menu is invalidated only when visibility actually
	 * changes, so repeated calls cost nothing.
	 */
	final void updateGotoCurrentItem() {    	
		if (gotoCurrentTrackItem != null) {
			boolean oldValue = gotoCurrentTrackItem.isVisible(); 
			boolean newValue = 
					audioService != null
						&& trackIndex != -1
						&& isCurrentTrackLoaded()
						&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);

			if (oldValue != newValue) {
				gotoCurrentTrackItem.setVisible(newValue);
				invalidateOptionsMenu();
			}
		}
	}
	
    private void setTotalTime(String duration) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(duration);
    	}
    }
    
	/**
	 * Sets the download, cancel and delete items from the cache state of the shown track and
	 * invalidates the menu once if any of them changed. Download needs a remote, not yet loaded
	 * item that canDownload allows; cancel shows only while the state is DOWNLOADING; delete shows
	 * when the remote item is loaded.
	 */
	final void updateDownloadMenu() {
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			
	    	AudioItem item = playlist.getItem(trackIndex);
	    	
	    	boolean updated = false;
	    	boolean isRemote = item != null ? item.isDownloadable() : false;
	    	boolean downloadEnabled = audioCache != null && !audioCache.isLoaded(uri);

	    	if (downloadItem != null) {
	    		boolean oldValue = downloadItem.isVisible();
	    		boolean newValue =
    				isRemote &&
    				downloadEnabled &&
        			canDownload(uri);
	    		if (oldValue != newValue) {
	    			downloadItem.setVisible(newValue);
					updated = true;
	    		}
	    	}

	    	if (cancelDownloadItem != null) {
	    		boolean oldValue = cancelDownloadItem.isVisible();
	    		boolean newValue = 
	    			isRemote &&
	    			downloadEnabled &&
		    		audioCache != null &&
		    		audioCache.getState(uri) == CacheState.DOWNLOADING;
	    		if (oldValue != newValue) {
	    			cancelDownloadItem.setVisible(newValue);
					updated = true;
	    		}
	    	}
	    	
	    	if (deleteItem != null) {
	    		boolean oldValue = deleteItem.isVisible();
	    		boolean newValue = isRemote && audioCache.isLoaded(getCurrentUri());
	    		if (oldValue != newValue) {
	    			deleteItem.setVisible(newValue);
					updated = true;
	    		}
	    	}
			
			if (updated) {
				invalidateOptionsMenu();
			}
		} else {
			boolean oldValue;
			boolean updated = false;
			if (downloadItem != null) {
				oldValue = downloadItem.isVisible();
				if (oldValue) {
					downloadItem.setVisible(false);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				oldValue = cancelDownloadItem.isVisible();
				if (oldValue) {
					cancelDownloadItem.setVisible(false);
					updated = true;
				}
			}
			if (deleteItem != null) {
				oldValue = deleteItem.isVisible();
				if (oldValue) {
					deleteItem.setVisible(false);
					updated = true;
				}
			}
			if (updated) {
				invalidateOptionsMenu();
			}
		}
	}
	
    final void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
    }
    
    /**
     * Sets the bar to 0 and the time to 0:00; used when the player stops or reports another track.
     */
    final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }
    
    /**
     * Always finds the seek bar again, then shows the live position when the player is prepared on
     * this track, or else the position saved in the cache. It does nothing while the player is
     * unbound. It also re-attaches the seek listener and updates the play and pause buttons.
     */
    final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentTrackActive = false;
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
					isCurrentTrackActive = true;
				}
			}

			if (audioService.isPrepared() && isCurrentTrackActive) {
				// While the player is on this track its duration replaces the max that loadTrack
				// derived from the item.
				seekBar.setMax(audioService.getDuration());
				
				int seekProgress = audioService.getPosition();
				if (seekProgress > 0) {
					seekBar.setProgress(seekProgress);
					setCurrentTime(FormatUtils.formatDurationMillis(seekProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatDurationMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				
	    		if (audioService.isPlaying()) {
					// Schedules progressUpdater one second later only while playing, so a paused
					// or stopped player is not polled.
					seekBar.postDelayed(progressUpdater, 1000);
	    		}
			} else {
				// Show the position saved in the cache, if any.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					int seek = audioCache.getInt(item.getUri());
					if (seek > 0) {
						seekBar.setProgress(seek);
						setCurrentTime(FormatUtils.formatDurationMillis(seek));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
												
			// A new listener is attached on each call, replacing the one before it.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener7(this));
			
    		boolean isPlaying = false;
    		// Pause shows only when the player is playing this very track; another track playing
    		// still shows play here.
    		if (audioService.isPlaying() && isCurrentTrackActive) {
    			isPlaying = true;
    		}

			updateButtons(isPlaying);
		}
    }
    
    final void hideBufferingIndicator() {
    	if (bufferingIndicator != null) {
    		bufferingIndicator.stop();
    	}
    }
    
    final void showBufferingIndicator() {
    	// The indicator starts only after currentTimeText has been found, which happens on the
    	// first setCurrentTime call.
    	if (bufferingIndicator != null && currentTimeText != null) {
    		bufferingIndicator.start();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public void onBackPressed() {
		// Finishes instead of letting the default back handling run.
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The ids are the ones added in onCreateContextMenu: 15 play in the preferred mode, 14
		// stream, 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel, 19
		// delete.
		switch(item.getItemId()) {
		case 15:
			startPlayback(playMode);
			break;
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
	    	if (isCurrentTrackLoaded()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
	    	}
			break;
		case 18:
	    	if (isCurrentTrackLoaded()) {
	    		// Rewind resets the player and the saved position of the playlist's current item;
	    		// the seek bar moves only when that item is the one shown.
	    		audioService.seekTo(0);

	    		if (audioCache != null && playlist != null) {
	            	AudioItem episode = playlist.getCurrentItem();
	            	if (episode != null) {
	            		audioCache.putInt(episode.getUri(), 0);
	            	}
	    		}

	    		if (getSeekBar() != null && isCurrentTrackActive()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
			break;
		case 11:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
	    		// With the cache unbound the same request is sent as an intent to the cache
	    		// service, with AUTOPLAY matching the direct call.
	    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
	    		startService(intent);
			}
			break;
		case 12:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
	    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	    		startService(intent);
			}
			break;
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case 19:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
	    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
	    		startService(intent);
			}
			break;
		
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The view lookups below run only after the layout is set, since before that findViewById
		// finds nothing.
		setContentView(R.layout.podcast_episode_podcast6535);

		if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
    		// The play and pause buttons and their container all open the same context menu.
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

    	if (themeId == -1) {
    		// Looked up once per instance; the result names the action bar title when it is zero
    		// or more.
    		themeId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6535");
    	}
    	
		ActionBar actionBar = getSupportActionBar();
		
    	if (actionBar != null) {
    		ThemeHelper.setHomeEnabled(actionBar, true);
    		
    		if (themeId >= 0) {
    			ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, themeId));
    		} else {
    			ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
    		}
    	}
    	
    	View backdropView = findViewById(R.id.background_frosting);
    	if (backdropView != null) {
    		// ARGB colour with alpha 0x7f, so the backdrop is about half transparent.
    		backdropView.setBackgroundColor(0x7f333333);
    	}

        if (savedInstanceState != null) {
        	// A missing "Track" key reads as 0; onSaveInstanceState writes -1 when no track was
        	// chosen, so that value returns as -1.
        	int track = savedInstanceState.getInt("Track");
        	trackIndex = track;
        	
        	// The playlist field is still null in a new instance here, so the restored index is
        	// loaded later by onStart.
        	if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
        	}
        }

        if (playlist != null && trackIndex == -1) {
    		Intent intent = getIntent();
    		if (intent != null) {
    			int track = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = intent.getParcelableExtra("PLAYLIST");

    			loadTrack(track);
    		}
        }
        
        ActivityTracker.onCreate(this);
        
        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	
	
	/**
	 * Builds the play, download and playback items from the cache and player state of the shown
	 * track. Without a cache or a playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache == null || playlist == null) {
			return;
		}
		
    	AudioItem item = playlist.getItem(trackIndex);
    	
		// Remote episodes not yet in the cache get download and stream choices; everything else
		// gets plain play controls.
		boolean isRemoteNotLoaded = item != null ? item.isDownloadable() && !audioCache.isLoaded(getCurrentUri()) : false;

		if (isRemoteNotLoaded) {
			if (canDownload(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.podcast_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
			}

			String uri = getCurrentUri();
			CacheState state;
			boolean canStreamRemote = false;
			
			if (audioCache != null) {
				state = audioCache.getState(uri);
	
				// Streaming is offered only when the cache is not already streaming, downloading,
				// holding, playing or pausing the item.
				if (state != CacheState.STREAMING &&
		    			state != CacheState.DOWNLOADING &&
		    			state != CacheState.DOWNLOADED &&
		    			state != CacheState.PLAYING &&
		    			state != CacheState.PAUSED) {
					canStreamRemote = true;
				}
			}
			
	    	if (canStreamRemote) {
				addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
	    	}

	    	if (isCurrentTrackActive() && audioService.isPlaying()) {
	    		addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
	    	}
	
	    	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
	    	}
		} else if (audioService != null) {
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
			// Here the player is unbound, so isCurrentTrackActive is false and play is added
			// without touching audioService.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.podcast_context_menu_play);
			}
		}
    	
    	// Rewind appears only when the seek bar exists and is past zero; the field may be null if
    	// the bar was never looked up.
    	if (seekBar != null && seekBar.getProgress() > 0) {
    		addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
    	}

		// Delete applies to any loaded item, whichever branch ran above.
		if (audioCache.isLoaded(getCurrentUri())) {			
    		addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Only id 0 makes a dialog here; other ids go to the superclass.
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);

			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Keeps references to the download, cancel, delete and go-to items for later visibility
	 * updates, and builds the share text when sharing is on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem actionItem = menu.findItem(R.id.share);
			if (actionItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)actionItem.getActionProvider();
				actionProvider.setHistoryFileName("share_history.xml");

				String text = "";
				String message = getString(R.string.listening_to);
				String actionBarTitle = getTitle().toString();				

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						message += " " + item.getTitle();
						String artist = item.getArtist();
						String album = item.getAlbum();
						String date = item.getDate();
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						// The bracket holds whichever of artist, album and parsed date exist,
						// joined by ", ". Example: title T, artist R, no album and a readable date
						// give the listening_to text, " T (R, <short date>) " and the episode URI.
						if (hasArtist || hasAlbum || hasDate)
						{
							message += " (";
							if (hasArtist) {
								message += artist;
								if (hasAlbum)
								{
									message += ", " + album;
								}
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									// A date DateParser cannot read adds nothing, though the
									// bracket is still opened and closed.
									if (d != null) {
										message += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
					                            DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								message += album;
								if (hasDate)
								{
									Date d = DateParser.parse(date);
									if (d != null) {
										message += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
					                            DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate)
							{
								Date d = DateParser.parse(date);
								if (d != null) {
									message += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
				                            DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " ";
						message += item.getUri();

						text = message;
					}
				} else {
					// With no playlist the share text names the action bar title instead of an
					// episode.
					text = message + " " + actionBarTitle;
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				actionProvider.setIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ThemeHelper.applyMenuTheme(menuInflater, menu, true);		

    	return super.onCreateOptionsMenu(menu);
    }
    

	@Override
	protected void onDestroy() {
		// Tracking is told before super.onDestroy, and the frosting drawables are released after
		// it.
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();

		if (backgroundFrosting != null) {
			backgroundFrosting.setImageDrawable(null);
			backgroundFrosting.setBackgroundDrawable(null);
			backgroundFrosting = null;
		}
	}
	
	
	
	/**
	 * A new intent replaces the playlist only when it carries one, and switches track only when
	 * TRACK_INDEX is given.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = intent.getParcelableExtra("PLAYLIST");
			
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
    		int track = intent.getIntExtra("TRACK_INDEX", -1);
    		if (track != -1) {
    			loadTrack(track);
    		}
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.download:
			if (audioCache != null) {
				// The options menu download never autoplays, unlike context item 11.
				audioCache.download(getCurrentUri(), false, false);
			} else {
	    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	    		startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
	    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUri());
	    		startService(intent);
			}
			break;
		case R.id.rewind:
	    	if (isCurrentTrackLoaded()) {
	    		audioService.seekTo(0);

	    		if (audioCache != null && playlist != null) {
	            	AudioItem episode = playlist.getCurrentItem();
	            	if (episode != null) {
	            		audioCache.putInt(episode.getUri(), 0);
	            	}
	    		}

	    		if (getSeekBar() != null && isCurrentTrackActive()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
			break;
		case R.id.stop:
	    	if (isCurrentTrackLoaded()) {
				Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);
				startService(stopIntent);
	    	}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// -1 means the playlist has no current track, which is reported with a toast
				// instead of loading.
				int track = playlist.getCurrentIndex();
				if (track != -1) {
					loadTrack(track);
				} else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		default:
			// Returns false only when neither ThemeHelper nor the superclass handles the item.
			if (!ThemeHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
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


	/**
	 * Recomputes every item's visibility each time the menu is about to show, so it does not rely
	 * on what updateGotoCurrentItem and updateDownloadMenu set before.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null) {							
				boolean newVisible = playlist.matches(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				
				// Shown only when the player holds this playlist, the playlist has a current track
				// and that track differs from the one on screen.
				gotoCurrentTrackItem.setVisible(newVisible && track != -1 && track != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
    	
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			
	    	AudioItem item = playlist.getItem(trackIndex);
	    	
	    	boolean isRemote = item != null ? item.isDownloadable() : false;
	    	boolean downloadEnabled = audioCache != null && !audioCache.isLoaded(uri);

	    	if (downloadItem != null) {
	    		downloadItem.setVisible(isRemote && downloadEnabled && canDownload(uri)); 
	    	}

	    	if (cancelDownloadItem != null) {
	    		// Here cancel is shown for QUEUED as well as DOWNLOADING.
	    		cancelDownloadItem.setVisible(isRemote && downloadEnabled && isQueuedOrDownloading(uri));
	    	}
	    	
	    	if (deleteItem != null) {
	    		deleteItem.setVisible(isRemote && audioCache.isLoaded(getCurrentUri()));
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
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// -1 is saved when no track is chosen.
		outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist and track, reads the play mode, binds both services, registers the
	 * receivers and finally refreshes the seek bar. The service fields are still null during this
	 * call, so the cache and player parts of loadTrack and updateSeekBar do nothing yet.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart();

		// Fills the playlist from the launching intent only if nothing has set it yet, so one
		// taken from onNewIntent is kept.
		if (playlist == null) {
			Intent i = getIntent();
			playlist = i.getParcelableExtra("PLAYLIST");
		}

		if (playlist != null) {
			// An index from saved state or an earlier load takes priority over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
        		Intent intent = getIntent();
        		if (intent != null) {
        			int track = intent.getIntExtra("TRACK_INDEX", -1);
        			if (track != -1) {
                		loadTrack(track);
        			}
        		}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both flags are checked, so a bind that is still connecting is not started a second time.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// The filters list the actions each receiver's onReceive handles; an action left out here
		// never reaches it.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
	}   

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			// Saves under the same file name that the cache receiver checks in LOADED broadcasts.
			audioCache.saveCache("Podcast6535_cache.dat");
		} else {
    		Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6535_cache.dat");
    		startService(intent);
		}

		// Each service is unbound only if bound, and its flags and reference are reset so onStart
		// binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;

		}
		
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;			
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropping these views makes later calls look them up afresh.
		statusText = null;
		seekBar = null;
		
		ActivityTracker.onStop();
	}

	/**
	 * Handles cache broadcasts; except for LOADED, which checks the cache file name, each acts
	 * only when its URI equals the episode's current URI.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6535_Episode episode;
	
	    public AudioCacheServiceReceiver(Podcast6535_Episode episode) {
	    	this.episode = episode;
	    }
    
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast6535_cache.dat")) {
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
	        	{
	    			episode.updateDownloadMenu();
	        	}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) 
				{
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateDownloadMenu();

					// After a finished or already cached download, AUTOPLAY decides between
					// starting playback and showing DOWNLOADED.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						episode.setStatus(CacheState.PLAYING);
				
						if (from != null && episode.audioCache != null && episode.playlist != null) {
							// -1 marks that the player is not on this track; then only the state
							// is stored and the saved position is left alone.
							int currentTime = episode.audioService != null && episode.isCurrentTrackActive() ? episode.audioService.getPosition() : -1;
							if (currentTime != -1) {
								episode.audioCache.putItemWithState(from, currentTime, CacheState.PLAYING);
							} else {
								episode.audioCache.putState(from, CacheState.PLAYING);
							}
						}

						if (episode.audioService != null && episode.playlist != null) {
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						// No SEEK_TO is sent here, unlike the play intents in startPlayback.
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					
						episode.bindAudioService(playIntent);
					} else {
						episode.setStatus(CacheState.DOWNLOADED);
				
						if (from != null && episode.audioCache != null && episode.playlist != null) {
							int currentTime = episode.audioService != null && episode.isCurrentTrackActive() ? episode.audioService.getPosition() : -1;
							if (currentTime != -1) {
								episode.audioCache.putItemWithState(from, currentTime, CacheState.DOWNLOADED);
							} else {
								episode.audioCache.putState(from, CacheState.DOWNLOADED);
							}
						}

					}
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
				{
					episode.setStatusText(context.getString(R.string.status_deleted));

					if (episode.handler != null) {
						// StateUpdateRunnable2 is posted 4500 ms later, so the deleted text stays
						// at least that long.
						episode.handler.postDelayed(new StateUpdateRunnable2(this), 4500);
					}
				
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}				 
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
				{
					episode.setStatus(CacheState.CANCELLED);
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) 
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.setStatus(CacheState.ERROR);
					}
					episode.updateDownloadMenu();
				}
			} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (statusStr != null) {
						// CacheState.valueOf throws IllegalArgumentException for a name that is
						// not a constant.
						CacheState state = CacheState.valueOf(statusStr);
						episode.setStatus(state);
						episode.updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Handles player broadcasts: state changes, position updates, track changes and errors.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
	
		final Podcast6535_Episode episode;
	
			public AudioServiceReceiver(Podcast6535_Episode episode) {
				this.episode = episode;
			}
    	
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
					AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
					// The state applies only for player type 2, when the playlist's current index
					// is the shown one and the broadcast's item is the playlist's current item;
					// anything else resets the view.
					if (playerType == 2
							&& episode.playlist != null
							&& item != null
							&& episode.playlist.getCurrentIndex() == episode.trackIndex
							&& item.isSameAs(episode.playlist.getCurrentItem())
							) {
		        		// PlaybackState.valueOf throws on a missing or unknown state name.
		        		PlaybackState playbackState = PlaybackState.valueOf(state);
						episode.updateButtons(playbackState == PlaybackState.Playing);
	
						if (playbackState == PlaybackState.Playing) {
							episode.updateSeekBar();
				
							episode.showBufferingIndicator();
	
							CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING);
							episode.setStatus(cacheState);
						} else if (playbackState == PlaybackState.Paused) {
		    				episode.hideBufferingIndicator();
	
		    				episode.setStatus(CacheState.PAUSED);
		        		} else if (playbackState == PlaybackState.Stopped) {
		    				episode.resetProgress();
		    				episode.showBufferingIndicator();
	    				
		    				CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED);
		    				episode.setStatus(cacheState);
		        		} else if (playbackState == PlaybackState.Preparing) {
		        			episode.showBufferingIndicator();
	        			
		        			if (episode.playlist != null) {
		        				AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
		        				if (currentItem != null) {
	        						if (currentItem.isDownloadable() && (episode.audioCache == null || !episode.audioCache.isLoaded(currentItem.getUri()))) {
	        	        				episode.setStatusText(episode.getString(R.string.buffering));
	        	        			}
		        				}
		        			}
		        		}
						if (playbackState == PlaybackState.Playing) {
							// Only a move to Playing refreshes the go-to-current item.
							episode.updateGotoCurrentItem();
						}
					} else {
						// The state belongs to another player or track.
						episode.resetProgress();
						episode.updateButtons(false);
						episode.showBufferingIndicator();
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
					String currentUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
					// Positions for other files are ignored; a match moves the seek bar and saves
					// the position in the cache.
					if (episode.isCurrentTrack(currentUri)) {
		        		int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
		        		int seek = position;
		        		if (episode.getSeekBar() != null) {
		        			episode.seekBar.setProgress(seek);
		        			episode.setCurrentTime(FormatUtils.formatDurationMillis(seek));
		        		}
					
		        		if (episode.audioCache != null) {
		        			episode.audioCache.putInt(currentUri, seek);
		        		}
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
					int newIndex = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
					// Follows the player to its new track only when it holds this playlist; -1
					// reaches loadTrack, which keeps the current track if there is no item at that
					// index.
					if (newIndex != episode.trackIndex && episode.isCurrentTrackLoaded()) {
						episode.loadTrack(newIndex);
					}
				} else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
					if (episode.audioService != null) {
						episode.setStatus(CacheState.ERROR);
					}
				}
			} 
	}

	/**
	 * Handles downloader progress, cancel and error broadcasts for the current URI, updating the
	 * status text, the progress bar and the download menu.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
	    final Podcast6535_Episode episode;
	
		public FileDownloaderReceiver(Podcast6535_Episode episode) {
			this.episode = episode;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
	        	{
					long downloaded = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0);
				
					// Progress is shown against the total when the total is known, and as a plain
					// size otherwise.
					if (total > 0) {
						episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(downloaded, total, episode.getString(R.string.progress_size_format_string)) );
					} else {
						episode.setStatusText("Downloading " + FormatUtils.formatSize(downloaded, "%.1f %s"));
					}

					if (total > 0) {
						// Max and progress both go through FormatUtils.toInt, so they share a
						// unit; the bar hides once the downloaded amount reaches the total.
						int downloadedKBytes = FormatUtils.toInt(downloaded);
						int totalKBytes = FormatUtils.toInt(total);

						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalKBytes);
							episode.downloadProgress.setProgress(downloadedKBytes);
							episode.downloadProgress.setVisibility(downloadedKBytes < totalKBytes ? View.VISIBLE : View.GONE);
						}
					}
	    			episode.updateDownloadMenu();
	        	}
			
			
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
	        	{
					episode.setStatus(CacheState.CANCELLED);

					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
	    			episode.updateDownloadMenu();
	        	}
			} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					} else {
						episode.setStatus(CacheState.ERROR);
					}

					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
	    			episode.updateDownloadMenu();
	        	}
			}
		}
	}
}
