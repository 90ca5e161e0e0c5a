/*
 * Shows a podcast playlist as a list screen, drives an AudioService for playback and an
 * AudioCacheService for downloads, and keeps both in step with the list. onCreate either builds
 * the playlist from resource arrays or, when the playlist is expandable, asks
 * Podcast6539_PlaylistManager to load a saved JSON copy. The manager answers by broadcast, and
 * PlaylistManagerReceiver installs the received list, passes it to syncServicePlaylist and rebinds
 * the adapter. onStart binds both services and registers four receivers, and onStop saves an
 * expandable playlist, unbinds the services and unregisters the receivers. Menus and buttons
 * become service intents, and the track info dialog runs a background task that survives rotation
 * through the saved-instance bundle.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * List activity that owns the playlist, the service references and every piece of dialog state;
 * the nested receivers reach back into its package-private fields and methods.
 */
public class Podcast6539 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Created with the activity on its thread; onPrepareDialog posts its follow-up runnables here
     * so they run after dialog preparation returns.
     */
    private final Handler handler = new Handler();

    /**
     * Starts as STREAM and is refreshed from PodcastPreferences.getDefaultPlayMode in each
     * onStart.
     */
    private PlayMode sourceType = PlayMode.STREAM;

    /**
     * Replaced wholesale by PlaylistManagerReceiver when a loaded or expanded copy arrives, so
     * code must read this field again rather than keep an older reference.
     */
    Playlist playlist;
    /**
     * Null until a service connection sets it and cleared again in onDestroy, which is why callers
     * check it before use.
     */
    AudioService audioService;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it once from ThemeHelper and
     * later calls reuse it.
     */
    int themeIndex = -1;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and restored under
     * TrackInfoScrollY.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below are saved and restored through the instance bundle and read by
     * onPrepareDialog; an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Looked up lazily on first use and reset to null in onStop so a rebuilt layout is searched
     * again.
     */
    TextView timeText;
    /**
     * POSITION_CHANGED broadcasts move this bar only while it is non-null; onStop clears it.
     */
    SeekBar seekBar;

    /**
     * serviceBound marks a live connection while bindRequested marks a bind already in flight;
     * together they stop bindService being called twice before the connection arrives.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

	/**
	 * Kept even when no title view exists yet, so onSaveInstanceState can store it and onCreate
	 * can reapply it.
	 */
	private String statusText;
	/**
	 * Inflated once by onCreateDialog and reused by onPrepareDialog and onSaveInstanceState each
	 * time the dialog is shown or saved.
	 */
	private View trackInfoView;
	/**
	 * Holds the refresh menu item only while needRefreshAction keeps it in the menu; null
	 * otherwise, which switches showRefreshProgress to its deferred path.
	 */
	private MenuItem refreshItem;
	boolean serviceStarted = false;

    //enabled features
	private boolean shareEnabled = true;
	/**
	 * While false, onCreateOptionsMenu removes the share action provider item from the menu.
	 */
	private boolean shareMenuEnabled = false;

    //tracker
	private boolean retainingConfig;

    //cache and download specific
	AudioCacheService audioCache;
	/**
	 * Same pair of bound and bind-in-flight flags as for the audio service, reset together in
	 * onStop.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBindRequested;
    CacheStore playlistListener;
    private ProgressSpinner cacheListener = new ProgressSpinner(new BlinkRunnable5(this));

    //track info
	AudioItem pendingTrack;
	/**
	 * Cached title view, cleared in playTrack and onStop so the next setTrackTitle looks it up
	 * again.
	 */
	private TextView titleText;
	/**
	 * Started by AudioCacheServiceReceiver when the cache file finishes loading and cancelled in
	 * onStop.
	 */
	CacheSyncTask2 cacheLoadTask;
	/**
	 * True while the track info dialog is up; on restore it also counts as a reason to request the
	 * saved playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task fetching track info, chosen in onPrepareDialog by track kind and cancelled
	 * in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	//broadcast receivers
	private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * keep a second registration from happening.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Records a request to show the refresh spinner that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressActive;
	/**
	 * Decides whether the refresh item stays in the options menu; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager expands; such a playlist
	 * is loaded and saved through the manager instead of built locally.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to every adapter position to get a playlist index; this class never assigns it, so it
	 * stays 0 and list positions equal playlist indexes.
	 */
	private int listOffset;
	private ImageView backgroundImage;

    Runnable pendingRunnable = new ProgressUpdater4(this);

	/**
	 * Stores the text first and touches the view only if it can be found, so calling before the
	 * layout has the view still keeps the title for saving.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle, shared with AudioServiceReceiver which fills the same
	 * field.
	 */
	final void setCurrentTime(String text) {
		if (timeText == null) {
			timeText = (TextView) findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(text);
		}
	}

    //button input
    @Override
    public void onClick(View view) {
    	// Each transport button becomes an intent to the bound service class; nothing is sent
    	// while audioService is null.
    	if (view != null) {
	    	int viewId = view.getId();
	    	if (viewId == R.id.play) {
	            if (audioService != null) {
                    // The service is given this playlist and prepared before the play intent so
                    // the TRACK_INDEX it receives refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist; PLAYER_TYPE 2 is the same
                    // value used by bindAudioService and the autoplay path.
                    intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
	            	intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);	      
	            	startService(intent);  
	            }
	        } else if (viewId == R.id.pause) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	            }
	        } else if (viewId == R.id.stop) {
	            if (audioService != null) {
	            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	        } else if (viewId == R.id.prev) {
                // If the service is playing this playlist the service moves the track; otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // item.
                if (isPlaylistPlaying()) {
		        	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
			    	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
			    	if (listAdapter != null) {
			    		listAdapter.notifyDataSetChanged();
			    	}
                } else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        } else if (viewId == R.id.next) {
                // Same split for next. ExpandMode.MANUAL marks the move as a user step.
                if (isPlaylistPlaying()) {
		        	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(ExpandMode.MANUAL);
			    	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
			    	if (listAdapter != null) {
			    		listAdapter.notifyDataSetChanged();
			    	}
                } else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }	        	
	        } else if (viewId == R.id.indicator_shuffle_box) {
	        	PlayOrder order =(getPlayOrder() == PlayOrder.SEQUENTIAL) ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL;
	        } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back, reading the mode stored by
                // setRepeatMode; with nothing stored it reads OFF and switches to ONE_TRACK. A
                // stored name that is not a RepeatMode makes valueOf throw
                // IllegalArgumentException.
                RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	        	switch (repeat) {
	            	case OFF:
	            		setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
	            		break;
	            	case ONE_TRACK:
	            		setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
	            		break;
	            	case ALL_TRACKS:
	            		setRepeatMode(RepeatMode.OFF, "Repeat is off.");
	            		break;
	            	default:
	            		break;
	        	}	         	
	        }
    	}
    }

    //layout
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById or getListView call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Resolved only when still -1, so a value already set on this instance is kept.
        if (this.themeIndex == -1) {
            this.themeIndex = ThemeHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyActionBarTheme(actionBar, this.themeIndex);
        }
        ListView listView = getListView();
        // Registering the list makes long presses call onCreateContextMenu with the row position.
        registerForContextMenu(listView);
        
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        //restore state
        boolean dontReloadPlaylist = false;
        // Restores the dialog and refresh state written by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// A showing track info dialog or a pending track lookup means the screen is being
        	// rebuilt, which later sets the load request's max age to 0.
        	dontReloadPlaylist = showingTrackInfo;

            //Get pending track
        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null) {
        		dontReloadPlaylist = true;
        	}       	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
            // These three flags let a rotated screen keep its refresh item and spinner without
            // recomputing expandability.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        //check whether playlist is expandable
        if (!Podcast6539_PlaylistManager.isLoading(this)) {
        	// When the manager is not already loading, expandability is read from the type and
        	// file resource arrays; an expandable list is requested from the manager, any other
        	// list is built here directly.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6539_track_types, R.array.Podcast6539_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
            	
            	//set max age
        		long maxAge = 86400000;
            	// Default max age is 86,400,000 ms, which is 24 hours; a restored dialog or
            	// pending lookup lowers it to 0.
            	if (showingTrackInfo || dontReloadPlaylist) {
            		maxAge = 0;
            	}
            	
            	//kick off a reload
		        Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.LOAD", null, this, Podcast6539_PlaylistManager.class);
		        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver
		        // handles the first by installing the list and the second by starting an
		        // expansion.
		        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6539_playlist.json");
		        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Built from the four resource arrays, starting with repeat OFF; the saved repeat
                // mode is only applied later by setRepeatMode or the playlist receiver.
                playlist = new PlaylistBuilder(this)
                    .setName("Podcast6539/podcast_playlist_294309_232445_6539")
                    .setResources(this, R.array.Podcast6539_track_files, R.array.Podcast6539_track_titles, R.array.Podcast6539_track_descriptions, R.array.Podcast6539_track_types)
                    .setExpandMode(ExpandMode.MANUAL)
                    .setPlayOrder(getPlayOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setItemClass("com.mivorio.dev232445.app294309.Podcast6539_Episode")
                    .build();
            	// Only this branch attaches the adapter during onCreate; the expandable path gets
            	// it when PlaylistManagerReceiver calls updateListAdapter.
            	updateListAdapter(listView);
            }
        } else {
            // With a saved bundle the flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6539_track_types, R.array.Podcast6539_track_files);
            	needRefreshAction = playlistExpandable;
            }
            // A manager expand is still running, so the spinner is shown until its broadcast
            // arrives.
            if (Podcast6539_PlaylistManager.isExpanding(this)) {
            	//show progress when playlist manager active
            	showRefreshProgress();
            }
        }    	
        
        //set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        //tracker
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
    	// The screen then keeps volume keys on the music stream and registers with the tracker
    	// before analytics are initialised.
    	AnalyticsHelper.init(this);
	}

	/**
	 * Builds a per-row menu whose group id is the action code and whose item id is the list
	 * position; onContextItemSelected decodes both. Only a share entry is possible while the cache
	 * service is unbound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the menu is registered only on the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position; 
		int realPosition = listOffset + position;
		if (playlist != null) {
			if (playlist.isValidIndex(realPosition)) {
				AudioItem item = playlist.getItem(realPosition);
				if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);					
				}
				if (audioCache != null) {
					// isPlaying means the service holds a playlist matching this one; isCurrent
					// further needs this row to be that playlist's current index, so isCurrent
					// implies audioService is non-null.
					boolean isPlaying = (audioService != null && playlist.matches(audioService.getPlaylist()));
					boolean isCurrent = isPlaying && playlist.isCurrentIndex(realPosition);					
					// A remote item is downloadable, not a local file and not yet loaded into the
					// cache; only such items get download and stream options.
					boolean isRemoteItem = (item != null && (item.isDownloadable() && !item.isLocalFile() && !audioCache.isLoaded(item.getUri())));
					if (isRemoteItem) {
                        // Download entries appear only when the cache state is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; for example a DOWNLOADING item gets
                        // only the cancel entry from this block.
                        boolean needDownloadItem = false;
                        if (audioCache != null) {
                            String uri = item.getUri();
                            CacheState state = audioCache.getState(uri);
                            if (state != CacheState.QUEUED &&
                                state != CacheState.DOWNLOADING &&
                                state != CacheState.DOWNLOADED &&
                                state != CacheState.PLAYING) {
                                needDownloadItem = true; 
                            }
                        }
						if (needDownloadItem) {							
                            boolean isStreaming = false;
                            if (audioCache != null) {
                                String uri = item.getUri();
                                CacheState state = audioCache.getState(uri);
                                isStreaming = (state == CacheState.STREAMING); 
                            }
							// Download-and-play (group 11) is withheld while the item is already
							// streaming, but plain download (group 12) is still offered.
							if (!isStreaming) {
								menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);		
							}
							menu.add(12, info.position, 0, R.string.podcast_context_menu_download);		
						}
						// Cancel (group 13) appears only in the DOWNLOADING state.
						boolean isDownloading = false;
	                    if (audioCache != null) {
                            String uri = item.getUri();
                            CacheState state = audioCache.getState(uri);
                            isDownloading = (state == CacheState.DOWNLOADING); 
	                    }
						if (isDownloading) {
							menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);		
						}
						// Stream (group 14) is offered unless the item is already streaming,
						// downloading, downloaded or playing, so a QUEUED item can still be
						// streamed.
						boolean needPlayItem = false;
	                    if (audioCache != null) {
                            String uri = item.getUri();
                            CacheState state = audioCache.getState(uri);
                            needPlayItem = (state != CacheState.STREAMING
                                && state != CacheState.DOWNLOADING
                                && state != CacheState.DOWNLOADED
                                && state != CacheState.PLAYING); 
	                    }
						if (needPlayItem) {
							menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
						}
						// Pause needs the service to report playing, while stop also accepts
						// preparing, so a starting stream can be stopped but not paused.
						if (isCurrent && audioService.isPlaying()) {
                            menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);	
						}
						if (isCurrent && (audioService.isPlaying() || audioService.isPreparing())) {
							menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
							// Rewind (group 18) appears once playback has moved past 0 ms.
							int offsetMillisecs = (audioService != null) ? audioService.getPosition() : 0;
							if (offsetMillisecs > 0) {
								menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
							}    
						} else {
		                    // For a row that is not playing, rewind depends on the resume offset
		                    // the cache stores per URI, the same value playTrack sends as SEEK_TO.
		                    int offset = audioCache.getInt(item.getUri());
		                    if (offset > 0 ) {
		                        menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);	
		                    } 
						}
					} else {	
						// Local items use the playlist's own playback state, which
						// syncServicePlaylist copies from the service.
						PlaybackState state = playlist.getState();
						// Play (group 15) is hidden only for the current row while it is already
						// playing.
						if (!isCurrent || state != PlaybackState.Playing) {
							menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
						}
						if (isCurrent) {
							if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
	                            menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);	
							}
							if (state != PlaybackState.Stopped) {
								menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
							}
							int offsetMillisecs = (audioService != null) ? audioService.getPosition() : 0;
							if (offsetMillisecs > 0) {
								menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
							}    
						} else {
				            if (audioCache != null) {		                                   
			                    int offset = audioCache.getInt(item.getUri());
			                    if (offset > 0 ) {
			                        menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);	
			                    } 
				            }
				        }
						// Delete (group 19) is offered only for items the cache reports as loaded.
						if (item != null && audioCache.isLoaded(item.getUri())) {
	                        menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);	
						}
					}
				}
				// Share is added for every valid row, including when the cache service is not
				// bound.
				if (shareEnabled) {
					menu.add(CONTEXT_MENU_BASE + 4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	} 

	/**
	 * Each ringtone, notification and alarm action runs only when its flag is true; all three
	 * start false.
	 */
	private boolean ringtoneEnabled = false; 
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	
	/**
	 * Group ids are small integers counted from this base: 1 to 3 set sounds and 4 shares; the
	 * other groups use literal numbers.
	 */
	private static final int CONTEXT_MENU_BASE = 0;
	
	private static final int CONTEXT_MENU_SET_RINGTONE = CONTEXT_MENU_BASE + 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = CONTEXT_MENU_BASE + 2;
	private static final int CONTEXT_MENU_SET_ALARM = CONTEXT_MENU_BASE + 3;

    /**
     * Decodes a context menu choice: the item id is the row position and the group id selects the
     * action. Handled groups return true, unknown groups and items with id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // listOffset is 0 here, so position is the playlist index of the long-pressed row.
            int position = listOffset + itemId;
            int groupId = item.getGroupId();
            switch (groupId) {
    	    case CONTEXT_MENU_SET_RINGTONE:
    	    	if (ringtoneEnabled) {
    	            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);	    	    	
    	    	}
    	        break;
    	    case CONTEXT_MENU_SET_NOTIFICATION:
    	    	if (notificationEnabled) {
    	    		setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
    	    	}
    	        break;
    	    case CONTEXT_MENU_SET_ALARM:
    	    	if (alarmEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
    	    	}
    	        break;    	        
    	    // Shares a text description of the chosen track; when describeItem returns empty text,
    	    // the listening_to string plus the theme name is sent instead.
    	    case CONTEXT_MENU_BASE + 4:
    	    	if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String description = describeItem(track);
                            if (description.length() == 0) {
                                String theme = ThemeHelper.getThemeName(this, themeIndex);
                                description = getString(R.string.listening_to) + " " + theme;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }        
                    } else {
                        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                    	startActivity(intent);
                    }
                }
    	        break;

    	    //track info
    	    case 6:
                // Stores the chosen track and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.getTrackType().isLiveStream();
                        pendingTrack = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
    	        
    	    //download options
    	    case 11:
                // Download with autoplay: through the bound cache when available, otherwise
                // through a DOWNLOAD intent with AUTOPLAY true. Live streams are never downloaded.
                // When the download finishes, AudioCacheServiceReceiver starts playback for an
                // AUTOPLAY request.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(item2.getUri(), false, true);
                            } else {
	                            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
	                            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
	                            startService(intent);
                            }
                        } 
                    } 
                }
                break;
            // Same as group 11 except the last download argument and the AUTOPLAY extra are false,
            // so the file is only fetched.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(item2.getUri(), false, false);
                            } else {
	                            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
	                            intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
	                            intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	                            startService(intent);
                            }
                        } 
                    } 
                }
                break;
            case 13:
                // Cancelling needs the bound cache; with it unbound the choice does nothing.
                if (playlist != null && audioCache != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                    	audioCache.cancelDownload(item2.getUri());
                    } 
                }
                break;
            // Stream and play share playTrack; the service decides how to open the track.
            case 14:
        		playTrack(position);
            	break;

            //play options
            case 15:
        		playTrack(position);
            	break;
            // Pause and stop act only when the row is the current item of the playlist the service
            // is playing; the service is prepared with autoplay set before the intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
	            	boolean shouldChange = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldChange) {
	            		audioService.prepare();
	            		audioService.setAutoPlay(true);
	    	        	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}		            		
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                	boolean shouldChange = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (shouldChange) {
                		audioService.prepare();
                		audioService.setAutoPlay(true);
                    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewinding the playing row seeks the service to 0 and clears the stored offset; for
            // any other row only the stored offset is cleared, which needs the cache. Rows are
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
		            boolean shouldChange = false;
		            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
		                audioService.prepare();
		                audioService.setAutoPlay(true);
		            	audioService.seekTo(0);
		            	if (audioCache != null) {
		            		audioCache.putInt(playlist.getUri(position), 0);
		            	}
		            	shouldChange = true;
		            } else if (audioCache != null) {
	                    audioCache.putInt(playlist.getUri(position), 0);
	                    shouldChange = true;
		            }
		            if (shouldChange) {
				    	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
				    	if (listAdapter != null) {
				    		listAdapter.notifyDataSetChanged();
				    	}
                    }
		        }
            	break;

            // Deletes the cached copy, through the bound cache or through a DELETE intent when it
            // is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCache != null) {
	                        audioCache.deleteItem(item2.getUri());
                        } else {
	                        Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", null, this, AudioCacheService.class);
	                        intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
	                        startService(intent);
                        }
                    } 
                }
                break;
                
            //unhandled
            default:
            	return super.onContextItemSelected(item);
            }
            // Every matched group reports the item as handled, even when a guard inside it skipped
            // the action.
            handled = true;
        } else {
        	handled = super.onContextItemSelected(item);
        }

        return handled;
    }
    
    /**
     * Recomputed each time the menu is shown; the go-to-current item is visible only while the
     * service plays this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean isPlaying = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                item.setVisible(isPlaying && position != -1);
            } else {
                item.setVisible(false);
            }
        }
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Inflates the options menu, then prunes items: share goes unless shareMenuEnabled, and
     * refresh goes unless needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);    
        
        //Share intent
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                provider.setHistoryFileName("share_history.xml");
                provider.setIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        //theme items
        ThemeHelper.applyMenuTheme(inflater, menu, true);
        
        //Refresh
        if (needRefreshAction) {
            // refreshItem must be set before showRefreshProgress so a spinner requested earlier is
            // drawn now instead of being deferred again.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) { 
            	showRefreshProgress();
            }
        } else {
            refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }  
        
        return super.onCreateOptionsMenu(menu);
    }

    //menu

	private Intent buildShareIntent() {
		// While the service is active, the text is the listening_to string with the now-playing
		// text, unless that text is empty or equals the no_track string, followed by the current
		// item's URI; for example now-playing "Ep 3" gives "<listening_to> Ep 3 <uri>". Otherwise
		// the playlist's current item goes through describeItem.
		String description = "";
    	if (audioService != null && audioService.isActive()) {
    		String media = audioService.getNowPlayingText();
    		if (media != null && media.length() > 0 && !media.equals(getString(R.string.no_track))) {
    			description = getString(R.string.listening_to) + " " + media;
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null) {
    			if (description.length() > 0) {
    				description += " ";
    			}
    			description += item.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		description = describeItem(playlist.getCurrentItem());
    	}
    	// Empty text at this point, for example nothing playing and no current index, falls back
    	// to the listening_to string and the theme name.
    	if (description.length() == 0) {
    		String theme = ThemeHelper.getThemeName(this, themeIndex);
    		description = getString(R.string.listening_to) + " " + theme;
    	}            	
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;
	}
	
	/**
	 * Shows the spinner in the refresh item when it exists; otherwise sets progressActive so
	 * onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshProgress() {
        if (refreshItem != null) {
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	progressActive = false;
        } else {
        	progressActive = true;
        }
	}
	
	/**
	 * Clears the spinner and also drops any deferred request, so a stop before the menu exists
	 * cancels a pending spinner.
	 */
	final void hideRefreshProgress() {
        if (refreshItem != null) {
        	refreshItem.setActionView(null);
        }    			
        progressActive = false;
	}

	/**
	 * Handles this screen's own items first, then offers unhandled ones to ThemeHelper and finally
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	switch (item.getItemId()) {
    	case R.id.share:
            Intent shareIntent = buildShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
    	// Opens the episode screen for the current track with the whole playlist parcel; CLEAR_TOP
    	// brings an existing episode screen forward and removes screens above it.
    	case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
            	boolean isPlaying = playlist.matches(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isPlaying && position != -1) {
                    Intent intent = new Intent(this, Podcast6539_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                    intent.putExtra("TRACK_INDEX", position);
                    intent.putExtra("PLAYLIST", playlist);
                	startActivity(intent);

                } else {
                    Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                }
            } else {
            	Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            }
            handled = true;
	    	break;
    	case R.id.shuffle_mode_on:
    		{
            PlayOrder order = PlayOrder.SHUFFLE;
    	    }
	    	break;
    	case R.id.shuffle_mode_off:
    		{
            PlayOrder order = PlayOrder.SEQUENTIAL;
    		}
	    	break;
    	// Menu repeat changes pass a null description, so unlike the repeat button they show no
    	// toast, and they apply only when a playlist exists.
    	case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
    	case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
    	case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
    	case R.id.preferences:
    		Intent myIntent = new Intent(this, PodcastPreferences.class);
    		startActivity(myIntent);
    		handled = true;
    		break;
    	// The list position is saved first so updateListAdapter can restore it after the expanded
    	// playlist arrives.
    	case R.id.refresh:
    		saveListPosition();
    		expandPlaylist();
    		handled = true;
    		break;
        case R.id.stop:
            if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
    	}
    	
    	// Items not matched above fall through to ThemeHelper, then to the superclass.
    	if (!handled) {
    		handled = ThemeHelper.handleMenuItem(this, item);
    	}
    	
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
	    return handled;
	}

    //list

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the episode screen at the tapped row, passing the index and the whole playlist
        // parcel.
        int realPosition = listOffset + position;
    	if (realPosition >= 0) {
            Intent intent = new Intent(this, Podcast6539_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
            intent.putExtra("TRACK_INDEX", realPosition);
            intent.putExtra("PLAYLIST", playlist);
	        startActivity(intent);
    	}
    	super.onListItemClick(l, v, position, id);
    }

	/**
	 * The first call creates the adapter with the cache as it is now, possibly null; later calls
	 * swap in the current playlist and attach the cache once it is bound.
	 */
	void updateListAdapter(ListView list) {
    	if (list != null) {
    		if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCache, R.layout.podcast_list_row_podcast6539));
		    } else {
		    	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		    	if (adapter != null) {
		    		adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setStatusSource(audioCache);
                    }
		    	}
		    }
    		
	    	//Restore topmost item
	    	SharedPreferences memory = getPreferences(MODE_PRIVATE);
	    	// Restores the first visible row and its pixel offset written by saveListPosition;
	    	// with nothing saved both read 0 and the list shows its top.
	    	if (memory != null) {
        		int index = memory.getInt("listIndex", 0);
        		int top = memory.getInt("listTop", 0);
        		getListView().setSelectionFromTop(index, top);
        	}
    	}
	}
	
	/**
	 * Records the first visible row and how far its view sits from the top so the list can reopen
	 * at the same pixel position.
	 */
	private void saveListPosition() {
    	int index = getListView().getFirstVisiblePosition();
    	View v = getListView().getChildAt(0);
    	// With no child views, as on an empty list, the offset is taken as 0.
    	int top = (v == null) ? 0 : v.getTop();
    	
    	SharedPreferences memory = getPreferences(MODE_PRIVATE);
    	if (memory != null) {
	    	SharedPreferences.Editor editor = memory.edit();
	    	if (editor != null) {
	    		editor.putInt("listIndex", index);
	    		editor.putInt("listTop", top);
	    		if (playlist != null) {
	    			editor.putString("playerState", playlist.getState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		// Along with the position, the playlist's state name and current index are stored,
	    		// and commit writes them synchronously before returning.
	    		editor.commit();
	    	}
    	}
	}

    //track

    final boolean isPlaylistPlaying() {
    	// True only when the service is bound and holds a playlist matching this one; it gates
    	// prev and next and every AudioServiceReceiver update.
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks the cache's file path on disk; false when the cache is unbound or the URI is null or
     * empty.
     */
    boolean isDownloaded(String uri) {
        return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getPath(uri)).exists();
    }

    /**
     * Makes the row current, hands this playlist to the service and sends a play intent, binding
     * the service if it is not yet connected. Requires an attached list adapter.
     */
    private void playTrack(int position) {
    	if (playlist != null) {
            playlist.setCurrentIndex(position);
    	}
    	AudioItem track = (AudioItem)getListAdapter().getItem(position);
    	if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
    		audioService.prepare();  
	    	audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", position);
	    	
	    	// The stored resume offset is sent as SEEK_TO whenever it is 0 or more, so a rewound
	    	// track is explicitly started at 0.
	    	if (audioCache != null) {
                int offset = audioCache.getInt(track.getUri());
	    		if (offset >= 0) {
		        	intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", offset);	    			
	    		}
	    	}
	        startService(intent); 
	        // Clearing the cached view makes the next setTrackTitle look the title view up again.
	        titleText = null;
	        // The play intent itself is used to bind, and bindRequested is set so bindAudioService
	        // will not bind a second time.
	        if (!serviceBound) {
	        	bindRequested = true;
	            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        }
    	}
	}    

    /**
     * Applies the mode to the service and playlist, stores it under REPEAT_MODE so the repeat
     * button and playlist receiver read it back, and shows the description if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", repeatMode.name());
	            editor.commit();
	        }
        }
        
        if (description != null && description.length() > 0) {	        
	        // One Toast is created and reused, so quick repeated taps replace its text instead of
	        // queueing several toasts.
	        if (this.toast == null) {
	            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (this.toast != null) {
	            this.toast.setText(description);
	            this.toast.show();
	        }
        }
	}	
	
	private Toast toast = null;
	
	final PlayOrder getPlayOrder() {
        PlayOrder order = PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
	}

    //playlist

    //carries the service's current track over to a newly loaded playlist
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Callers assign the new list to playlist before calling, so this branch runs when
                // the service holds some other playlist object; if that one does not match the new
                // list, the service is left alone.
                if (current != playlist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current item is located in the new list: the old index is kept
                    // if it still points at the same item, otherwise the item is searched for by
                    // identity and then by URI. For example an item at index 4 that moved to index
                    // 5 is found at 5.
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so menus and rows show the right
                // play, pause and stop options.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // The service then takes the new list; prepare is called after setPlaylist, the same
            // order used everywhere a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }
	
	/**
	 * Builds "<listening_to> Title (Artist, Album, Date) <uri>", leaving out empty parts and the
	 * brackets when all three are empty; for example title T, artist A and a date give
	 * "<listening_to> T (A, <date>) <uri>". Returns empty text for a null item.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String desc = getString(R.string.listening_to);
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				desc += " " + title;
	    		String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();
				boolean hasArtist = (artist != null && artist.length() > 0); 
				boolean hasAlbum = (album != null && album.length() > 0); 
				boolean hasDate = (date != null && date.length() > 0);
				// Dates are parsed by DateParser and shown as an abbreviated date through
				// DateUtils in each of the three branches.
				if (hasArtist || hasAlbum || hasDate) {
					desc += " (";   
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasDate) {
							desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);    							
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasDate) {
							desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);    							
						}							
					} else if (hasDate) {
						desc += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);    							
					}
					desc += ")";    							
				}    							
				if (desc.length() > 0) {
					desc += " ";    					
				}
				desc += item.getUri();
				description = desc;
			} else {
				// Without a title the text is listening_to plus the URI, or empty when the URI is
				// null or empty too.
				String baseFilename = item.getUri();
				if (baseFilename != null && baseFilename.length() > 0) {
					description = desc + " " + item.getUri();    						
				}
			}   						
		}
		return description;
	}
	
    //service connections
       
    private ServiceConnection audioCacheConnection = new CacheServiceConnection11(this);   
    /**
     * Both connection objects receive this activity; they are passed to bindService in onStart,
     * playTrack and bindAudioService and released with unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection10(this);
	
	/**
	 * Maps the three RingtoneManager types to display strings for the toasts in setAsRingtone.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeStr = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
            typeStr = getString(R.string.notification_sound);
			break;    			
		case RingtoneManager.TYPE_ALARM:
            typeStr = getString(R.string.alarm_sound);
			break;
		default:
			// Any other type throws, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
			// TYPE_ALARM.
			throw new IllegalArgumentException("Invalid type: " +ringtoneType);
		}
		return typeStr;
	}	

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a non-live track
     * and, for ringtones only, a phone radio, showing a toast at the first failure; otherwise
     * SetRingtoneService does the work.
     */
    private void setAsRingtone(int position, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { 
	        if (playlist != null) {
	    		AudioItem item = null;
	            if (playlist.isValidIndex(position)) {
	            	item = playlist.getItem(position);
	            }
		        if (item != null) {
		        	boolean isStream = item.getTrackType().isLiveStream();
		        	if (isStream) {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		        	} else {
		        		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        		// A device reporting PHONE_TYPE_NONE may still set notification and alarm
		        		// sounds; only the ringtone type is refused.
		        		boolean noPhone = telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
		        		boolean isRestricted = noPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE;
		        		if (isRestricted) {
		        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		        		} else {
			                // The item, the playlist folder and the type travel to the service;
			                // its result comes back as a broadcast to SetRingtoneReceiver.
			                Intent intent = new Intent(this, SetRingtoneService.class);
			                intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", item);
			                intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			                intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			                startService(intent);
		        		}
			        }
		        } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        }
	        } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
	        }
    	} else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it to the same
	 * JSON file that LOAD reads, then shows the spinner until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.EXPAND", null, this, Podcast6539_PlaylistManager.class);    
        
        // The shell carries name and settings but no items; the resource array ids travel as
        // separate extras so the manager fills it.
        Playlist playlist2 = new PlaylistBuilder(this)
	        .setName("Podcast6539/podcast_playlist_294309_232445_6539")
	        .setExpandMode(ExpandMode.MANUAL)
	        .setPlayOrder(getPlayOrder())
	        .setRepeatMode(RepeatMode.OFF)
	        .setItemClass("com.mivorio.dev232445.app294309.Podcast6539_Episode")
	        .build();
        // A null build result shows a toast and redraws the list with the playlist it already has.
        if (playlist2 != null) {
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist2);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6539_track_files);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6539_track_titles);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6539_track_descriptions);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6539_track_types);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6539_playlist.json");
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        
	        startService(intent);
	        showRefreshProgress();
        } else {
        	Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
	}

	/**
	 * Writes the current playlist to the JSON file read back by the LOAD request in onCreate.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.SAVE", null, this, Podcast6539_PlaylistManager.class);    
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6539_playlist.json");
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
	}

    /**
     * Binds with a START intent only when neither bound nor already binding; called from onStart
     * and after an autoplay download completes.
     */
    final void bindAudioService() {
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }    	
	}

	//dialogs and views
    private static final int DIALOG_STARTING_SERVICE = 0;
    /**
     * Dialog ids passed to showDialog; the framework calls onCreateDialog once per id and
     * onPrepareDialog every time that dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Creates each dialog once; the track info view is kept in a field so preparation and state
     * saving can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch (id) {
    	case DIALOG_STARTING_SERVICE:
    		dialog = DialogFactory.create(this);
            break;
    	case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogDismissListener2(this))
            .setOnCancelListener(new DialogCancelListener5(this))
            .create();
	    	break;
    	case DIALOG_GETTING_TRACK_INFO:
    		{
        		ProgressDialog pdialog = new ProgressDialog(this);
               	pdialog.setMessage(getString(R.string.getting_track_info));
               	pdialog.setIndeterminate(true);
               	// Cancelling the progress dialog goes to CancelTaskListener5, which receives this
               	// activity.
               	pdialog.setOnCancelListener(new CancelTaskListener5(this));
               	dialog = pdialog;
    		}
            break;
    	default:
    		dialog = super.onCreateDialog(id);	    		
    		break;
    	}
    	
    	return dialog;
    }

    /**
     * Fills the track info dialog from the saved strings, or starts the lookup when the progress
     * dialog is shown, each time either dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		// Fields are filled only while showingTrackInfo is set and the view exists; otherwise
    		// the dialog keeps whatever it showed last.
    		if (showingTrackInfo && trackInfoView != null) {
    			//title
    			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			// A missing title shows the no_title string instead of leaving the row blank.
    			if (titleView != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleView.setText(trackInfoTitle);
    				} else {
	    				titleView.setText(getString(R.string.no_title));
    				}    				    				
    			}
    			//artist
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			// Each optional field has a heading, a divider and a text view; all three are
    			// shown when the value is non-empty and set to GONE otherwise, so no empty section
    			// takes space.
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistView != null) {
    					artistView.setText(trackInfoArtist);
    					artistView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistView != null) {
    					artistView.setVisibility(View.GONE);
    				}    				
    			}
    			//album
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumView != null) {
    					albumView.setText(trackInfoAlbum);
    					albumView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumView != null) {
    					albumView.setVisibility(View.GONE);
    				}    				
    			}
    			//year
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearView != null) {
    					yearView.setText(trackInfoYear);
    					yearView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearView != null) {
    					yearView.setVisibility(View.GONE);
    				}    						    				
    			}
    			//shoutcast
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);    			
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastView != null) {
    					shoutcastView.setText(trackInfoShoutcast);
    					shoutcastView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcastView != null) {
    					shoutcastView.setVisibility(View.GONE);
    				}    				
    			}
    			//description
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionView != null) {
    					descriptionView.setText(trackInfoDescription);
    					descriptionView.setVisibility(View.VISIBLE);   	

    			    	ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);  
		    	        if (scrollView != null) {
		    	        	// The scroll restore is posted to the scroll view so it runs after
		    	        	// this preparation returns and the new description has been set.
		    	        	scrollView.post(new ScrollRunnable5(this, scrollView));
		    	        }    					
    				}
    			} else {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (descriptionView != null) {
    					descriptionView.setVisibility(View.GONE);
    				}    				
    			}
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {  
    		// Chooses the lookup by track kind: RemoteTrackInfoTask for live streams, MetadataTask
    		// on an asset file descriptor for assets, MetadataLoadTask on the URI for everything
    		// else. The task is stored so onDestroy can cancel it.
    		AudioItem item = pendingTrack;
    		if (item != null) {
	    		if (item.getTrackType().isLiveStream()) {
	                pendingTrack = item;
	                StreamInfoCallback7 callback = new StreamInfoCallback7(this, item);
	                RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
	                trackInfoTask = infoTask;
	                infoTask.execute(item.getUri());
	            } else {
	                pendingTrack = item;
	                TrackInfoLoadCallback2 callback = new TrackInfoLoadCallback2(this, item);
	                if (item.isAsset()) {
	                    MetadataTask task = new MetadataTask(callback);
	                    trackInfoTask = task;
		                try {
	                        String path = item.getUri();
	                        String audioFolder = playlist.getFolder();
	                        // A non-empty playlist folder is prefixed to the asset name, so folder
	                        // "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
	                        if (audioFolder != null && !"".equals(audioFolder)) {
	                            path = audioFolder + "/" + path;
	                        }
	                        task.execute(getAssets().openFd(path));
		                } catch (IOException e) {
		                    // When the asset cannot be opened, the task and pending track are
		                    // cleared and ShowTrackInfoRunnable is posted with the item instead of
		                    // leaving the spinner up.
		                    e.printStackTrace();
		                    trackInfoTask = null;
	        	        	pendingTrack = null;
			            	if (handler != null) {
			            		handler.post(new ShowTrackInfoRunnable(this, item));
			            	}
	        	        }
	                } else {
	                    MetadataLoadTask task = new MetadataLoadTask(callback);
	                    trackInfoTask = task;
	                    task.execute(item.getUri());
	                }
		    	}
    		} else {
        		// With no pending track, TrackInfoErrorRunnable2 is posted to the handler rather
        		// than run inside dialog preparation.
        		if (handler != null) {
        			handler.post(new TrackInfoErrorRunnable2(this));    
        		}  
    		}
    	}
    }

    /**
     * Saves the list scroll state and all dialog and refresh state under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
    	// The pending track is saved only when set; on restore its presence lowers the load max
    	// age to 0.
    	if (pendingTrack != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    	}  
    	//Save track info dialog
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise the
    	// field keeps its last value and the key is not written.
    	if (showingTrackInfo && trackInfoView != null) {
	    	//save scroll position
	        View scrollerView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollerView != null) {
		    	trackInfoScrollY = scrollerView.getScrollY();  
		    	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
    	}    	
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription); 
        // The three refresh flags are saved so a rotated screen keeps its refresh item and
        // deferred spinner without recomputing them.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, after the adapter has had a chance to be attached, and then applied
        // once.
        listState = savedInstanceState.getParcelable("listState");
    }

    //life cycle
    
    @Override
	protected void onStart() {
    	// Each start reapplies the action bar theme, rereads the default play mode and binds both
    	// services before registering receivers.
    	super.onStart();
    	
        ActivityTracker.onStart();
        
    	//theme
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), this.themeIndex);

        this.sourceType = PodcastPreferences.getDefaultPlayMode(this);

        //service
        bindAudioService();
        
        //cache
        if (!audioCacheBound && !audioCacheBindRequested) {
        	// The cache binds with a START intent under the same bound and bind-in-flight guard as
        	// the audio service.
        	audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

		//receivers
        if (cacheReceiver == null) {
	        // Cache broadcasts are matched by action plus the default category; each receiver is
	        // created and registered only when its field is null.
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null) {
	        	registerAppReceiver(cacheReceiver, intentFilter);
	        }
        }
        if (audioReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
        	intentFilter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver(this);
            if (audioReceiver != null) {
            	registerAppReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	        	registerAppReceiver(ringtoneReceiver, intentFilter);
	        }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
            	registerAppReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) receivers are registered with RECEIVER_NOT_EXPORTED, so
     * broadcasts from other apps are not delivered to them.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters all receivers and drops cached views and the spinner.
     */
    @Override
	protected void onStop() {
		super.onStop();

        // The save is skipped while the manager is already saving, so two writes to the JSON file
        // are not started at once.
        if (playlistExpandable && !Podcast6539_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }

        if (cacheLoadTask != null) {
        	cacheLoadTask.cancel(true);
        	cacheLoadTask = null;
        }
        
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }        
        
        // The adapter stops reading the cache before the cache connection is unbound, so list
        // redraws do not query a released cache.
        PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
        if (listAdapter != null) {
            listAdapter.setStatusSource((CacheStore)null);
        }
        if (audioCacheBound) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBindRequested = false;
        }
        if (cacheReceiver != null) {
        	unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleText = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityTracker.onStop();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Sets retainingConfig before deferring to the default retained object; onPause resets it.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Applied once and cleared, so later resumes without a rotation keep the list where the
        // user left it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
		ActivityTracker.onResume(this);
	}

    @Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause so updateListAdapter can reopen it at the same
        // row.
        saveListPosition();
        retainingConfig = false;
	}
    

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);        
    	super.onDestroy();
    	
        AudioService service = audioService;
        // The track info task is cancelled and the pending track and service reference are dropped
        // so no late callback finds them; the image view's drawables are also released.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
    protected void onRestart() {
		super.onRestart();	
        // The tracker hears about restarts only for expandable playlists.
        if (playlistExpandable) {
		    ActivityTracker.onRestart();			
        }
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}		

	@Override
    public void onBackPressed() {
        // The tracker is told before the superclass handles the press and finishes the screen.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

	/**
	 * Reacts to cache service broadcasts: redraws rows on status changes, autoplays finished
	 * downloads that asked for it, reports deletions and starts a sync once the cache file has
	 * loaded.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		final Podcast6539 podcast;

		public AudioCacheServiceReceiver(Podcast6539 activity) {
			super();
			podcast = activity;
		}
	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	        	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	            "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	            // DOWNLOADED and ALREADY_IN_CACHE are handled alike, so a download request for a
	            // file that is already cached still autoplays.
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
	                int trackIndex = -1;
	                if (podcast.playlist != null) {
	                    trackIndex = podcast.playlist.indexOfUri(fromUri);                    
	                }
	                // Playback starts only when the URI is in this playlist and the request
	                // carried AUTOPLAY true; the service gets the list and autoplay flag first,
	                // then a PLAY intent with the track index, then a bind.
	                if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
	                    if (podcast.audioService != null) {
	                        podcast.audioService.setPlaylist(podcast.playlist);
	                        podcast.audioService.prepare();
	                        podcast.audioService.setAutoPlay(true);
	                    }
	                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
	                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	                    podcast.startService(playIntent);  
	                    podcast.bindAudioService();
	                } 
	            }            
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
	            // A deletion toast appears only for URIs that belong to this playlist.
	            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0) {
	                boolean deleted = false;
	                if (podcast.playlist != null) {
	                	deleted = podcast.playlist.indexOfUri(fromUri) != -1;
	                }
	            	if (deleted) {
	            		Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	            	} 
	            }
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
	        	String fromFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
	            // Only the cache file named Podcast6539_cache.dat starts CacheSyncTask2; the task
	            // is stored so onStop can cancel it.
	            if (fromFile != null && fromFile.equals("Podcast6539_cache.dat")) {
	            	podcast.cacheLoadTask = new CacheSyncTask2(podcast);
	        		if (podcast.cacheLoadTask != null) {
		            	podcast.cacheLoadTask.execute();
	        		}
	            	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
	        	}
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
	        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
	        }
	    }

	}

	/**
	 * Applies audio service broadcasts to the list and position views, ignoring every broadcast
	 * while the service is not playing this playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Podcast6539 podcast;

		public AudioServiceReceiver(Podcast6539 activity) {
			super();
			podcast = activity;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        String action = intent.getAction();

	        // The isPlaylistPlaying gate means broadcasts about another screen's playlist never
	        // touch this one.
	        if (podcast.isPlaylistPlaying()) {
				if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
	                String state = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATE");
	                int playerType = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 0);

	                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) {
	                // Position updates are skipped entirely while there is no seek bar; when there
	                // is one, the time text is formatted by FormatUtils from the same millisecond
	                // value.
	                if (podcast.seekBar != null) {
	                    int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
	                    podcast.seekBar.setProgress(position);
	                    String text = FormatUtils.formatDurationMillis(position);
	                    if (podcast.timeText == null) {
	                        podcast.timeText = (TextView) podcast.findViewById(R.id.time_current);
	                    }
	                    if (podcast.timeText != null) {
	                        podcast.timeText.setText(text);
	                    }
	                }
	            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                //do nothing
	            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
	                //do nothing
	            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
	                // A service error message replaces the track title, which setTrackTitle also
	                // keeps for state saving.
	                String error = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
	                if (error != null) {
	                    podcast.setTrackTitle(error);
	                }
		        }
	        }
	    }
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the received playlist with saved repeat, sync
	 * the service and rebind the adapter; only LOADED saves the result. PLAYLIST_NOT_LOADED starts an
	 * expansion.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Strong reference to the activity; safe to use only while the receiver is registered
		 * between onStart and onStop.
		 */
		final Podcast6539 podcast;

		public PlaylistManagerReceiver(Podcast6539 activity) {
			super();
			podcast = activity;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent) {    
	        boolean updateMenus = false;
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// isPlaying is computed before the playlist field is replaced, so it compares the
	        	// service's list with the old playlist; it is also true when the service holds no
	        	// list.
	        	boolean isPlaying = podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist));
	        	RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
		        PlayOrder playOrder = podcast.getPlayOrder();         
		        // A broadcast without a playlist extra changes nothing and leaves the menus as
		        // they are.
		        Playlist playlist2 = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
		        if (playlist2 != null) {
		        	podcast.playlist = playlist2;

	                podcast.playlist.setRepeatMode(repeatMode);
	                podcast.playlist.setPlayOrder(playOrder);

	                // Repeat and order are applied before syncServicePlaylist, so the service
	                // receives the list with the user's saved settings.
	                podcast.syncServicePlaylist(podcast.playlist);
	        	
		        	podcast.updateListAdapter(podcast.getListView());
	        	
		            // The loaded list is written back at once, which keeps the JSON file in step
		            // with the repeat and order just applied.
		            podcast.savePlaylist();
	            
		            boolean updateService = isPlaying;
		            if (updateService) {
	                    podcast.audioService.setPlaylist(podcast.playlist);
		            	podcast.audioService.prepare();
	                }
                
	                //update menu items
			        updateMenus = true;
		        }    
	        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// A failed load falls back to rebuilding the list from resources, which also shows
	        	// the refresh spinner.
	        	podcast.expandPlaylist();
	        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean isPlaying = podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().matches(podcast.playlist));
	        	RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
		        PlayOrder playOrder = podcast.getPlayOrder();         
		        Playlist playlist2 = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
		        if (playlist2 != null) {
		        	podcast.playlist = playlist2;

	                podcast.playlist.setRepeatMode(repeatMode);
		            podcast.playlist.setPlayOrder(playOrder);

	                podcast.syncServicePlaylist(podcast.playlist);
	        	
		        	podcast.updateListAdapter(podcast.getListView());
	            
		            boolean updateService = isPlaying;
		            if (updateService) {
	                    podcast.audioService.setPlaylist(podcast.playlist);
		            	podcast.audioService.prepare();
		            }
                
	                //update menu items
			        updateMenus = true;
		        }    
			    // The spinner is hidden after an expansion even when the broadcast carried no
			    // playlist.
			    podcast.hideRefreshProgress();
		    
	        } else if (!"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		        if ("com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.ERROR".equals(action)) {
	                String errorName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
	                if (errorName != null) {
		                // The status name must be a LoadState constant or valueOf throws; only
		                // ERROR_EXPANDING hides the spinner, other errors leave it showing.
		                LoadState error = LoadState.valueOf(errorName);
	                	switch (error) {
	                	case ERROR_EXPANDING:
	                        podcast.hideRefreshProgress();
	                		break;
	                	default:
	                		break;
	                	}
	                }        		
		        }  
	        }
        
	        // Rebuilding the options menu lets the refresh and go-to-current items reflect the new
	        // playlist.
	        if (updateMenus) {
		        podcast.invalidateOptionsMenu();
	        }
	    }
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Podcast6539 podcast;

		public SetRingtoneReceiver(Podcast6539 activity) {
			super();
			podcast = activity;
		}
	
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        } else if ("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }

	}
}
