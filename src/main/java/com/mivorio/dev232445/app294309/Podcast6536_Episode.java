/*
 * Shows one episode from a Playlist (title, relative date, description, "x of y" position, seek
 * bar, times, play/pause buttons and a status line) and turns menu and button actions into calls
 * on AudioService and AudioCacheService. The shown item is picked by playlist plus trackIndex, and
 * getCurrentUrl turns that pair into the URI that the cache, the seek positions and every incoming
 * broadcast are keyed by. The activity's lifecycle methods bind both services in onStart and
 * register three broadcast receivers there. onStop saves the cache file, unbinds both services and
 * unregisters the receivers, so audioService and audioCacheService can be null at any time and
 * every path checks for that. The nested receivers run on broadcasts and update the screen through
 * the package-level static helpers, which forward to private members. The position per URI is
 * stored with audioCacheService.putInt and read back with getInt, so a track reopens where it was
 * left.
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

public class Podcast6536_Episode extends SherlockActivity
                                    {
    /**
     * Stays -1 until onCreate looks it up with ThemeHelper.getThemeIndex; only a value of 0 or
     * more selects the theme name as the action bar title.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the shown item, with -1 meaning none. loadTrack sets it only after
     * getItem returns an item, and onSaveInstanceState stores it under "Track".
     */
    int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item instead of building share text.
     */
    private boolean shareEnabled = false;
    /**
     * Looked up lazily and shared by the static helpers and all three receivers, so whichever of
     * them runs first does the findViewById.
     */
    ProgressBar downloadProgress;
	Playlist playlist;
	SeekBar seekBar;
	private TextView statusText;
	private TextView totalTimeText;
	TextView currentTimeText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageView frostingView;
	AudioCacheService audioCacheService;
	private View buttonsLayout;
    /**
     * A "binding" flag is set just before bindService so that onStart does not issue a second bind
     * while one is pending. onStop unbinds only when the matching "bound" flag is true and then
     * clears both flags and the service reference.
     */
    private boolean audioBinding;
	boolean audioBound;
	private boolean cacheBinding;
	boolean cacheBound;
	AudioService audioService;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Starts as STREAM and is replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
     * The context menu's plain play item (id 15) passes it to startPlayback.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler that AudioCacheServiceReceiver uses to post a StateUpdater after a
     * delete broadcast.
     */
    final Handler handler = new Handler();
    /**
     * onCreate installs this listener on the play button and the other one on the pause button.
     * updatePlaybackButtons swaps which of the two the buttons container uses.
     */
    private ActionClickListener5 playClickListener = new ActionClickListener5(this, (byte) 0);
    private PlayClickListener8 pauseClickListener = new PlayClickListener8(this, (byte) 0);
    private ServiceConnection audioServiceConnection = new EpisodeServiceConnection6(this);
    private ServiceConnection cacheServiceConnection = new EpisodeCacheConnection7(this);
    /**
     * showBuffering starts this indicator and hideBuffering stops it.
     */
    private ProgressSpinner bufferIndicator = new ProgressSpinner(new BlinkTask2(this));
	/**
	 * Lazy lookup. onStop sets seekBar to null, so the next call after a restart finds the view
	 * again. Callers that test this for null then use the seekBar field directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
		return seekBar;
	}

	/**
	 * The cache state wins unless it is NONE or the cache service is unbound. For example, with
	 * the default PLAYING, a cached DOWNLOADED gives DOWNLOADED, while a cached NONE or no bound
	 * service gives PLAYING.
	 */
	final CacheState resolveCacheState(String file, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getState(file);
		}
		if (state == CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}
	boolean resumePending;

	/**
	 * Fills every episode view for the item at the given index and then syncs status, times, menus
	 * and buttons with both services. If the playlist is null or getItem returns null, nothing
	 * changes and trackIndex keeps its old value. Each view is null-checked, so a layout without
	 * one of them still works.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
        		String title = item.getTitle();
    			String description = item.getDescription();
    			String dateStr = "";
    			String artist = "";
                // A date that DateParser can read is shown relative to now with minute resolution
                // in abbreviated form. A date it cannot parse is shown as the raw string, and an
                // empty or null date hides the date view.
                if (item.getDate() != null && item.getDate().length() > 0)
                {
                	Date date = DateParser.parse(item.getDate());
                	Date now = new Date();
                	if (date != null) {
                		dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                	}
                	else {
                		dateStr = item.getDate();
                	}
                }
        		
                this.trackIndex = trackIndex;
    			TextView title_text = (TextView)findViewById(R.id.title_text);
    			if (title_text != null) {
    				title_text.setText(title);
    			}
    			TextView track_text = (TextView)findViewById(R.id.track_text);
    			// The x_of_y text gets a 1-based index. For example, trackIndex 2 in a playlist of
    			// 10 items is formatted with 3 and 10.
    			if (this.trackIndex != -1 && playlist != null) {
	    			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
	    			if (track_text != null) {
	        			track_text.setText(trackText);
	    				track_text.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
    				if (track_text != null) {
    					track_text.setVisibility(View.GONE);
    				}
    			}
    			
    			TextView published_text = (TextView)findViewById(R.id.date_text);
    			if (dateStr != null && dateStr.length() > 0) {
	    			if (published_text != null) {
	    				published_text.setText(dateStr);
	    				published_text.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
    				if (published_text != null) {
    					published_text.setVisibility(View.GONE);
    				}
    			}
    			
    			TextView description_text = (TextView)findViewById(R.id.description_text);
    			if (description_text != null) {
    				if (description != null) {
    					description_text.setText(description);
    				}
    				else  {
    					description_text.setText(getString(R.string.no_description));
    				}
    			}
    			
    			TextView artist_text_title = (TextView)findViewById(R.id.artist_heading);
                View artist_line = findViewById(R.id.artist_line);    			
    			TextView artist_text = (TextView)findViewById(R.id.artist_text);
    			if (artist.length() > 0) {
    				if (artist_text_title != null) {
    					artist_text_title.setVisibility(View.VISIBLE);
    				}
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
    					artist_text.setText(artist);
    					artist_text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
                    if (artist_text_title != null) {
                        artist_text_title.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
    					artist_text.setVisibility(View.GONE);
    				}
    			}

        		// The status first comes straight from the cache. The item's duration is in
        		// seconds, while the seek bar works in milliseconds: a duration of 90 gives
        		// "total" text from formatDuration(90) and a seek bar max of 90000.
        		updateCacheStatus(item.getUri());
        		if (item.getDuration() > 0) {
        			setTotalTime(FormatUtils.formatDuration(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
        		}
                // Runs after the max is set, so a stored millisecond position fits within the new
                // range. With no stored position the bar and time text reset to the start.
                updateProgressForFile(item.getUri());

                updateGotoTrackItem();
                updateDownloadMenuItems();
                // Same per-state handling as showPlaybackState, applied from the service's current
                // state instead of a broadcast. Paused starts the buffer indicator, and Preparing
                // shows "buffering" only for a downloadable item that the cache has not loaded.
                if (audioService != null)
                {
                	updatePlaybackButtons(audioService.isPlaying());
                	PlaybackState state = audioService.getState();
                	if (state == PlaybackState.Playing)
                	{
                		updatePlaybackUi();
                		hideBuffering();
                		updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                	}
                	else if (state == PlaybackState.Paused)
                	{
                		showBuffering();
                		updateStatusText(CacheState.PAUSED);
                	}
                	else if (state == PlaybackState.Stopped)
                	{
                		resetSeekBar();
                		hideBuffering();
                		updateStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                	}
                	else if (state == PlaybackState.Preparing)
                	{
                		hideBuffering();
                		if (playlist != null) {
                			item = playlist.getItem(this.trackIndex);
                			if (item != null && item.isDownloadable()) {
                				if (audioCacheService == null || !audioCacheService.isLoaded(item.getUri())) {
	    	    					setStatusText(getString(R.string.buffering));
                				}
                			}
                		}
                	}
            	}

        		String lastPlayId = ThemeHelper.getThemeName(this, podcastId);
        		lastPlayId = "Podcast (" + lastPlayId + ")";
        		
            }
		}

	}
	
	
	
	/**
	 * The service is always started. It is bound only once, and when it is already bound the UI
	 * refreshes immediately because no connection callback will follow. audioBinding is set before
	 * bindService so onStart sees the bind as in progress.
	 */
	private void startAndBindService(Intent i) {
		startService(i);
		if (!audioBound) {
			audioBinding = true;
			bindService(i, audioServiceConnection, BIND_AUTO_CREATE);			
		}
		else {
			updatePlaybackUi();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Functions related to the context menu
	//////////////////////////////////////////////////////////////////////////
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, labelId);
		}
	}

	/**
	 * These static methods let other classes in the package reach private members of this activity.
	 */
	static void openTrack(Podcast6536_Episode episode, int trackIndex) {
		episode.loadTrack(trackIndex);
	}

	/**
	 * The bar hides once progress reaches max. For example, 40 of 100 keeps it visible and 100 of
	 * 100 sets it to GONE.
	 */
	static void showDownloadProgress(Podcast6536_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	static void startAudioService(Podcast6536_Episode episode, Intent intent) {
		episode.startAndBindService(intent);
	}

	/**
	 * Playing refreshes the seek bar from the service, stops the buffer indicator and shows the
	 * cache state, falling back to PLAYING. Stopped resets the bar and falls back to STOPPED,
	 * which updateStatusText shows as empty text. Preparing writes "buffering" only while a
	 * downloadable item is not yet loaded in the cache.
	 */
	static void showPlaybackState(Podcast6536_Episode episode, PlaybackState state) {
		episode.updatePlaybackButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			episode.updatePlaybackUi();
			episode.hideBuffering();
			episode.updateStatusText(episode.resolveCacheState(episode.getCurrentUrl(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			episode.showBuffering();
			episode.updateStatusText(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			episode.resetSeekBar();
			episode.hideBuffering();
			episode.updateStatusText(episode.resolveCacheState(episode.getCurrentUrl(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			episode.hideBuffering();
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null && item.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(item.getUri()))) {
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}

	static void showStatus(Podcast6536_Episode episode, CacheState status) {
		episode.updateStatusText(status);
	}

	static void startPlayback(Podcast6536_Episode episode, PlayMode playType) {
		episode.startPlayback(playType);
	}

	/**
	 * Does nothing unless file, the cache service and the playlist are all present. When the bound
	 * audio service reports a position other than -1, the state is stored together with that
	 * position; otherwise only the state is stored.
	 */
	static void saveCacheState(Podcast6536_Episode episode, String file, CacheState state) {
		if (file != null && episode.audioCacheService != null && episode.playlist != null) {
			int pos;
			if (episode.audioService != null) {
				pos = episode.audioService.getPosition();
			}
			else {
				pos = -1;
			}
			if (pos != -1) {
				episode.audioCacheService.putItemWithState(file, pos, state);
			}
			else {
				episode.audioCacheService.putState(file, state);
			}
		}
	}

	static void hideDownloadProgress(Podcast6536_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	static void showPlayButton(Podcast6536_Episode episode) {
		episode.updatePlaybackButtons(false);
	}
	
	/**
	 * STOPPED and READY clear the line, and every other state shows its label, so an idle track
	 * has no status text.
	 */
	private void updateStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusText.setText(status.getLabel(this));	
			}
			else {
				statusText.setText("");
			}
		}
	}
	

    /**
     * Picks how to play the shown item. A local file or asset goes straight to a PLAY intent. A
     * live stream or a non-downloadable remote item returns. An item already loaded in the cache
     * plays from it. An item not yet loaded streams when playType is STREAM, and otherwise starts
     * a download that plays when done, unless one is already queued, running or finished.
     */
    private void startPlayback(PlayMode playType) {
    	if (playlist == null || !playlist.isValidIndex(trackIndex)) {
    		return;
    	}
    	// A bound service gets the playlist, is prepared and is set to autoplay before any PLAY
    	// intent goes out. This also happens for items that later return without playing.
    	if (audioService != null)
    	{
    		audioService.setPlaylist(playlist);
    		audioService.prepare();
    		audioService.setAutoPlay(true);
    	}
    	AudioItem item = playlist.getItem(trackIndex);

		if (item == null) 
		{
			return;
		}
		
		if (item.isLocalFile() || item.isAsset()) {
    		// Every PLAY intent carries the track index, player type 2 (the only type
    		// AudioServiceReceiver acts on) and the seek bar position in milliseconds as SEEK_TO.
    		Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
    		i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
    		i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			// The bar position is sent as the seek target and, when the cache service is bound,
			// also stored under the item URL, so the next load of this track restores it.
			int pos = getSeekPosition();
    		i.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
			if (audioCacheService != null) {
				audioCacheService.putInt(item.getUri(), pos);
			}
	    	updateStatusText(CacheState.PLAYING);
    		startAndBindService(i);
    		return;
		}
		// Nothing more is done for these items: no intent, status or toast.
		if (item.getTrackType().isLiveStream() || !item.isDownloadable()) {
			return;
		}

        if (audioCacheService != null) {
	    	if (audioCacheService.isLoaded(item.getUri())) {
	        	//Attempt to play
	    		Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
	    		i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", this.trackIndex);
	    		i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
				int pos = getSeekPosition();
	    		i.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
				audioCacheService.putInt(item.getUri(), pos);
				// While the service is already streaming this same track the status stays
				// STREAMING. Otherwise a loaded item shows PLAYING.
				if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
					updateStatusText(CacheState.STREAMING);
				}
				else  {
					updateStatusText(CacheState.PLAYING);
				}
	    		startAndBindService(i);
	    	}
	    	else {
	            //Check play mode
	        	if (playType == PlayMode.STREAM)
	        	{
            		Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, this, AudioService.class);
            		playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
            		playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					int pos = getSeekPosition();
            		playIntent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", pos);
					audioCacheService.putInt(item.getUri(), pos);
					// This is the mirror of the branch above. It shows PLAYING only when the
					// service is already playing this track from the cache, and shows STREAMING
					// otherwise.
					if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingFromCache()) {
						updateStatusText(CacheState.PLAYING);
					}
					else {
						updateStatusText(CacheState.STREAMING);
					}
            		startAndBindService(playIntent);
	        	}
	        	else {
                	// isDownloadable rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
                	// pressing play again while a download runs does not start a second one.
                	if (isDownloadable(item.getUri())) {
			            //Check external storage before downloading
			            String pendingUri = item.getUri();
				        if (pendingUri != null && pendingUri.length() > 0) {
				        	if (StorageUtils.isExternalStorageAvailable() == false) {
				        		Toast.makeText(this, "Error: external storage not available (no SD card).", Toast.LENGTH_LONG).show();
				        	}
				        	else {
				        		// The current bar position is stored under the URI before
				        		// downloading, so playback after the download starts from it.
				        		audioCacheService.putInt(item.getUri(), getSeekPosition());
				        		// These are the same arguments the download-and-play context item
				        		// (id 11) uses. A false return only shows a toast and leaves the
				        		// status unchanged.
				        		if (!audioCacheService.download(pendingUri, false, true)) {
				        			Toast.makeText(this, "Error: unable start download.", Toast.LENGTH_LONG).show();
				        		}
				        	}
				        }
	        		}
	        	}
            }
		}
		else {
    		// Reached only for a remote downloadable item while the cache service is unbound;
    		// local files and assets never need the cache.
    		Toast.makeText(this, "Error: unable to access cache.", Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Exactly one of play and pause is visible. A click on the buttons container runs the listener
	 * for the button that is showing, so it pauses while playing and plays otherwise.
	 */
	private void updatePlaybackButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
    	}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE: View.GONE);
	}

	/**
	 * True for any state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE,
	 * STREAMING or CANCELLED. It is always false while the cache service is unbound.
	 */
	private boolean isDownloadable(String string) {
		boolean downloadable = false;
		if (this.audioCacheService != null) {
			CacheState state = this.audioCacheService.getState(string);
			downloadable = state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
	    			state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		}
		return downloadable;
	}

	/**
	 * True whenever the service's current item is anywhere in this playlist, even if it is not the
	 * shown track.
	 */
	private boolean isPlaylistPlaying()
    {
		return audioService != null &&
        		playlist != null &&
        		playlist.indexOf(audioService.getCurrentItem()) != -1;
        		
    }
    
	private boolean isQueuedOrDownloading(String url) {
		boolean enable = false;
		if (this.audioCacheService != null) {
        	CacheState state = this.audioCacheService.getState(url);
        	enable = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        }
		return enable;
	}
	
    /**
     * Stricter than isPlaylistPlaying: the service's track index must also equal the shown
     * trackIndex. Pause, stop and the seek bar sync depend on this.
     */
    private boolean isCurrentTrackActive() {
    	return audioService != null &&
    			playlist != null &&
    			playlist.indexOf(audioService.getCurrentItem()) != -1 &&
    			audioService.getTrackIndex() == trackIndex;
    }

	/**
	 * Null or empty input never matches. Because getCurrentUrl returns "" when there is no item,
	 * broadcasts are ignored until a track is loaded.
	 */
	final boolean isCurrentTrack(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }
    
    /**
     * Acts only when the shown track is the one the service is on. PAUSED is written to the cache
     * before the PAUSE intent is sent, so a later load of this URI reads PAUSED.
     */
    final void pausePlayback() {
    	if (audioService != null && playlist != null && isCurrentTrackActive()) {
    		if (audioCacheService != null) {
    			audioCacheService.putState(getCurrentUrl(), CacheState.PAUSED);
    		}
    		Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PAUSE", null, this, AudioService.class);
    		startService(i);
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
     * Returns 0 without a seek bar. The value is in milliseconds because the bar's max is set in
     * milliseconds.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Leaves the status text untouched while the cache service is unbound.
     */
    final void updateCacheStatus(String file) {
    	if (audioCacheService != null) {
            CacheState status = audioCacheService.getState(file);
            updateStatusText(status);
        }
	}

    /**
     * Returns an empty string with no playlist or no item at trackIndex, which isCurrentTrack and
     * the receivers never match.
     */
    final String getCurrentUrl() {
    	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    	return item != null ? item.getUri() : "";
	}
	
	/**
	 * A stored position of 0 or less resets the bar and the time text to the start.
	 */
	final void updateProgressForFile(final String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatDurationMillis(progress));
			}
			else {
				resetSeekBar();
			}
		}
	}
    
	/**
	 * Visible when the service is playing something from this playlist and the playlist's current
	 * index differs from the shown track. The menu is invalidated only when visibility actually
	 * changes.
	 */
	final void updateGotoTrackItem() {
	    if (gotoCurrentTrackItem != null) {
	        boolean visible = gotoCurrentTrackItem.isVisible();
	        boolean success = audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
	                (playlist != null && playlist.getCurrentIndex() != trackIndex);
	        if (visible != success) {
	            gotoCurrentTrackItem.setVisible(success);
	            invalidateOptionsMenu();
	        }
	    }
    }

	private void setTotalTime(String formatDuration) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formatDuration);
		}
	}
	
	/**
	 * Makes the three download-related options items match the shown item's cache state and
	 * invalidates the menu once, only if any item changed. For example, a downloadable, unloaded
	 * item in state DOWNLOADING hides download, shows cancel and hides delete. Cancel here needs
	 * exactly DOWNLOADING, while onPrepareOptionsMenu also accepts QUEUED.
	 */
	final void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (this.audioCacheService != null && playlist != null) {
        	String file = getCurrentUrl();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCacheService.isLoaded(file);
            if (downloadItem != null) {
            	boolean enable =  downloadItem.isVisible();
            	boolean success = isDownloadable && isDownloadable(file);
            	if (enable != success) {
            		invalidate = true;
	            	downloadItem.setVisible(success);
            	}
            }
            if (cancelDownloadItem != null) {
            	boolean enable = cancelDownloadItem.isVisible();
            	boolean success = isDownloadable && this.audioCacheService != null && this.audioCacheService.getState(file) == CacheState.DOWNLOADING;
            	if (enable != success) {
            		invalidate = true;
	            	cancelDownloadItem.setVisible(success);
            	}
            }
            if (deleteItem != null) {
            	boolean enable = deleteItem.isVisible();
            	boolean success = item != null && item.isDownloadable() && this.audioCacheService.isLoaded(getCurrentUrl());
            	if (enable != success) {
            		invalidate = true;
            		deleteItem.setVisible(success);
            	}
            }
        }
		else {
            if (downloadItem != null && downloadItem.isVisible()) {
            	invalidate = true;
            	downloadItem.setVisible(false);
            }        
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            	invalidate = true;
            	cancelDownloadItem.setVisible(false);
            }        
	        if (deleteItem != null && deleteItem.isVisible()) {
	        	invalidate = true;
	        	deleteItem.setVisible(false);
	        }
		}
		if (invalidate) {
			invalidateOptionsMenu();
		}
    }

	final void setCurrentTime(String formatDuration) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formatDuration);
		}
	}

    /**
     * Uses the field lookup rather than getSeekBar, but also resets the time text even when no bar
     * is found.
     */
    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar and times. When the service is prepared on the shown track, its
     * duration and position are used. Otherwise the bar shows the position stored in the cache for
     * the shown URI. Nothing happens until audioService is set, which makes the call at the end of
     * onStart a no-op before the connection completes.
     */
    final void updatePlaybackUi() {
    	
        // Always looks the view up again instead of using getSeekBar, so the field points at the
        // current layout's bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrackActive = isCurrentTrackActive();
            if (audioService.isPrepared() && currentTrackActive) {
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
                
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                
                // since we have a seekbar and timer. we need to update them every sec
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else {
            	AudioItem item = null;
            	if (playlist != null) {
            		item = playlist.getItem(trackIndex);
            	}
                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getInt(item.getUri());
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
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
            // The listener is installed again on each refresh. Pause shows only when the service
            // is playing and the shown track is the active one.
            seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener8(this));
            updatePlaybackButtons(audioService.isPlaying() && currentTrackActive);
        }
    }
	    
    Runnable positionUpdater = new ProgressUpdater3(this);
    
    final void showBuffering() {
    	if (bufferIndicator != null) {
    		bufferIndicator.start();
    	}
    }
    /**
     * Stops the indicator only once currentTimeText has been looked up, and then makes the time
     * text visible again.
     */
    final void hideBuffering() {
    	if (bufferIndicator != null && currentTimeText != null) {
    		bufferIndicator.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
    	}
    }

	//////////////////////////////////////////////////////////////////////////
	// Overrides
	//////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
    	// ActivityTracker is told before finish, so it sees the back press while the activity
    	// still exists.
    	ActivityTracker.onBackPressed(this);
    	finish();
    }
    
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = true;
		// The IDs match those that onCreateContextMenu adds, and each case acts on getCurrentUrl.
		switch (item.getItemId()) {
			// Download-and-play uses the bound cache service directly. Without it, a DOWNLOAD
			// intent with AUTOPLAY true starts AudioCacheService, and the DOWNLOADED broadcast
			// later triggers playback.
			case 11: {
				if (this.audioCacheService != null) {
	    			this.audioCacheService.download(getCurrentUrl(), false, true);
	    		}
	    		else {
	    			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
	    			i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
	    			startService(i);
	    		}
				break;
			}
			// Download only. The same paths run with AUTOPLAY false, so AudioCacheServiceReceiver
			// only records DOWNLOADED.
			case 12: {
				if (this.audioCacheService != null) {
	    			this.audioCacheService.download(getCurrentUrl(), false, false);
	    		}
	    		else {
	    			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
	    			i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	    			startService(i);
	    		}
				break;
			}
    		// Cancel has no intent fallback, so it does nothing while the cache service is
    		// unbound.
    		case 13: {
    			if (this.audioCacheService != null) {
	    			this.audioCacheService.cancelDownload(getCurrentUrl());
	    		}
				break;
			}
		// Stream forces STREAM mode regardless of the preference.
		case 14:
			startPlayback(PlayMode.STREAM);
			break;
		// Play uses the preferred mode, which may download before playing.
		case 15:
			startPlayback(playMode);
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		// Stop applies to anything this playlist is playing, not only the shown track.
		case 17:
			if (isPlaylistPlaying()) {
		   		startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
			}
			break;
		// Rewind seeks the service to 0 and clears the stored position of the playlist's current
		// item. The bar resets only when the shown track is the active one.
		case 18:
			if (isPlaylistPlaying()) {
		   		audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
		    		AudioItem firstItem = playlist.getCurrentItem();
		    		if (firstItem != null) {
			    		audioCacheService.putInt(firstItem.getUri(), 0);
		    		}
		    	}
		   		if (getSeekBar() != null && isCurrentTrackActive()) {
		   			seekBar.setProgress(0);
		   			setCurrentTime("0:00");
		   		}
			}
			break;
    		// Delete, either through the bound service or through a DELETE intent. The DELETED
    		// broadcast then updates the status.
    		case 19: {
    			if (this.audioCacheService != null) {
	    			this.audioCacheService.deleteItem(getCurrentUrl());
	    		}
    			else {
	    			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	    			i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
	    			startService(i);
    			}
    			break;
    		}
			default:
				handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Play, pause and the buttons container are registered for context menus, so a long press
        // on them opens onCreateContextMenu.
        setContentView(R.layout.podcast_episode_podcast6536);
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null) {
        	registerForContextMenu(buttonsLayout);
        }
        
        
        if (podcastId == -1) {
        	podcastId = ThemeHelper.getThemeIndex(this, "com.mivorio.dev232445.app294309.Podcast6536");
        }
		// handle the actionbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, true);
			if (podcastId >= 0) {
				ThemeHelper.setTitle(actionBar, ThemeHelper.getThemeName(this, podcastId));
			}
			else {
				ThemeHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		// handle the background frosting
		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(0x7F333333);
		}
		
		// handle the data
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null) {
	        	// recover the widget data
	        	if (trackIndex != -1) {
            		loadTrack(trackIndex);
	        	}
        	}
        }
		if (playlist != null) {
        	if (trackIndex == -1) {
	        	//Load from intent
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = (Playlist)intent.getParcelableExtra("PLAYLIST");
					this.loadTrack(intentTrackIndex);
				}
        	}
		}
		ActivityTracker.onCreate(this);
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	        if (audioCacheService != null && playlist != null) {
	        	AudioItem item = playlist.getItem(trackIndex);
	        	boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isLoaded(getCurrentUrl());
	        	if (isDownloadable) {
	        		if (isDownloadable(getCurrentUrl())) {
	    	    		addMenuItem(menu, 11, R.string.podcast_context_menu_download_and_play);
	                	addMenuItem(menu, 12, R.string.podcast_context_menu_download);
	        		}
	        		if (isQueuedOrDownloading(getCurrentUrl())) {
	        			addMenuItem(menu, 13, R.string.podcast_context_menu_cancel_download);
	            	}
		            String url = getCurrentUrl();
		            boolean enable = false;
		            if (audioCacheService != null) {
		            	CacheState state = audioCacheService.getState(url);
		                // Stream is offered only while the item is in none of STREAMING,
		                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
		                enable = state != CacheState.STREAMING &&
		                state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED &&
		                state != CacheState.PLAYING && state != CacheState.PAUSED;
		            }
		            if (enable) {
		            	addMenuItem(menu, 14, R.string.podcast_context_menu_stream);
		            }
		            if (isCurrentTrackActive() && audioService.isPlaying()) {
		            	addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
		            }
		            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPreparing())) {
		            	addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
		            }
	        	}
	        	else {
		            if (audioService != null) {
		    	        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		    	        	addMenuItem(menu, 15, R.string.podcast_context_menu_play);
		    	        }
		    	        if (isCurrentTrackActive() && audioService.isPlaying()) {
		    	        	addMenuItem(menu, 16, R.string.podcast_context_menu_pause);
		    	        }
		    	        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPreparing())) {
		    	        	addMenuItem(menu, 17, R.string.podcast_context_menu_stop);
		    	        }
		            }
		            else {
		    	        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		    	        	addMenuItem(menu, 15, R.string.podcast_context_menu_play);
		    	        }
		            }
	        	}
	        	if (seekBar != null && seekBar.getProgress() > 0) {
	        		addMenuItem(menu, 18, R.string.podcast_context_menu_rewind);
	        	}
	        	if (audioCacheService.isLoaded(getCurrentUrl())) {
	        		addMenuItem(menu, 19, R.string.podcast_context_menu_delete);
	        	}
       		}
		}
	}

    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog d;
        switch (id) {
	        // Dialog ID 0 is built by DialogFactory, and every other ID goes to the default
	        // handling.
	        case 0:
	        	d = DialogFactory.create(this);
	            break;
            default:
            	d = super.onCreateDialog(id);
            	break;
        }
        
        return d;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
		        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		        shareActionProvider.setHistoryFileName("share_history.xml");
		        String text = "";
		        String title = getTitle().toString();
		    	String listeningTo = getString(R.string.listening_to);
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if (item != null) {
		    			text = listeningTo + " " + item.getTitle();
		    			String artist = item.getArtist();
		    			String author = item.getAlbum();
		    			String date = item.getDate();
		    			boolean extra1 = false;
		    			boolean extra2 = false;
		    			boolean extra3 = false;
		    			if (artist != null && artist.length() > 0) {
		    				extra1 = true;
		    			}
		    			if (author != null && author.length() > 0) {
		    				extra2 = true;
		    			}
		    			if (date != null && date.length() > 0) {
		    				extra3 = true;
		    			}
		    			// The parenthesised part lists the non-empty artist and album. For
		    			// example, title "Ep1", artist "A", album "B" and no date give the
		    			// listening_to text, then " Ep1 (A, B)", then a space and the item URI.
		    			if (extra1 || extra2 || extra3) {
		    				text = text + " (";
		    				if (extra1) {
			    				text = text + artist;
			    				if (extra2) {
			    					text = text + ", " + author;
			    				}
			    				if (extra3) {
				    				Date d = DateParser.parse(date);
				    				if (d != null) {
					    				text = text + ", " + DateUtils.formatDateTime(this, d.getTime(),  
					    				        DateUtils.FORMAT_ABBREV_ALL |
					    				        DateUtils.FORMAT_SHOW_DATE);
				    				}
			    				}
		    				}
		    				else if (extra2) {
			    				text = text + author;
			    				if (extra3) {
				    				Date d = DateParser.parse(date);
				    				if (d != null) {
					    				text = text + ", " + DateUtils.formatDateTime(this, d.getTime(),  
					    				        DateUtils.FORMAT_ABBREV_ALL |
					    				        DateUtils.FORMAT_SHOW_DATE);
				    				}
			    				}
		    				}
		    				if (extra3) {
	    						Date d = DateParser.parse(date);
			    				if (d != null) {
				    				text = text + DateUtils.formatDateTime(this, d.getTime(),  
				    				        DateUtils.FORMAT_ABBREV_ALL |
				    				        DateUtils.FORMAT_SHOW_DATE);
			    				}
		    				}
		    				text = text + ")";
		    			}
		    			text = text + " " + item.getUri();
		    		}
		    	}
		    	else {
		    		// With no playlist, the share text uses the activity title instead of an item.
		    		text = listeningTo + " " + title;
		    	}
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		        shareActionProvider.setIntent(shareIntent);
	        }
		}
        else {
        	menu.removeItem(R.id.share);
        }
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
    	ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Drawables are dropped after super.onDestroy.
        if (frostingView != null) {
        	frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
        	frostingView = null;
        }
    }

    @Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
            //Load from intent
            Playlist pl = (Playlist)intent.getParcelableExtra("PLAYLIST");
            if (pl != null) {
            	playlist = pl;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
            	this.loadTrack(intentTrackIndex);
            }
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Options actions mirror the context menu, except download here never autoplays, and
        // goto-current-track loads the playlist's current index.
        switch (item.getItemId()) {
		case R.id.stop:
			if (isPlaylistPlaying()) {
				startService(new Intent("com.mivorio.dev232445.app294309.audio.action.STOP", null, this, AudioService.class));
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
    		if (this.audioCacheService != null) {
    			this.audioCacheService.download(getCurrentUrl(), false, false);
    		}
    		else {
    			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
    			i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
    			i.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
    			startService(i);
    		}
			break;
		case R.id.cancel_download:
			if (this.audioCacheService != null) {
    			this.audioCacheService.cancelDownload(getCurrentUrl());
    		}
			break;
		// Jumps to the index the playlist reports as current. A toast explains it when there is
		// none or when there is no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int pos = playlist.getCurrentIndex();
				if (pos != -1) {
					loadTrack(pos);
				}
				else {
					Toast.makeText(this, R.string.error_no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Same as context item 18. The seek is sent to the service whenever this playlist plays,
		// but the bar resets only when the shown track is the active one.
		case R.id.rewind:
			if (isPlaylistPlaying()) {
		   		audioService.seekTo(0);
			
				if (audioCacheService != null && playlist != null) {
		    		AudioItem firstItem = playlist.getCurrentItem();
		    		if (firstItem != null) {
			    		audioCacheService.putInt(firstItem.getUri(), 0);
		    		}
		    	}
		   		if (getSeekBar() != null && isCurrentTrackActive()) {
		   			seekBar.setProgress(0);
		   			setCurrentTime("0:00");
		   		}
			}
			break;
		case R.id.delete:
			if (this.audioCacheService != null) {
    			this.audioCacheService.deleteItem(getCurrentUrl());
    		}
			else {
    			Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
    			i.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", getCurrentUrl());
    			startService(i);
			}
			break;
        default:
            // ThemeHelper gets the first chance at an unknown item, and the superclass handles it
            // only if ThemeHelper declines.
            if (!ThemeHelper.handleMenuItem(this, item)) {
            	handled = super.onOptionsItemSelected(item);
        	}
            break;
        }
        return handled;
    }    

    @Override
	protected void onPause() {
    	// The tracker session is paused before the per-activity pause notification.
    	ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
    	
    	super.onPause();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
        	if (playlist != null && audioService != null) {
	        	boolean visible = playlist.indexOf(audioService.getCurrentItem()) != -1;
		        int pos = playlist.getCurrentIndex();
		        
		        gotoCurrentTrackItem.setVisible(
						(visible && pos != -1 && pos != trackIndex));
	        }
        	else {
        		gotoCurrentTrackItem.setVisible(false);
        	}
        }
        
        if (this.audioCacheService != null && playlist != null) {
        	String file = getCurrentUrl();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean isDownloadable = item != null && item.isDownloadable() && !this.audioCacheService.isLoaded(file);
            if (downloadItem != null) {
            	downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
            	deleteItem.setVisible(item != null && item.isDownloadable() && this.audioCacheService.isLoaded(getCurrentUrl()));
            }
        }
		else {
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
    public void onSaveInstanceState(Bundle bundle)
    {
        // The "Track" key is read back in onCreate.
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }
    
	@Override
    protected void onStart() {
    	super.onStart();

		ActivityTracker.onStart();

		// The intent's playlist is read only when none is held, so one set by onNewIntent is kept.
		if (playlist == null) {
            //Load from intent
			playlist = (Playlist)getIntent().getParcelableExtra("PLAYLIST");
        }
        if (playlist != null) {
        	if (trackIndex != -1) {
        		loadTrack(trackIndex);
        	}
        	else {
	        	Intent intent = getIntent();
	        	if (intent != null) {
		        	int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (intentTrackIndex != -1) {
	            		loadTrack(intentTrackIndex);
	            	}
	            }
        	}
        }
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent carries player type 2 like the PLAY intents. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
        	Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
        	i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
        	bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
        	cacheBinding = true;
            bindService(new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
    	// Each receiver is created and registered only while its field is null. onStop unregisters
    	// it and sets the field back to null, so each start registers exactly once.
    	if (audioServiceReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
            	this.registerReceiver(audioServiceReceiver, intentFilter);
        	}
        }
        if (fileDownloaderReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver(this);
	        if (fileDownloaderReceiver != null) {
            	this.registerReceiver(fileDownloaderReceiver, intentFilter);
        	}
        }
        
    	if (audioCacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver(this);
	        if (audioCacheReceiver != null) {
            	this.registerReceiver(audioCacheReceiver, intentFilter);
        	}
        }
        updatePlaybackUi();
	}

    @Override
    protected void onStop() {
    	// The cache is saved to "Podcast6536_cache.dat", either directly or through a SAVE_CACHE
    	// intent when the service is unbound. AudioCacheServiceReceiver compares LOADED broadcasts
    	// against this same file name.
    	super.onStop();

    	if (audioCacheService != null) {
        	audioCacheService.saveCache("Podcast6536_cache.dat");
        }
        else  {
        	Intent i = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
        	i.putExtra("com.mivorio.dev232445.app294309.extra.FILENAME", "Podcast6536_cache.dat");
        	startService(i);
        }

        
    	if (audioBound) {
    		unbindService(audioServiceConnection);
    		audioBound = false;
    		audioBinding = false;
    		audioService = null;
    	}
    	if (cacheBound) {
    		unbindService(cacheServiceConnection);
    		cacheBound = false;
    		cacheBinding = false;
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
    	// View references are cleared, so the lazy lookups find the views again after a restart.
    	statusText = null;
        seekBar = null;
    	
    	
    	ActivityTracker.onStop();
    }

	/**
	 * Acts only on broadcasts about the shown item: every action is compared by URI against
	 * getCurrentUrl, except LOADED, which is compared against this activity's cache file name. It
	 * holds the episode it was created for and updates it through the static helpers and
	 * package-level members.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
	    final Podcast6536_Episode episode;

	    public AudioCacheServiceReceiver(Podcast6536_Episode episode)
	    {
	      this.episode = episode;
	    }
    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	  	  String action = intent.getAction();
	  	  if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	  		  String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	  		  // Once the cache file has loaded, cache states are known, so the download menu items
	  		  // are recomputed.
	  		  if (filename != null && filename.equals("Podcast6536_cache.dat")) {
	  			  episode.updateDownloadMenuItems();
	  		  }
	      }
	      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
	    	  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	    	  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	          {
	    		  episode.updateDownloadMenuItems();
	          }
	      }
	  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	  		  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	          {
	  			  // On DOWNLOADED or ALREADY_IN_CACHE the progress bar hides and the menu items
	  			  // refresh before the AUTOPLAY branch runs.
	  			  if (episode.downloadProgress == null) {
					  episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				  }
				  if (episode.downloadProgress != null) {
				      episode.downloadProgress.setVisibility(View.GONE);
				  }
		          episode.updateDownloadMenuItems();
		          boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
		          // With AUTOPLAY the state becomes PLAYING, stored with the position when the audio
		          // service is on this file, and a PLAY intent goes out through startAndBindService.
		          // Without it, DOWNLOADED is recorded the same way.
		          if (playWhenReady) {
		        	  if (episode.audioService != null && episode.playlist != null) {
		        		  episode.audioService.setPlaylist(episode.playlist);
		        		  episode.audioService.prepare();
		        		  episode.audioService.setAutoPlay(true);
		        	  }
		        	  Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, episode, AudioService.class);
		    		  Podcast6536_Episode.showStatus(episode, CacheState.PLAYING);
		    		  if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
		        		  int pos = -1;
		        		  // The position is kept only when the audio service is prepared on this
		        		  // very URI. Otherwise pos stays -1 and only the state is written.
		        		  if (episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl())) {
		        			  pos = episode.audioService.getPosition();
		        		  }
		    			  if (pos != -1) {
		    				  episode.audioCacheService.putItemWithState(fromUri, pos, CacheState.PLAYING);
		    			  }
		    			  else {
		    				  episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
		    			  }
		    		  }
			    	  // This PLAY intent has no SEEK_TO extra, unlike those that startPlayback
			    	  // builds.
			    	  i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
	                  i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
		    		  Podcast6536_Episode.startAudioService(episode, i);
		          }
		          else  {
		        	  Podcast6536_Episode.showStatus(episode, CacheState.DOWNLOADED);
		    		  if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
		        		  int pos = -1;
		        		  if (episode.audioService != null && episode.audioService.isPrepared() && fromUri.equals(episode.audioService.getCurrentUrl())) {
		        			  pos = episode.audioService.getPosition();
		        		  }
		    			  if (pos != -1) {
		    				  episode.audioCacheService.putItemWithState(fromUri, pos, CacheState.DOWNLOADED);
		    			  }
		    			  else {
		    				  episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
		    			  }
		    		  }
		          }
	          }
	  	  }
	  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
	      {
			  // The deleted message shows immediately, then a toast follows.
			  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	    	  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
	    		  episode.setStatusText(context.getString(R.string.status_deleted));
	    		  if (episode.handler != null) {
	    			  // The deleted message stays for 4500 ms before StateUpdater runs.
	    			  episode.handler.postDelayed(new StateUpdater(this), 4500L);
	    		  }
		          Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			  }
	  	  }
	  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
		      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
		      {
		          Podcast6536_Episode.showStatus(episode, CacheState.CANCELLED);
		          episode.updateDownloadMenuItems();
			  }
	  	  }
	  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
	      {
	  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	  		  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	          {
	  			  String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText("Error: " + errorMessage);
					}
					else {
						Podcast6536_Episode.showStatus(episode, CacheState.ERROR);
					}
			        episode.updateDownloadMenuItems();
	          }
	  	  }
	      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    	  // STATUS_CHANGE names its item with the FILE extra rather than FROM_URI. The STATUS
	    	  // string must be the exact name of a CacheState constant, because Enum.valueOf
	    	  // throws IllegalArgumentException for any other value.
	    	  String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
		      if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUrl()))
	          {
	    		  String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
			      if (status != null) {
		              CacheState state = CacheState.valueOf(status);
		              Podcast6536_Episode.showStatus(episode, state);
			          episode.updateDownloadMenuItems();
			      }
	          }
	      }
	    }
	  }

	/**
	 * Applies AudioService broadcasts to the episode it was created for: state changes, position
	 * ticks, track changes and errors.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver  {
		final Podcast6536_Episode episode;

	    public AudioServiceReceiver(Podcast6536_Episode episode)
	    {
	      this.episode = episode;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	  String action = intent.getAction();
	    	  if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	    		  String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	    		  int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);
	    		  AudioItem nowPlaying = intent.getParcelableExtra("com.mivorio.dev232445.app294309.extra.CURRENT_ITEM");
	    		  boolean handled = false;
	    		  // Only player type 2 is handled, the type this activity puts in its PLAY and START
	    		  // intents. Beyond that, the playlist's current index must be the shown track and the
	    		  // now-playing item must match the playlist's current item.
	    		  if (playerType == 2)
	    		  {
		    		  if (episode.playlist != null && nowPlaying != null)
		    		  {
		    			  if (episode.playlist.getCurrentIndex() == episode.trackIndex && nowPlaying.isSameAs(episode.playlist.getCurrentItem()))
		    			  {
		    				  // stateStr must be the exact name of a PlaybackState constant,
		    				  // because valueOf throws for anything else, including null. For
		    				  // Playing, the goto-current-track item is refreshed as well.
		    				  PlaybackState state = PlaybackState.valueOf(stateStr);
			                  Podcast6536_Episode.showPlaybackState(episode, state);
		    				  handled = true;
		    				  if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
			    				  episode.updateGotoTrackItem();
			    			  }
		    			  }
		    		  }
	    		  }
	    		  // Any STATE_CHANGED not accepted above, whether for another player type, another
	    		  // track or a missing item, resets the bar, shows the play button and stops the
	    		  // buffer indicator.
	    		  if (!handled)  {
	    			  episode.resetSeekBar();
	    			  Podcast6536_Episode.showPlayButton(episode);
					  episode.hideBuffering();
	    		  }
	      	}   
	    	  else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	    		  // Position ticks for the shown URI move the bar and time text and store the
	    		  // millisecond position in the cache. A later loadTrack or updatePlaybackUi
	    		  // restores it from there.
	    		  String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	              if (episode.isCurrentTrack(file)) {
	        		  int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                  if (episode.getSeekBar() != null) {
	                      episode.seekBar.setProgress(pos);
	                      episode.setCurrentTime(FormatUtils.formatDurationMillis(pos));
	                  }
	                  if (episode.audioCacheService != null) {
							episode.audioCacheService.putInt(file, pos);
			    	  }
				  }
	    	  }
	    	  else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    	      // no action needed
	    	  }
	    	  else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	    		  // Follows the service to its new track only when this playlist is playing and
	    		  // the index differs. A missing index arrives as -1, which loadTrack ignores
	    		  // because getItem has no item for it.
	    		  int pos = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", -1);
	    		  if (pos != episode.trackIndex && episode.isPlaylistPlaying()) {
	    			  Podcast6536_Episode.openTrack(episode, pos);
	    		  }
	    	  }
	    	  else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	    		  // Shown only while the audio service is bound.
	    		  if (episode.audioService != null) {
	    			  Podcast6536_Episode.showStatus(episode, CacheState.ERROR);
	    		  }
	    	  }
	    	}
		}

	/**
	 * Applies FileDownloader broadcasts about the shown URI to the status line, the download
	 * progress bar and the download menu items.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast6536_Episode episode;
	    public FileDownloaderReceiver(Podcast6536_Episode episode)
	    {
	      this.episode = episode;
	    }

	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.PROGRESS".equals(action)) {
	        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	        {
	        	long progressBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.PROGRESS_BYTES", 0L);
	        	long totalBytes = intent.getLongExtra("com.mivorio.dev232445.app294309.extra.TOTAL_BYTES", 0L);
        	
	        	// When the total is known, the bar spans the byte counts. For example, 500 of 2000
	        	// bytes gives max 2000, progress 500 and a visible bar, and at 2000 of 2000 the
	        	// bar hides. With no total, only the downloaded size is shown, in "%.1f %s" form.
	        	if (totalBytes > 0L)
	            {
	        		episode.setStatusText("Downloading " + FormatUtils.formatSizeWithTotal(progressBytes, totalBytes, episode.getString(R.string.progress_size_format_string)));
	        		if (episode.downloadProgress == null) {
	        			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	        		}
	        		if (episode.downloadProgress != null) {
	            		episode.downloadProgress.setMax(FormatUtils.toInt(totalBytes));
	        	    	episode.downloadProgress.setProgress(FormatUtils.toInt(progressBytes));
	        	    	episode.downloadProgress.setVisibility(
	            		        FormatUtils.toInt(progressBytes) < FormatUtils.toInt(totalBytes) ? View.VISIBLE : View.GONE);
	        		}
	            }
	            else {
	            	episode.setStatusText("Downloading " + FormatUtils.formatSize(progressBytes, "%.1f %s"));
	            }
	        	episode.updateDownloadMenuItems();
	        }
	    }
	    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED".equals(action)) {
	        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	        {
	        	Podcast6536_Episode.showStatus(episode, CacheState.CANCELLED);
	        	if (episode.downloadProgress == null) {
	    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	    		}
	    		if (episode.downloadProgress != null) {
	        		episode.downloadProgress.setVisibility(View.GONE);
	    		}
	    		episode.updateDownloadMenuItems();
	        }
	    }
	    else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
	        String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	        {
	        	String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				}
				else {
					Podcast6536_Episode.showStatus(episode, CacheState.ERROR);
				}
			
				if (episode.downloadProgress == null) {
	    			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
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
