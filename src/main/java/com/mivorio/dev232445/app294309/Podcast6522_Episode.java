/*
 * Shows one podcast episode from a Playlist and drives its playback and download through two bound
 * services: AudioService plays audio and AudioCacheService holds, downloads and deletes files.
 * playTrack renders the episode at trackIndex and is reached from onStart, onNewIntent, the
 * go-to-current-track item and TRACK_CHANGED broadcasts, while buttons and both menus call
 * startPlayback, pausePlayback or cache actions, falling back to startService intents when a
 * service is not bound. onStart binds both services and registers three nested broadcast
 * receivers; onStop saves the cache, unbinds, unregisters and clears the references, so
 * audioService and audioCache are null until bound and again after a stop, and most methods check
 * them first. The receivers update the screen through the package-level static helpers and final
 * methods, mostly ignoring broadcasts about other files.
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

public class Podcast6522_Episode extends SherlockActivity
{
	/**
	 * Theme index looked up in onCreate while still -1; a negative result makes the action bar
	 * fall back to the app name.
	 */
	int titleIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	
    private ImageView backgroundFrosting;

	/**
	 * Playlist position of the episode on screen, -1 when none; getCurrentFile, the menu updaters
	 * and the receivers' file checks all read it, and onSaveInstanceState stores it under "Track".
	 */
	int trackIndex = -1;
	/**
	 * Taken from the PLAYLIST parcelable extra in onStart or onNewIntent; while null, nothing is
	 * rendered and playback requests do nothing.
	 */
	Playlist playlist;
	/**
	 * Mode used by the plain Play context item; onStart overwrites it from PodcastPreferences, so
	 * STREAM only holds before the first start.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Options menu items captured in onCreateOptionsMenu; the visibility updaters skip each one
	 * while it is still null.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
    /**
     * updatePlayPauseButtons swaps which of these two the buttons container uses, so a tap on the
     * container toggles between play and pause.
     */
    private EpisodeActionClickListener playClickListener = new EpisodeActionClickListener(this, (byte) 0);
    private EpisodePlayClickListener2 pauseClickListener = new EpisodePlayClickListener2(this, (byte) 0);
    
    /**
     * Cleared in onStop together with the pending flag; the pending flag marks a bind request in
     * flight so onStart does not issue a second bind before the connection reports back.
     */
    boolean audioServiceBound = false;
    private boolean audioBindPending = false;
    AudioService audioService;
    private ServiceConnection audioConnection = new EpisodeAudioServiceConnection(this);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * Same bound and pending pair for the cache service, also cleared in onStop.
     */
    boolean cacheServiceBound = false;
    private boolean cacheBindPending = false;
    AudioCacheService audioCache;
    private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection2(this);
    
    /**
     * Registered in onStart only while null and set back to null after unregistering in onStop, so
     * each start registers one of each.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * pauseProgressTimer starts this indicator and showTimeDisplay stops it.
     */
    private ProgressSpinner playbackIndicator = new ProgressSpinner(new EpisodeBlinkTask(this));
    private TextView statusText;
    /**
     * Found lazily by getSeekBar, resetSeekBar and syncPlayerState and cleared in onStop so the
     * next start finds it again; its progress and max are in milliseconds.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    /**
     * Blink phase of the time display; EpisodeBlinkTask flips it on each run.
     */
    boolean audioBound;
    private TextView totalTimeText;
    /**
     * Found on first use by setDownloadProgress or hideDownloadProgress.
     */
    ProgressBar downloadProgress;
    /**
     * Created with the activity on the main thread, so runnables the cache receiver posts to it
     * after a delete run on that thread.
     */
    final Handler handler = new Handler();
    
    /**
     * Finds the seek bar on first call; callers test the return value and then use the seekBar
     * field directly, so this call is what fills that field.
     */
    final SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
	    
	/**
	 * syncPlayerState posts this on the seek bar one second later whenever the service is playing.
	 */
	Runnable progressRunnable = new EpisodeProgressUpdater(this);
	
	/**
	 * Prefers the state the cache reports for the file and falls back to defaultState when the
	 * cache is unbound or reports NONE. Example: cache says DOWNLOADED with default PLAYING gives
	 * DOWNLOADED; with no cache bound the result is PLAYING.
	 */
	final CacheState resolveState(String file, CacheState defaultState)
	{
		CacheState state = CacheState.NONE;
		
		if (audioCache != null)
		{
			state = audioCache.getState(file);
		}
		
		if (state == CacheState.NONE)
		{
			state = defaultState;
		}
		
		return state;
	}
	
	
	/**
	 * Renders the episode at index and makes it the shown one; when the playlist is null or has no
	 * item there, nothing changes, trackIndex included. After the text fields it restores download
	 * status, seek position and menus and, with the service bound, the play state.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				// Set before the views because getCurrentFile, isCurrentTrackActive and the menu
				// updaters called below all read trackIndex.
				trackIndex = index;

				String title = track.getTitle();
				String desc = track.getDescription();
				String date = "";
				
				// A parsable date is shown relative to now, abbreviated, at minute resolution; an
				// unparsable one is shown as given, and a missing or empty one hides the date row.
				if (track.getDate() != null && track.getDate().length() > 0)
				{
					Date d = DateParser.parse(track.getDate());
					Date now = new Date();
					if (d != null)
					{
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						date = track.getDate();
					}
				}
				TextView tv;
				View v;
				
				tv = (TextView)findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(title);
				}
				
				tv = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The index is zero-based, so it is shown plus one: index 2 of a 5-item
					// playlist passes 3 and 5 to the x_of_y string.
					String trackText = getString(R.string.x_of_y, (trackIndex+1), playlist.size());
					if (tv != null)
					{
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					  if (tv != null)
					  {
						  tv.setVisibility(View.GONE);
					  }
				}
				
				tv = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					  if (tv != null)
					  {
						  tv.setVisibility(View.GONE);
					  }
				}
				
				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null)
				{
					// A null description falls back to the no_description string; an empty one is
					// shown as empty.
					if (desc != null)
					{
						tv.setText(desc);
					}
					else
					{
						tv.setText(getString(R.string.no_description));
					}
				}
				
				TextView label = (TextView)findViewById(R.id.artist_heading);
				v = findViewById(R.id.artist_line);
				tv = (TextView)findViewById(R.id.artist_text);
				
				String artist = "";

				if (artist.length() > 0)
				{
					if (label != null) label.setVisibility(View.VISIBLE);
					if (v != null) v.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null) label.setVisibility(View.GONE);
					if (v != null) v.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}				
				
				// Status line shows the cache's state for this file; it keeps its old text while
				// the cache is unbound.
				updateDownloadStatus(track.getUri());
				
				// Duration is in seconds while the seek bar counts milliseconds, hence the factor:
				// 95 s gives a max of 95000. A zero duration leaves the previous max and total
				// text in place.
				if (track.getDuration() > 0)
				{
					setTotalTimeText(FormatUtils.formatDuration(track.getDuration()));
					if (getSeekBar() != null)
					{
						seekBar.setMax(track.getDuration() * 1000);
					}
				}
				// Restores the stored resume position, or resets the bar, before the service state
				// below may overwrite it with the live position.
				updateProgress(track.getUri());
				
				updateMenuVisibility();
				updateMenuItems();
				
				// Same per-state handling as applyPlaybackState, applied to the state the bound
				// service reports at render time.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing)
					{
						syncPlayerState();
						showTimeDisplay();
						setStatusState(resolveState(getCurrentFile(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						pauseProgressTimer();
						setStatusState(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						showTimeDisplay();
						setStatusState(resolveState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						// Buffering is shown only for downloadable items the cache does not
						// already hold; otherwise the status set by updateDownloadStatus stays.
						showTimeDisplay();
						
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable())
							{
								if (audioCache == null || !audioCache.isLoaded(item.getUri()))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				String track_type = ThemeHelper.getThemeName(this, titleIndex);
				String track_label =  "Podcast (" + track_type + ")";
			}
		}
	}
	
    /**
     * startService comes first so the service keeps running apart from the binding; a bind is
     * requested only when not yet bound, and an already bound service is synced to the screen at
     * once.
     */
    private void startAudioService(Intent intent)
    {
    	startService(intent);

    	if (!audioServiceBound)
    	{
    		audioBindPending = true;
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    	{
    		syncPlayerState();
    	}
    }
    
    /**
     * Adds an item only if its id is not already in the menu, so an id never appears twice; items
     * use no group and no set order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
    	if (menu.findItem(id) == null)
    	{
	        menu.add(Menu.NONE, id, Menu.NONE, titleId);
    	}
    }

    /**
     * Package-level entry points that let the nested static receivers reach the activity's private
     * methods.
     */
    static void showTrack(Podcast6522_Episode episode, int index)
    {
    	episode.playTrack(index);
    }

    /**
     * Sets the bar to progress of max and shows it only while progress is below max: 300 of 1000
     * shows it, 1000 of 1000 hides it.
     */
    static void setDownloadProgress(Podcast6522_Episode episode, int progress, int max)
    {
    	if (episode.downloadProgress == null)
    	{
    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    	}
    	
    	if (episode.downloadProgress != null)
    	{
    		episode.downloadProgress.setMax(max);
    		episode.downloadProgress.setProgress(progress);
    		episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
    	}
    }

    static void launchAudioService(Podcast6522_Episode episode, Intent intent)
    {
    	episode.startAudioService(intent);
    }

    /**
     * Updates buttons, seek bar and status for a state reported by AudioService; only Playing
     * shows the pause button.
     */
    static void applyPlaybackState(Podcast6522_Episode episode, PlaybackState state)
    {
    	episode.updatePlayPauseButtons(state == PlaybackState.Playing);
    	
    	// Playing resyncs the seek bar from the service, which also schedules progress updates,
    	// and shows the cache's state or PLAYING.
    	if (state == PlaybackState.Playing)
    	{
    		episode.syncPlayerState();
    		episode.showTimeDisplay();
    		episode.setStatusState(episode.resolveState(episode.getCurrentFile(), CacheState.PLAYING));
    	}
    	else if (state == PlaybackState.Paused)
    	{
    		// Paused starts the indicator and shows PAUSED; Stopped resets the bar to 0:00 and
    		// shows the cache's state, where STOPPED clears the line.
    		episode.pauseProgressTimer();
    		episode.setStatusState(CacheState.PAUSED);
    	}
    	else if (state == PlaybackState.Stopped)
    	{
    		episode.resetSeekBar();
    		episode.showTimeDisplay();
    		episode.setStatusState(episode.resolveState(episode.getCurrentFile(), CacheState.STOPPED));
    	}
    	else if (state == PlaybackState.Preparing)
    	{
    		episode.showTimeDisplay();
    		
    		if (episode.playlist != null)
    		{
    			AudioItem item = episode.playlist.getItem(episode.trackIndex);
    			if (item != null && item.isDownloadable() && (episode.audioCache == null || !episode.audioCache.isLoaded(item.getUri())))
    			{
    				episode.setStatusText(episode.getString(R.string.buffering));
    			}
    		}
    	}
    }

    static void showCacheState(Podcast6522_Episode episode, CacheState state)
    {
    	episode.setStatusState(state);
    }

    static void beginPlayback(Podcast6522_Episode episode, PlayMode mode)
    {
    	episode.startPlayback(mode);
    }

    // Stores the state for the file, together with the player position when the service knows it
    static void saveCacheState(Podcast6522_Episode episode, String file, CacheState state)
    {
    	if (file != null && episode.audioCache != null && episode.playlist != null)
    	{
    		int seekPosition = -1;
    		// A position is taken only when the service is prepared and its current URL is this
    		// very file, so a position from another track is never stored under this one.
    		if (episode.audioService != null && episode.audioService.isPrepared() && file.equals(episode.audioService.getCurrentUrl()))
    		{
    			seekPosition = episode.audioService.getPosition();
    		}
    		
    		// Stays -1 unless a bound service is on this file, and then only the state is written.
    		if (seekPosition != -1)
    		{
    			episode.audioCache.putItemWithState(file, seekPosition, state);
    		}
    		else
    		{
    			episode.audioCache.putState(file, state);
    		}
    	}
    }

	/**
	 * STOPPED and READY clear the status line; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusState(CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if (state != CacheState.STOPPED && state != CacheState.READY)
			{
				String status = state.getLabel(this);
				statusText.setText(status);
			}
			else
			{
				statusText.setText("");
			}
		}
		
	}
	
    /**
     * Starts the shown track by one of three routes: local files and assets play directly;
     * non-live downloadable items play from cache when loaded, stream in STREAM mode, or are
     * otherwise downloaded; anything else, such as a live stream, gets no action. Without a
     * playlist or with an invalid trackIndex nothing happens.
     */
    private void startPlayback(PlayMode mode)
    {
    	if (playlist != null && playlist.isValidIndex(trackIndex))
    	{
	    	// A bound service is handed the playlist and told to prepare and autoplay before the
	    	// PLAY intent reaches it.
	    	if (audioService != null)
	    	{
	    		audioService.setPlaylist(playlist);
	    		audioService.prepare();
	    		audioService.setAutoPlay(true);
	    	}
	    	
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
	    		if (item.isLocalFile() || item.isAsset())
	    		{
	    			Intent intent;
	
	    			// PLAY intents carry the track index, player type 2, the only type
	    			// AudioServiceReceiver applies, and SEEK_TO in milliseconds from the seek bar.
	    			intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
	    			intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
	    			intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	    			
	    			int seekTo = getSeekPosition();
	    			intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
	    			if (audioCache != null)
	    			{
	    				// Storing the start position in the cache lets updateProgress and
	    				// syncPlayerState restore it later.
	    				audioCache.putInt(item.getUri(), seekTo);
	    			}
	    			
					setStatusState(CacheState.PLAYING);
	    			
	    			startAudioService(intent);	    			
	    		}
	    		else if (!item.getTrackType().isLiveStream() && item.isDownloadable())
	    		{
	    			if (audioCache != null)
	    			{
	    				if (audioCache.isLoaded(item.getUri()))
	    				{
	        				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	        				int seekTo = getSeekPosition();
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
	        				audioCache.putInt(item.getUri(), seekTo);
	        				
	        				// If the service already holds this file, the status follows what it
	        				// is doing; otherwise a cached file is shown as PLAYING.
	        				if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()))
	        				{
	        					if (audioService.isStreaming())
	        					{
									setStatusState(CacheState.STREAMING); 
	        					}
	        					else
	        					{
									setStatusState(CacheState.PLAYING); 
	        					}
	        				}
	        				else
	        				{
								setStatusState(CacheState.PLAYING);
	        				}

							startAudioService(intent);
		    				
	    				}
	    				else if (mode == PlayMode.STREAM)
	    				{
	    					
	        				Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	        				int seekTo = getSeekPosition();
	        				intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
	        				audioCache.putInt(item.getUri(), seekTo);
	        				
	        				
	        				// In stream mode PLAYING is shown only when the service already holds
	        				// this file and plays it from cache; every other case shows STREAMING.
	        				if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()))
	        				{
	        					if (audioService.isPlayingFromCache())
	        					{
									setStatusState(CacheState.PLAYING); 
	        					}
	        					else
	        					{
									setStatusState(CacheState.STREAMING); 
	        					}
	        				}
	        				else
	        				{
								setStatusState(CacheState.STREAMING);
	        				}

							startAudioService(intent);
	    				}
	    				else if (canDownload(item.getUri()))
	    				{
	    					String file = item.getUri();
	    					if (file != null && file.length() > 0)
	    					{
	    						if (StorageUtils.isExternalStorageAvailable() == false)
	    						{
									Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
	    						}
	    						else
	    						{
	        						// The seek position is stored before the download; the true
	        						// third argument matches the one the download-and-play context
	        						// item passes.
	        						audioCache.putInt(item.getUri(), getSeekPosition());
	        						if (!audioCache.download(file, false, true))
		    						{
										Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
		    						}
	    						}
	    					}
	    				}
	    			}
	    			else
	    			{
						Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
	    			}
	    		}
			}
    	}
    }
    
	/**
	 * Shows one of the play and pause buttons and points the buttons container at the matching
	 * listener; views are found on first use and a missing one is skipped.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (pauseButton ==  null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        
        if (buttonsView ==  null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
        	buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        
    	if (playButton != null)
        {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        
        if (pauseButton != null)
        {
        	pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * True only with a bound cache and a state other than QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String file)
	{
		boolean canDownload = false;
		
		if (audioCache != null)
		{
			CacheState state = audioCache.getState(file);
			
			if (state != CacheState.QUEUED &&
				state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED &&
				state != CacheState.PLAYING)
			{
				canDownload = true;
			}
		}
		
		return canDownload;
	}
	
	/**
	 * True when the service holds this playlist and its track index is the shown one.
	 */
	private boolean isCurrentTrackActive()
	{
		boolean ok = false;
		
		if (audioService != null && playlist != null)
		{
			if (playlist.matches(audioService.getPlaylist()))
			{
				if (audioService.getTrackIndex() == trackIndex)
				{
					ok = true;
				}
			}
		}
		
		return ok;
	}

	/**
	 * Compares only playlists: true whenever the service holds this playlist, whatever its track
	 * and whether or not it is playing. Stop, rewind and the go-to-track logic use this looser
	 * test.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean ok = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				ok = playlist.matches(audioService.getPlaylist());
			}
		}
		
		return ok;
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache is unbound.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		boolean ok = false;
		
		if (audioCache != null)
		{
			CacheState state = audioCache.getState(file);
			
			if (state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING)
			{
				ok = true;
			}
		}
		
		return ok;
	}

    /**
     * Null or empty never matches, which matters because getCurrentFile returns an empty string
     * when no track is shown.
     */
    final boolean isCurrentFile(String file)
    {
        boolean isCurrentFile = false;

        if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
        {
            isCurrentFile = true;
        }

        return isCurrentFile;
    }
    
    /**
     * Acts only when the service holds the shown track. PAUSED is written to the cache first, then
     * a PAUSE intent goes through startService rather than the binding.
     */
    final void pausePlayback()
    {
    	if (audioService != null && playlist != null && isCurrentTrackActive())
    	{
    		if (audioCache != null)
    		{
    			audioCache.putState(getCurrentFile(), CacheState.PAUSED);
    		}
    		
        	Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);

		 // Start the service
			startService(stopIntent);	
    	}
    }

	final void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        int seekPosition = 0;

        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }
    
    /**
     * Does nothing while the cache is unbound, leaving the current status text.
     */
    final void updateDownloadStatus(String file)
    {
    	if (audioCache != null)
    	{
        	CacheState state = audioCache.getState(file);
        	setStatusState(state);
    	}
    }

    /**
     * URI of the item at trackIndex, or an empty string when there is no playlist or no item at
     * that index.
     */
    final String getCurrentFile()
    {
        String file = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                file = item.getUri();
            }
        }

        return file;
    }

    
    /**
     * Restores the stored resume position in milliseconds. A stored value of 0 or less resets the
     * bar to the start.
     */
    final void updateProgress(String file)
    {
    	// Does nothing while the cache is unbound; without a seek bar a positive position is
    	// dropped and the time text is untouched.
    	if (audioCache != null)
    	{
    		int seekPosition = audioCache.getInt(file);
	    	if (seekPosition > 0)
	    	{
	    		if (getSeekBar() != null)
	    		{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
	    		}
	    	}
	    	else
	    	{
	    		resetSeekBar();
	    	}
    	}
    }
    /**
     * Shows go-to-current-track only when the service holds this playlist and the playlist's
     * current index differs from the shown track; the menu is invalidated only when visibility
     * changes. Does nothing before onCreateOptionsMenu has run.
     */
    final void updateMenuVisibility()
    {
    	boolean visible = false;
    	
    	if (gotoTrackItem != null)
    	{
	    	if (audioService != null &&
	    		trackIndex != -1 &&
	    		isCurrentTrackPlaying() &&
	    		(playlist == null || playlist.getCurrentIndex() != trackIndex))
	    	{
	    		visible = true;
	    	}
	    	else
	    	{
	    		visible = false;
	    	}
	    	
	    	if (visible != gotoTrackItem.isVisible())
	    	{
	    		gotoTrackItem.setVisible(visible);
	    		invalidateOptionsMenu();
	    	}
	    }
    }
    
    private void setTotalTimeText(String text)
    {
    	if (totalTimeText == null)
    	{
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	
    	if (totalTimeText != null)
    	{
    		totalTimeText.setText(text);
    	}
    }
    
    /**
     * Recomputes download, cancel and delete visibility for the shown file and invalidates the
     * options menu once if any item changed. Download needs a downloadable, uncached file that
     * canDownload allows; cancel needs the same with state DOWNLOADING; delete needs a
     * downloadable file already loaded. Without cache or playlist all three are hidden.
     */
    final void updateMenuItems()
    {
    	boolean visible = false;
    	boolean menuChanged = false;
    	
    	if (audioCache != null && playlist != null)
    	{
        	String file = getCurrentFile();
        	
        	boolean showDownloadMenu = false;
        	AudioItem item = playlist.getItem(trackIndex);        	
    	    if (item != null && item.isDownloadable() && !audioCache.isLoaded(file))
    	    {
    	    	showDownloadMenu = true;
    	    }
    	    
    	    if (downloadItem != null)
	    	{
		    	if (showDownloadMenu &&
		    		canDownload(file))
		    	{
		    		visible = true;
		    	}
		    	else
		    	{
		    		visible = false;
		    	}
		    	
		    	if (visible != downloadItem.isVisible())
		    	{
		    		downloadItem.setVisible(visible);
		    		menuChanged = true;
		    	}
	    	}
    	    
    	    if (cancelDownloadItem != null)
	    	{
		    	if (showDownloadMenu &&
		    			audioCache != null && audioCache.getState(file) == CacheState.DOWNLOADING)
		    	{
		    		visible = true;
		    	}
		    	else
		    	{
		    		visible = false;
		    	}
		    	
		    	if (visible != cancelDownloadItem.isVisible())
		    	{
		    		cancelDownloadItem.setVisible(visible);
		    		menuChanged = true;
		    	}
	    	}
    	    
    	    if (deleteItem != null)
	    	{
		    	if (item != null && item.isDownloadable() &&
    	    			audioCache.isLoaded(getCurrentFile()))
		    	{
		    		visible = true;
		    	}
		    	else
		    	{
		    		visible = false;
		    	}
		    	
		    	if (visible != deleteItem.isVisible())
		    	{
		    		deleteItem.setVisible(visible);
		    		menuChanged = true;
		    	}
	    	}
    	}
    	else
    	{
    		if (downloadItem != null && downloadItem.isVisible())
    		{
    			downloadItem.setVisible(false);
    			menuChanged = true;
    		}
    		
    		if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
    		{
    			cancelDownloadItem.setVisible(false);
    			menuChanged = true;
    		}
    		
    		if (deleteItem != null && deleteItem.isVisible())
    		{
    			deleteItem.setVisible(false);
    			menuChanged = true;
    		}
    		
    	}
    	
    	if (menuChanged)
    	{
    		invalidateOptionsMenu();
    	}
    	
    }
    
    final void setCurrentTimeText(String text)
    {
    	if (currentTimeText == null)
    	{
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeText != null)
    	{
    		currentTimeText.setText(text);
    	}
    }
    
    /**
     * Finds the bar itself, so it works even before getSeekBar has run.
     */
    final void resetSeekBar()
    {
        if (seekBar == null)
        {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
        	seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }
    
    /**
     * Re-finds the seek bar on each call, since onStop clears it, then fills it from the service
     * when the service is prepared on the shown track, otherwise from the cache's stored position.
     * On the call from onStart the binds were only just requested, so audioService is normally
     * still null and nothing past the lookup runs.
     */
    final void syncPlayerState()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null)
    	{
    		boolean isCurrentTrackActive = false;
    		isCurrentTrackActive = (playlist != null && playlist.matches(audioService.getPlaylist())) && 
			 audioService.getTrackIndex() == trackIndex;
    		
        	// Live case: max and position come from the service in milliseconds, so a max of
        	// 180000 with position 45000 puts the thumb a quarter of the way along.
        	if (audioService.isPrepared() && isCurrentTrackActive)
        	{
        		seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
	    		if (seekPosition > 0)
	    		{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
	    		}
	    		else	
	    		{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
	    		}
	    		
	    		int totalTime = audioService.getDuration();
	    		if (totalTime > 0)
	    		{
					setTotalTimeText(FormatUtils.formatDurationMillis(totalTime));
	    		}				
	    		else	
	    		{
					setTotalTimeText("0:00");
	    		}
	    		
	    		// Progress updates are scheduled only while playing; a paused track keeps its
	    		// position still.
	    		if (audioService.isPlaying())
	    		{
	    			seekBar.postDelayed(progressRunnable, 1000L);
	    		}	    		
        	}
        	else
        	{
        		AudioItem item = null;
        		if (playlist != null)
        		{
        			item = playlist.getItem(trackIndex);
        		}
        		
        		// Not live: the resume position stored for this item is shown, or 0:00 when none
        		// is stored.
        		if (audioCache != null && item != null)
        		{
    				int seekPosition = audioCache.getInt(item.getUri());
	    			if (seekPosition > 0)
	    			{
    	    			seekBar.setProgress(seekPosition);
	    				setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
	    			}
	    			else	
	    			{
	    		    	seekBar.setProgress(0);
	    		    	setCurrentTimeText("0:00");
	    			}
        		}
        		else
        		{
	    	    // Without a cache only the bar is reset; the time text keeps what it showed.
	    	    seekBar.setProgress(0);
        		}
        	}
        	
    		// The listener is set on every sync because the seek bar may be a freshly found view,
    		// and the pause button shows only when this very track is playing.
    		seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener2(this));	        			
	        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive);
    	}
    }
    
    /**
     * Starts the indicator that runs EpisodeBlinkTask; applyPlaybackState and playTrack use it for
     * the paused state.
     */
    final void pauseProgressTimer()
    {
    	if (playbackIndicator != null)
    	{
    		playbackIndicator.start();
    	}
    }
    
    /**
     * Stops the indicator and shows the time; when the time text has not been found yet, neither
     * happens.
     */
    final void showTimeDisplay()
    {
    	if (playbackIndicator != null && currentTimeText != null)
    	{
	    	playbackIndicator.stop();
	    	currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

    static void hideDownloadProgress(Podcast6522_Episode episode)
    {
    	if (episode.downloadProgress == null)
    	{
    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
    	}
    	
    	if (episode.downloadProgress != null)
    	{
    		episode.downloadProgress.setVisibility(View.GONE);
    	}
    }

    static void showPlayButton(Podcast6522_Episode episode)
    {
    	episode.updatePlayPauseButtons(false);
    }

    /**
     * Reports the back press to ActivityTracker, then closes the activity.
     */
    @Override
    public void onBackPressed()
    {
    	ActivityTracker.onBackPressed(this);
    	finish();
    }
    
    // Context menu item ids: 11 download and play, 12 download, 13 cancel download, 14 stream,
    // 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = false;
		
    	// Each download item uses the bound cache directly or, when unbound, starts the cache
    	// service with a DOWNLOAD intent whose AUTOPLAY extra matches the last download argument.
    	switch (item.getItemId())
    	{
    	case 11:
        		
        		if (audioCache != null)
        		{
        			audioCache.download(getCurrentFile(), false, true);
        		}
	    		else
	    		{
		            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
		            startService(intent);
	    		}
		        
	    		result = true;
	    		break;

    	case 12:
        		
        		if (audioCache != null)
        		{
        			audioCache.download(getCurrentFile(), false, false);
        		}
	    		else
	    		{
		            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
		            startService(intent);
	    		}
		        
	    		result = true;
	    		break;
	    		
    	// Cancel only works through a bound cache; with none it does nothing but still reports the
    	// item as handled.
    	case 13:
    		if (audioCache != null)
    		{
    			audioCache.cancelDownload(getCurrentFile());
    		}
    		
    		result = true;
    		break;
    		
    	case 14:
    		startPlayback(PlayMode.STREAM);
    	    
    		result = true;
    		break;
    	
    	// Play uses the preference mode, so it may stream or download depending on settings and
    	// cache state.
    	case 15:
    	{
    		startPlayback(playMode);
    		result = true;
    	}
    	break;
    		
    	case 16:
    	{
    		if (isCurrentTrackActive())
    		{
    	    	pausePlayback();
    		}
    		result = true;
    	}
    	break;
    	
    	// Stop is sent whenever the service holds this playlist, even if it is on another track.
    	case 17:
    	{
    		if (isCurrentTrackPlaying())
    		{
    	    	Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);

    		 // Start the service
    			startService(stopIntent);
    		}
    		
	    	result = true;
	    }
	    break;

	    // Rewind seeks the service to 0 and clears the stored position of the playlist's current
	    // item, which may differ from the shown track; the seek bar is reset only when the service
	    // is on the shown track.
	    case 18:
	    {
	    	if (isCurrentTrackPlaying())
	    	{
	    		audioService.seekTo(0);
	   		
	    		if (audioCache != null)
	    		{
	    			if (playlist != null)
	    			{
	    		    	AudioItem currentItem = playlist.getCurrentItem();
				    	if (currentItem != null)
				    	{
				    		audioCache.putInt(currentItem.getUri(), 0);
				    	}
	    			}
	    	    }
	    		
				if (getSeekBar() != null)
				{
					if (isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
	    	}
	    	result = true;
	    }
	    break;
	    
	    // Delete uses the bound cache or falls back to a DELETE intent; the DELETED broadcast then
	    // updates the status.
	    case 19:
	    {
	    	if (audioCache != null)
    		{
    			audioCache.deleteItem(getCurrentFile());
    		}
	    	else
	    	{
	            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
	            startService(intent);
	    	}
	    	
	    	result = true;
	    }
		break;
		
    	default:
    		result = super.onContextItemSelected(item);
	    }
    	
		return result;
	}
	
    /**
     * Wires the buttons and action bar and registers the play, pause and buttons views for the
     * context menu, so a long press on any of them opens it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast6522);

        if (playButton == null)
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        	
        }
        
        if (pauseButton ==  null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        if (buttonsView ==  null)
        {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

		if (titleIndex == -1)
		{
			// Theme index looked up by a fixed name; its theme name becomes the action bar title.
			titleIndex = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6522");
		}

        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
        	ThemeHelper.setHomeEnabled(actionBar, true);
	        
	        if (titleIndex >= 0)
	        {
	        	String title = ThemeHelper.getThemeName(this, titleIndex);
	        	ThemeHelper.setTitle(actionBar, title);
	        }
	        else
	        {
	        	ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
	        }
	        
        }

		View v = findViewById(R.id.background_frosting);
		if (v != null)
		{
			v.setBackgroundColor(2134061875);
		}
	        
        // Only trackIndex is restored here; playlist is still null on a new instance, so rendering
        // happens in onStart once the playlist is read from the intent.
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1)
        	{
        		playTrack(trackIndex);
        	}
        }
        
        if (playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if (intent != null)
        	{
        		int index = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = (Playlist)intent.getParcelableExtra("PLAYLIST");
        		playTrack(index);
        	}
        }
        
        ActivityTracker.onCreate(this);

	    // Hardware volume keys adjust the music stream while this screen is in front.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
   }
    
    /**
     * Builds the context menu from current state, and only when both cache and playlist are
     * available. Downloadable items not yet cached offer download, cancel, stream, pause and stop
     * as they apply; other items offer play, pause and stop depending on the service. Rewind and
     * delete are added last for any item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        if (menu == null)
        {
        	return;
        }
        
		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null)
        {
	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null && item.isDownloadable() && !audioCache.isLoaded(getCurrentFile()))
	    	{
		        if (canDownload(getCurrentFile()))
		    	{
			        addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
			        addMenuItem(menu, 12, R.string.podcast_context_menu_download);
		    	}
		    
		        if (isQueuedOrDownloading(getCurrentFile()))
		    	{
			        addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
		    	}
		        
	        	String file = getCurrentFile();
	        	boolean isStreamable = false;
        		if (audioCache != null)
        		{
        			CacheState state = audioCache.getState(file);
        			// Stream is offered only when the file is not already streaming, downloading,
        			// downloaded, playing or paused.
        			if (state != CacheState.STREAMING &&
        				state != CacheState.DOWNLOADING &&
        				state != CacheState.DOWNLOADED &&
        				state != CacheState.PLAYING &&
        				state != CacheState.PAUSED)
        			{
        				isStreamable = true;
        			}
        		}
	        	
		        if (isStreamable)
		        {
			        addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
		        }

		        if (isCurrentTrackActive() &&
		        	    audioService.isPlaying())
		        {
					addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
		        }

		        if (isCurrentTrackActive() &&
		        	   (audioService.isPlaying() ||
		        	    audioService.isPaused())
		        	)
		        {
					addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
		        }
	    	}
	    	else if (audioService != null)
	    	{
	            if (!isCurrentTrackActive() ||
	            	    !audioService.isPlaying())
		        {
		        	addMenuItem(menu, 15, R.string.podcast_context_menu_play);
		        }
		        
		        if (isCurrentTrackActive() &&
		        	    audioService.isPlaying())
		        {
					addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
		        }
	            
		        if (isCurrentTrackActive() &&
		        	   (audioService.isPlaying() ||
		        	    audioService.isPaused())
		        	)
		        {
					addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
		        }
	    	}
	    	else if (!isCurrentTrackActive() ||
		        	    !audioService.isPlaying())
		    {
		    	addMenuItem(menu, 15, R.string.podcast_context_menu_play);
		    }
	        
        	// Rewind appears only when the bar has moved past 0.
        	if (seekBar != null && seekBar.getProgress() > 0)
        	{
				addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
        	}
	        
        	if (audioCache.isLoaded(getCurrentFile()))
        	{
		        addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
        	}
        }
	    
    }
    
    // Creating Dialog
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;
    	
    	switch (id)
    	{
    	// Dialog 0 comes from DialogFactory; other ids go to the platform.
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}

    	return dialog;
    }

  
    /**
     * Inflates the menu and keeps the download, cancel, delete and go-to-track items for the
     * visibility updaters. With sharing enabled it builds a plain-text share intent from the
     * listening_to verb, the title, an optional parenthesised artist, album and date, then the
     * URI; artist A and album B give the verb, the title, "(A, B)" and the URI.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (shareEnabled)
        {
        	MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
		        ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
		        shareActionProvider.setHistoryFileName("share_history.xml");
		        String shareText = "";
		        
		        String shareVerb = getString(R.string.listening_to);
		        String title = getTitle().toString();
		        if (playlist != null)
		        {
		        	AudioItem item = playlist.getItem(trackIndex);
		        	if (item != null)
		        	{
		        		shareText = shareVerb + " " + item.getTitle();
		        		
		        		String artist = item.getArtist();
		        		String owner = item.getAlbum();
		        		String date = item.getDate();
		        		
		        		boolean hasArtist = (artist != null && artist.length() > 0);
		        		boolean hasOwner = (owner != null && owner.length() > 0);
		        		boolean hasDate = (date != null && date.length() > 0);
		        		
		        		// The bracket opens and closes on the same condition, so an item with no
		        		// artist, album or date gets no brackets.
		        		if (hasArtist || hasOwner || hasDate)
		        		{
		        			shareText = shareText + " (";
		        		}
		        		
		        		if (hasArtist)
		        		{
		        			shareText = shareText + artist;
		        			
		        			if (hasOwner)
		        			{
		        				shareText = shareText + ", " + owner;
		        			}
		        			
		        			if (hasDate)
		        			{
		    					Date d = DateParser.parse(date);
		    					if (d != null)
		    					{
		        				shareText = shareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    					}
		        			}
		        		}
		        		else
		        		{
		        			if (hasOwner)
		        			{
		        				shareText = shareText + owner;
		        				
		        				if (hasDate)
		        				{
		        					Date d = DateParser.parse(date);
		        					if (d != null)
		        					{
		        						shareText = shareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					}
		        				}
		        			}
		        		}
		        		
		        		if (hasDate)
		        		{
		    				Date d = DateParser.parse(date);
		    				if (d != null)
		    				{
		    					shareText = shareText + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		    				}
		        		}
		        		
		        		if (hasArtist || hasOwner || hasDate)
		        		{
		        			shareText = shareText + ")";
		        		}
		        		
		        		shareText = shareText + " ";
		        		shareText = shareText + item.getUri();
		        	}
		        }
		        else
		        {
                	// Without a playlist the activity title is shared instead.
                	shareText = shareVerb + " " + title;
		        }
	
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		        shareActionProvider.setIntent(shareIntent);
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }

		ThemeHelper.applyMenuTheme(inflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drops the frosting view's drawables so the images can be freed with the activity.
     */
    @Override
    protected void onDestroy()
    {
    	ActivityTracker.onDestroy(this);
    	
        super.onDestroy();

        if (backgroundFrosting != null)
        {
        	backgroundFrosting.setImageDrawable(null);
        	backgroundFrosting.setBackgroundDrawable(null);
        	backgroundFrosting = null;
        }
    }
    
    /**
     * Replaces the stored intent so later getIntent calls see the new extras; a missing playlist
     * keeps the current one, and a missing or -1 index leaves the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		setIntent(intent);
    		
    		Playlist list = (Playlist)intent.getParcelableExtra("PLAYLIST");
    		if (list != null)
    		{
    			playlist = list;
    		}
    		
	        int index = intent.getIntExtra("TRACK_INDEX", -1);
	        if (index != -1)
	        {
	        	playTrack(index);
	        }
    	}
    }
    
    
    /**
     * Options items mirror the context menu: download and delete fall back to cache-service
     * intents when unbound, cancel needs a bound cache, and unknown ids go to ThemeHelper before
     * the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean result = false;
		
		switch (item.getItemId())
		{		
		case R.id.preferences:
			Intent prefIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefIntent);

			result = true;
			break;
			
		case R.id.download:
    		if (audioCache != null)
    		{
    			audioCache.download(getCurrentFile(), false, false);
    		}
	    	else
	    	{
	            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
	            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	            startService(intent);
	    	}
			
			result = true;
			break;

			
		case R.id.cancel_download:
    		if (audioCache != null)
    		{
    			audioCache.cancelDownload(getCurrentFile());
    		}
			
			result = true;
			break;
			
		// Jumps to the track the playlist marks as current; -1 or no playlist only shows a toast.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					playTrack(index);
				}
				else
				{
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			result = true;
			break;
			
			
		    case R.id.rewind:
		    {
		    	if (isCurrentTrackPlaying())
		    	{
		    		audioService.seekTo(0);
		   		
		    		if (audioCache != null)
		    		{
		    			if (playlist != null)
		    			{
		    		    	AudioItem audioItem = playlist.getCurrentItem();
					    	if (audioItem != null)
					    	{
					    		audioCache.putInt(audioItem.getUri(), 0);
					    	}
		    			}
		    	    }
		    		
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
		    	}
		    	result = true;
		    }
		    break;
		    
		    case R.id.stop:
	    	{
	    		if (isCurrentTrackPlaying())
	    		{
	    	    	Intent stopIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class);

	    		 // Start the service
	    			startService(stopIntent);
	    		}
	    		
		    	result = true;
	    	}
			break;

		    case R.id.delete:
		    {
		    	if (audioCache != null)
	    		{
	    			audioCache.deleteItem(getCurrentFile());
	    		}
		    	else
		    	{
		            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentFile());
		            startService(intent);
		    	}
		    	
		    	result = true;
		    }
			break;
    
		default:
			if (!ThemeHelper.handleMenuItem(this, item))
	        {
	        	result = super.onOptionsItemSelected(item);
	        }
	        else
	        {
	        	result = true;
	        }
			break;
		}

		return result;
	}
    
    @Override
    protected void onPause()
    {
    	ActivityTracker.pauseSession();
    	ActivityTracker.onPause(this);
    	
    	super.onPause();
    }

    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Recomputes visibility each time the menu is shown. Go-to-track also requires a current index
     * other than -1, and cancel shows for QUEUED as well as DOWNLOADING, unlike
     * updateMenuVisibility and updateMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
	        if (playlist != null && audioService != null)
	        {
	        	boolean isCurrentTrackPlaying = playlist.matches(audioService.getPlaylist());
	        	int currentTrackIndex = playlist.getCurrentIndex();
	        	if (isCurrentTrackPlaying && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex))
	        	{
	        		gotoTrackItem.setVisible(true);
	        	}
	        	else
	        	{
	        		gotoTrackItem.setVisible(false);
	        	}
	        }
	        else
	        {
	    		gotoTrackItem.setVisible(false);
	        }
        }
    	
    	boolean visible = false;

    	if (audioCache != null && playlist != null)
    	{
        	String file = getCurrentFile();
        	
        	boolean showDownloadMenu = false;
        	AudioItem item = playlist.getItem(trackIndex);        	
    	    if (item != null && item.isDownloadable() && !audioCache.isLoaded(file))
    	    {
    	    	showDownloadMenu = true;
    	    }

    	    if (downloadItem != null)
    	    {
    	    	visible = false;
	    		if (showDownloadMenu &&
	    			canDownload(file))
		    	{
	    			visible = true;
		    	}
	    		downloadItem.setVisible(visible);
    	    }
    	    
    	    if (cancelDownloadItem != null)
    	    {
    	    	visible = false;
	    		if (showDownloadMenu && isQueuedOrDownloading(file))
		    	{
		    		visible = true;
		    	}
	    		cancelDownloadItem.setVisible(visible);
    	    }
			    	
	        if (deleteItem != null)
	        {
	        	visible = false;
	        	if (item != null && item.isDownloadable() && audioCache.isLoaded(getCurrentFile()))
		    	{
	        		visible = true;
		    	}
	        	deleteItem.setVisible(visible);
	        }
    	}
    	else
    	{
    		if (downloadItem != null)
    		{
    			downloadItem.setVisible(false);
    		}
    		
    		if (cancelDownloadItem != null)
    		{
    			cancelDownloadItem.setVisible(false);
    		}
    		
    		if (deleteItem != null)
    		{
    			deleteItem.setVisible(false);
    		}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }
        
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	ActivityTracker.onResume(this);
    	
    }
    
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * The index saved here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	outState.putInt("Track", trackIndex);
    }
    
	/**
	 * Reads the playlist from the launching intent if none is held, renders the saved or requested
	 * track, reloads the play mode, requests both service binds unless bound or pending, registers
	 * the receivers, and finally syncs the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart();
		
		if (playlist == null)
		{
			playlist = (Playlist)getIntent().getParcelableExtra("PLAYLIST");
		}
		
		if (playlist != null)
		{
    		// A saved index wins over the intent's TRACK_INDEX; -1 in both renders nothing.
    		if (trackIndex != -1)
    		{
    			playTrack(trackIndex);
    		}
    		else
    		{
	        	Intent intent = getIntent();
	        	if (intent != null)
	        	{
	        		int index = intent.getIntExtra("TRACK_INDEX", -1);
	        		if (index != -1)
	        		{
	        			playTrack(index);
	        		}
	        	}
    		}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
	
		// The pending flag is set before bindService so a repeated start before the connection
		// reports back does not bind again.
		if (audioServiceBound == false && audioBindPending == false)
        {
    		audioBindPending = true;

    		// The bind intent carries player type 2, like the PLAY intents.
    		Intent audioIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);

            // Bind to the service
	        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
    	if (cacheServiceBound == false && cacheBindPending == false)
        {
    		cacheBindPending = true;
    		
    		// create the intent to start the service
            Intent audioCacheIntent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);

            // Bind to the service
	        bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
    	
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null)
            {
            	this.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloaderReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver(this);
	        if (downloaderReceiver != null)
	        {
	        	this.registerReceiver(downloaderReceiver, filter);
	        }
        }

        if (cacheReceiver == null)
        {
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
	        if (cacheReceiver != null)
	        {
	        	this.registerReceiver(cacheReceiver, filter);
	        }
        }
        
		syncPlayerState();
	}

	/**
	 * Saves the cache to Podcast6522_cache.dat, directly or by a SAVE_CACHE intent when unbound,
	 * then unbinds, clears flags and service references, unregisters the receivers and drops found
	 * views so onStart starts fresh.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (audioCache != null)
		{
			audioCache.saveCache("Podcast6522_cache.dat");
		}
		else
		{
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6522_cache.dat");

            startService(intent);
		}
		
		if (audioServiceBound)
    	{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
			audioService = null;
    	}
		
		if (cacheServiceBound)
    	{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCache = null;
    	}
    	
        if (audioReceiver != null)
        {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null)
        {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
		ActivityTracker.onStop();
		
	}    	

	/**
	 * Reacts to cache service broadcasts; apart from LOADED, which matches on the cache file name,
	 * each action is ignored unless its file equals the shown track's file.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		final Podcast6522_Episode episode;
			
		public AudioCacheServiceReceiver(Podcast6522_Episode podcast6522_episode)
		{
			episode = podcast6522_episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        String file;
	        String status;
			if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action))
			{
	            file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Podcast6522_cache.dat is the name onStop saves under; only a LOADED broadcast
	            // for that file refreshes the menu.
	            if (file != null && file.equals("Podcast6522_cache.dat"))
				{
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					// A finished or already cached file hides the bar and updates the menu; with
					// AUTOPLAY set it records PLAYING and starts the service on the shown track,
					// otherwise it records DOWNLOADED. This PLAY intent carries no SEEK_TO.
					Podcast6522_Episode.hideDownloadProgress(episode);
					episode.updateMenuItems();
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					if (autoplay)
					{
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
						Podcast6522_Episode.showCacheState(episode, CacheState.PLAYING);
						Podcast6522_Episode.saveCacheState(episode, file, CacheState.PLAYING);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						if (episode.audioService != null)
						{
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.prepare();
							episode.audioService.setAutoPlay(true);
						}
						Podcast6522_Episode.launchAudioService(episode, playIntent);
					}
					else
					{
						Podcast6522_Episode.showCacheState(episode, CacheState.DOWNLOADED);
						Podcast6522_Episode.saveCacheState(episode, file, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
			{
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null)
					{
						// Shows the deleted status now and schedules AudioCacheReceiverUpdater on
						// the handler 4.5 seconds later.
						episode.handler.postDelayed(new AudioCacheReceiverUpdater(this), 4500L);
					}
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action))
			{
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.CANCELLED);
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
			{
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						episode.setStatusText((new StringBuilder("Error: ")).append(error).toString());
					}
					else
					{
						Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
					}
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action names its file in the FILE extra, not FROM_URI; the STATUS string
				// must be a CacheState constant name, since valueOf throws
				// IllegalArgumentException for any other.
				file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(episode.getCurrentFile()))
				{
					status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (status != null)
					{
						CacheState state = CacheState.valueOf(status);
						Podcast6522_Episode.showCacheState(episode, state);
						episode.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to AudioService broadcasts for state, position, track changes and errors; now-playing
	 * text changes are ignored.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Podcast6522_Episode episode;

	
		public AudioServiceReceiver(Podcast6522_Episode podcast6522_episode)
		{
			episode = podcast6522_episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        String string;
	        int position;
	        int index;
			if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action))
			{
				string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	            int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	            AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	            // A state is applied only for player type 2 and an item that is the playlist's
	            // current one at the shown index; any other state report resets the screen to
	            // stopped with the play button. The STATE extra must name a PlaybackState
	            // constant, or valueOf throws.
	            if (playerType == 2 && episode.playlist != null && item != null
	            		&& episode.playlist.getCurrentIndex() == episode.trackIndex
	            		&& item.isSameAs(episode.playlist.getCurrentItem()))
	            {
	            	Podcast6522_Episode.applyPlaybackState(episode, PlaybackState.valueOf(string));
	            	if (PlaybackState.valueOf(string) == PlaybackState.Playing)
	            	{
	            		episode.updateMenuVisibility();
	            	}
	            }
	            else
	            {
	            	episode.resetSeekBar();
	            	Podcast6522_Episode.showPlayButton(episode);
	            	episode.showTimeDisplay();
	            }
			}
			else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action))
			{
				string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
				// Position updates for the shown file move the bar and are stored in the cache as
				// the resume point, in milliseconds.
				if (episode.isCurrentFile(string))
				{
					position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null)
					{
						episode.seekBar.setProgress(position);
						episode.setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					}
					if (episode.audioCache != null)
					{
						episode.audioCache.putInt(string, position);
					}
				}
			}
			else if (!"com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The screen follows the service to its new track only when the service holds this
				// playlist.
				if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action))
				{
					index = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
					if (index != episode.trackIndex && episode.isCurrentTrackPlaying())
					{
						Podcast6522_Episode.showTrack(episode, index);
					}
				}
				else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action) && episode.audioService != null)
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to file downloader broadcasts for the shown file: progress, cancel and error.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver
	{
		final Podcast6522_Episode episode;
		
		public FileDownloaderReceiver(Podcast6522_Episode podcast6522_episode)
		{
			episode = podcast6522_episode;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        String string;
	        long total;
	        long progress;
			if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
				{
					progress = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
					total = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows progress against total and the bar is
					// updated; a total of 0 means unknown size, so only the bytes so far are shown
					// and the bar is left as is.
					if (total > 0L)
					{
						episode.setStatusText((new StringBuilder("Downloading ")).append(FormatUtils.formatSizeWithTotal(progress, total, episode.getString(R.string.progress_size_format_string))).toString());
						Podcast6522_Episode.setDownloadProgress(episode, FormatUtils.toInt(progress), FormatUtils.toInt(total));
					}
					else
					{
						episode.setStatusText((new StringBuilder("Downloading ")).append(FormatUtils.formatSize(progress, "%.1f %s")).toString());
					}
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
				{
					Podcast6522_Episode.showCacheState(episode, CacheState.CANCELLED);
					Podcast6522_Episode.hideDownloadProgress(episode);
					episode.updateMenuItems();
				}
			}
			else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action))
			{
				string = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
				if (string != null && string.length() > 0 && string.equals(episode.getCurrentFile()))
				{
					String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					// A message from the downloader is shown as given; without one, the ERROR
					// state's label is used.
					if (error != null && error.length() > 0)
					{
						episode.setStatusText((new StringBuilder("Error: ")).append(error).toString());
					}
					else
					{
						Podcast6522_Episode.showCacheState(episode, CacheState.ERROR);
					}
					Podcast6522_Episode.hideDownloadProgress(episode);
					episode.updateMenuItems();
				}
			}
		}
	}
}
