/*
 * Shows a podcast playlist as a list and drives playback, downloading, sharing, ringtone setting
 * and track-info lookups for its rows. The playlist is either built from resource arrays in
 * onCreate or requested from Podcast6524_PlaylistManager. The manager's broadcasts replace the
 * playlist field and hand it to the audio service through syncServicePlaylist. onStart binds the
 * audio and cache services and registers four receivers, and onStop saves the playlist, cancels
 * the cache task, unbinds and unregisters, so every start is paired with a stop. Context menu
 * entries carry the row position as item id and the action as group id, and onContextItemSelected
 * maps them back through pageOffset.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * onClick serves as the listener for the play, pause, stop, previous, next, shuffle and repeat
 * views and tells them apart by view id.
 */
public class Podcast6524 extends SherlockListActivity implements View.OnClickListener 
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GENERIC_ERROR = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Holds -1 until onCreate resolves the theme.
	 */
	int themeId = -1;
	
	/**
	 * Replaced as a whole by each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, or built
	 * directly in onCreate for a playlist that is not expandable. It stays null until one of these
	 * happens, so most methods test it first.
	 */
	Playlist playlist;
	
	private Toast toast = null;
	
	/**
	 * Null until the audio service connection delivers it, and null again after onDestroy. Callers
	 * test it before use.
	 */
	AudioService audioService;
	/**
	 * While null, downloads and deletes fall back to startService intents, a download cannot be
	 * cancelled, and the context menu offers only share.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Cleared by resetCacheState when the cache service disconnects.
	 */
	CacheStore adapterListener;
	
	/**
	 * serviceBound and serviceBinding together stop duplicate binds. Both are reset in onStop
	 * after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The same pair of guards as serviceBound and serviceBinding, for the cache service bind made
	 * in onStart.
	 */
	boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;
	
	/**
	 * Created by refreshControls, which replaces any earlier task in this field, and cancelled and
	 * cleared in onStop.
	 */
	CacheStateTask cacheLoadTask;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from onPrepareDialog run
	 * there after it returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each connection is created once per activity, so unbindService in onStop receives the same
	 * instance bindService was given.
	 */
	private ServiceConnection audioServiceConnection = new PlaylistServiceConnection3(this); 
	private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection4(this); 
	/**
	 * Receiver fields are null while not registered. onStart creates and registers them, and
	 * onStop unregisters and clears them.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver; 
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	
	private ProgressSpinner progressListener = new ProgressSpinner(new PodcastBlinkTask(this));
	
	/**
	 * Cleared in onStop. While it is null, POSITION_CHANGED broadcasts update neither the bar nor
	 * the time view.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime and by AudioServiceReceiver, which share this cached
	 * view.
	 */
	TextView currentTimeView; 
	Runnable deferredAction = new PodcastProgressUpdater(this);
	
	/**
	 * These gate context menu groups 1 to 3 in onContextItemSelected. A selected item in a
	 * disabled group does nothing but still counts as handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Gates both the share entry added in onCreateContextMenu and the share action of group 4.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of attaching a share intent.
	 */
	private boolean shareMenuEnabled = false;
	
	/**
	 * Restored from instance state or computed from the resource arrays. It decides whether onStop
	 * saves the playlist and whether onRestart notifies ActivityTracker.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Written by onRestoreInstanceState and onSaveInstanceState, and applied to the list once by
	 * onResume.
	 */
	private Parcelable listState;

	/**
	 * Set while a track info lookup is requested and saved in instance state, so a recreated
	 * activity treats the lookup as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running track info lookup, cancelled with the "getting track info" dialog.
	 */
	TrackInfoTask cacheStateTask;
	/**
	 * Inflated by onCreateDialog and filled by onPrepareDialog while showingTrackInfo is true.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	boolean trackInfoLoading = false;
	
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the playlist
	 * needs no refresh action.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only when it is
	 * set.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Track info text restored from instance state and shown by onPrepareDialog, where a null or
	 * empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	
	/**
	 * Saved in instance state and shown again by onCreate after recreation.
	 */
	private String statusText;
	/**
	 * The cached title view used by setStatusText.
	 */
	private TextView trackTitleView;
	
	/**
	 * Added to list row positions to get playlist indexes.
	 */
	private int pageOffset;
	
    /**
     * Builds share text in the form "<listening to> <title> (<artist>, <album>, <date>) <uri>",
     * omitting the parts that are empty. A titled item with only a year gives "<listening to>
     * <title> (<date>) <uri>". An untitled item gives just the prefix and URI, and a null item or
     * empty URI gives an empty string.
     */
    private String describeTrack(AudioItem item) {
		// The result starts empty, and a null item returns it unchanged.
		String trackNameText = "";
		if (item != null) {
			String listeningToText = getString(R.string.listening_to); 
			String name = item.getTitle();
			if (name != null && name.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// For example, title "Ep 1" with artist "Ann", album "Live" and no date gives
				// "<listening to> Ep 1 (Ann, Live) <uri>". With none of artist, album and date,
				// the parentheses are left out entirely.
				trackNameText = listeningToText + " " + name;
				if (hasArtist || hasAlbum || hasYear) {
					trackNameText += " (";
					if (hasArtist) {
						trackNameText += artist; 
						if (hasAlbum) {
							trackNameText += ", " + album;
						}
						if (hasYear) {
							// The year string is parsed to a date and shown abbreviated in the
							// device's date format.
							trackNameText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackNameText += album;
						if (hasYear) {
							trackNameText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						trackNameText += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackNameText += ")";
				}
				String description = item.getUri();
				// In the titled branch the text is never empty at this point, so the space before
				// the URI is always added.
				if (trackNameText.length() > 0) {
					trackNameText += " ";
				}
				trackNameText += description;
			} else {
				// Without a title, only a non-empty URI produces text. Callers fall back to the
				// app title when the result is empty.
				String description = item.getUri();
				if (description != null && description.length() > 0) {
					trackNameText = listeningToText + " " + item.getUri();
				}
			}
		}
		
		return trackNameText;
    }
    	
	/**
	 * The checks run in order: storage mounted, playlist attached, index valid, not a live stream,
	 * then device type. The first failure shows a toast and stops.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				// An invalid index yields a null item, which takes the "could not get selected
				// item" branch below.
				AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (item != null) {
					// Live streams have no file to copy, so they are rejected before any service
					// work.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// onGsm stays true when no TelephonyManager is available, so the ringtone
						// type is then allowed.
						boolean onGsm = true;
						TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (tManager != null) {
							int phoneType = tManager.getPhoneType();
							// Any phone type other than PHONE_TYPE_NONE counts as having a radio
							// here, CDMA included.
							onGsm = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
						}
						// The ringtone type is refused on devices with no phone radio.
						// Notification and alarm sounds are still allowed there.
						if (!onGsm && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The work is done by SetRingtoneService. Its result broadcasts reach
							// SetRingtoneReceiver, which ignores them.
							intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
							intent.putExtra("com.mivorio.dev232445.app294309.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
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
     * This accepts only the three RingtoneManager types used by the context menu. Any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
    	String typeName;
    	
	    switch(type) {
	    case RingtoneManager.TYPE_RINGTONE:
	    	typeName = getString(R.string.ringtone);
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	typeName = getString(R.string.notification_sound);
	    	break;
	    case RingtoneManager.TYPE_ALARM:
	    	typeName = getString(R.string.alarm_sound);
	    	break;
    	default:
        	throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    
	    return typeName;
    }
    
    /**
     * Creates the adapter the first time and later only hands it the current playlist, so one
     * adapter serves the list for the activity's life. On creation a null cache service is passed
     * through as is. On update, a null service leaves the adapter's earlier status source in
     * place.
     */
    private void refreshListAdapter(ListView listView) {
    	if (listView != null) {
  			// A null listView makes the whole method a no-op, including the scroll restore.
  			if (getListAdapter() == null) {
        		this.setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCacheService, 
        			R.layout.podcast_list_row_podcast6524));
    		} else {
    			PlaylistAdapter sba = (PlaylistAdapter) getListAdapter();
    			if (sba != null) {
    				sba.setPlaylist(this.playlist);
    				if (this.audioCacheService != null) {
    					sba.setStatusSource(this.audioCacheService);
    				}
    			}
    		}
    		// Restores the scroll position written by saveListPosition under the same preference
    		// keys. With nothing saved, the list is placed at row 0 with offset 0.
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			int listIndex = prefs.getInt("listIndex", 0);
    			int listTop = prefs.getInt("listTop", 0);
    			getListView().setSelectionFromTop(listIndex, listTop);
    		}
	    }
    }
    
    /**
     * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, giving OFF when
     * nothing is saved. valueOf throws IllegalArgumentException for a stored name that is not a
     * RepeatMode constant.
     */
    private RepeatMode getSavedRepeatMode() {
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0);
    	return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to the service and the local playlist, then persists it.
     */
    private void setRepeatMode(RepeatMode mode, String completionMessage) {
    	// The service and the local playlist are updated independently, so either may be missing
    	// and the mode is still saved.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(mode);
    	}
    	// The repeat mode is stored by its enum name, so renaming a RepeatMode constant loses
    	// previously saved values.
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev232445.app294309.SoundBoardActivity", 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			// commit updates the preferences before returning, so the next repeat-box tap in
    			// onClick reads the new mode through getSavedRepeatMode.
    			editor.commit();
    		}
    	}
    	// A null or empty message shows no toast, which is how the options menu repeat items call
    	// it.
    	if (completionMessage != null && completionMessage.length() > 0) {
    		if (completionMessage != null && completionMessage.length() > 0) {
    			// A single toast is reused, so repeated taps replace its text instead of queuing
    			// several toasts.
    			if (toast == null) {
    				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    			}
    			if (toast != null) {
    				toast.setText(completionMessage);
    				toast.show();
    			}
    		}
    	}
    }
    
    /**
     * The message is kept in a field so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setStatusText(String message) {
    	this.statusText = message;
		// The view is cached after the first successful lookup. A null result is not cached, so
		// the lookup repeats until the view exists.
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
    		this.trackTitleView.setText(message);
		}
    }

    /**
     * Shares currentTimeView with AudioServiceReceiver, which looks it up lazily in the same way.
     */
    final void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
    }

    // True if the cache service holds a file for this URI on disk
    boolean isKeptInCache(String uri) {
    	// Short-circuits on a missing service or an empty URI, so getPath is only asked about a
    	// non-empty URI.
    	return this.audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(this.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Starts the pass that brings the rows' cache states in step with storage and the player. The
     * task is stored so onStop can cancel it.
     */
    final void refreshControls() {
    	// A new task is created on each call, because an AsyncTask instance can be executed only
    	// once.
    	this.cacheLoadTask = new CacheStateTask(this);
    	this.cacheLoadTask.execute();
    }

    final void resetCacheState() {
    	this.adapterListener = null;
    }

    // The track info lookup is over (done, failed or cancelled)
    final void clearTrackInfo() {
    	this.cacheStateTask = null;
    }

    // The item whose track info was asked for is no longer pending
    final void updateTrackInfoDialog() {
    	this.trackInfoItem = null;
    }

    // A newly filled track info dialog opens scrolled to the top
    final void refreshTrackInfoLayout() {
    	this.trackInfoScrollY = 0;
    }

    /**
     * Points the playlist at the chosen row, gives it to the service and sends the play action
     * with the track index and any saved resume position, then binds if not yet bound. Without a
     * bound service, only the playlist cursor moves.
     */
    private void playTrack(int index) {
       	if (this.playlist != null) {
       		// The playlist cursor is moved before the service receives the playlist, so the
       		// service sees the chosen track as current.
       		this.playlist.setCurrentIndex(index);
        }
       	// The item is read from the adapter at the same index, so adapter positions and playlist
       	// indexes must agree.
       	AudioItem item = (AudioItem) getListAdapter().getItem(index);
       	if (item != null) {
       		if (this.audioService != null) {
				this.audioService.setPlaylist(playlist);
		    	this.audioService.prepare();
				this.audioService.setAutoPlay(true);
				// The action and the class are taken from the bound instance, so the intent
				// targets the class that is bound.
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
		    	intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
		    	int seekTo = -1;
		    	// A saved resume position of 0 or more is passed as SEEK_TO. A negative value
		    	// means nothing is saved, and playback starts from the beginning.
		    	if (this.audioCacheService != null && (seekTo = this.audioCacheService.getInt(item.getUri())) >= 0) {
		    		// For example, a stored 45000 is sent as SEEK_TO 45000. A stored 0 is also
		    		// sent, which starts at the beginning explicitly.
		    		intent.putExtra("com.mivorio.dev232445.app294309.extra.SEEK_TO", seekTo);
		    	}
		    	// startService runs before bindService, so the service is started as well as bound
		    	// and keeps running after onStop unbinds.
		    	this.startService(intent);
		    	// The cached title view is cleared so setStatusText looks it up again.
		    	trackTitleView = null;
		    	// serviceBinding is set so bindAudioService does not start a second bind while
		    	// this one is pending.
		    	if (!this.serviceBound) {
		    		serviceBinding = true;
		    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		    	}
		   	}
       	}
    }

    // Hands a new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
    	if (this.audioService != null && newPlaylist != null) {
    		// The service's playlist is compared with this screen's object by identity first. When
    		// they are the same object, no index recovery is needed.
    		Playlist servicePlaylist = this.audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			// When the service's playlist differs from the screen's current object, the track
    			// index has to be recovered. If the service holds a different logical playlist
    			// entirely, the method returns here and the service keeps its own playlist
    			// untouched.
    			if (servicePlaylist != this.playlist) {
    				if (!servicePlaylist.matches(newPlaylist)) {
    					return;
    				}
    				// The service's own index is trusted only while the item at that index is
    				// still the item it is playing. Otherwise the item is looked up in the new
    				// list, first by identity and then by URI, so a reloaded feed whose entries
    				// moved still lands on the same track.
    				int index = servicePlaylist.getCurrentIndex();
    				// For example, say the service's index is 3 but its item 3 is not the playing
    				// item, and the playing item sits at 5 in the new list. indexOf then returns
    				// 5, and the new list's cursor moves to 5.
    				if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
    					AudioItem item = this.audioService.getCurrentItem();
    					if (item != null) {
    						index = newPlaylist.indexOf(item);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(item.getUri());
    						}
    					} else {
    						// With no current item the index becomes -1. That fails isValidIndex
    						// and leaves the new list's cursor as it was.
    						index = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// Playback state is copied from the service even when the index was not recovered,
    			// so list rows show the live playing or paused state.
    			newPlaylist.setPlaybackState(this.audioService.getState());
    		}
    		// Also reached when the service holds no playlist, so a service without one adopts
    		// this playlist.
    		this.audioService.setPlaylist(newPlaylist);
    		this.audioService.prepare();
    	}
    }
    
    final void expandPlaylist() {
		// The manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, and
		// PlaylistManagerReceiver hides the spinner in either case. The file name must match the
		// one used for LOAD and SAVE.
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.EXPAND", 
				null, this, Podcast6524_PlaylistManager.class);
		// Built with the same name, expand mode, repeat mode and item class as the resource-built
		// playlist in onCreate. Its entries come from the resource array ids sent as extras below.
		Playlist pl = new PlaylistBuilder(this).setName("Podcast6524/podcast_playlist_294309_232445_6524").
			setExpandMode(ExpandMode.MANUAL).setPlayOrder(getPlayOrder()).
			setRepeatMode(RepeatMode.OFF).setItemClass("com.mivorio.dev232445.app294309.Podcast6524_Episode").build();
		// A null result from build() is the only path that skips the request.
		if (pl != null) {
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", pl);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6524_track_files);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6524_track_titles);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6524_track_descriptions);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6524_track_types);
	        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6524_playlist.json");
			// Asks the manager to write the expanded playlist itself. The EXPANDED handler
			// therefore does not call savePlaylist, unlike the LOADED handler.
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			// The spinner is shown after startService and stays up until an EXPANDED or
			// expand-error broadcast hides it.
			this.startService(intent);
			this.showRefreshProgress();
		} else {
		    // With no playlist built, the adapter is refreshed with whatever playlist is already
		    // held, so the list is not left empty.
		    Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			this.refreshListAdapter(this.getListView());
		}
	}
    
    final PlayOrder getPlayOrder() {
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
        	if (this.playlist != null) {
            	playOrder = this.playlist.getPlayOrder();
        	} else if (this.audioService != null) {
        		playOrder = this.audioService.getPlayOrder();
        	} else {
        		playOrder = PlayOrder.SEQUENTIAL;
        	}
        }
        return playOrder;
    }

    /**
     * Mirrors playback state, position and errors onto this screen, but only for the playlist the
     * service is playing.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	/**
    	 * Holds the activity strongly. onStart registers it and onStop unregisters it, so it is
    	 * only reachable while the screen is started.
    	 */
    	final Podcast6524 podcast;
    	
    	public AudioServiceReceiver(Podcast6524 podcast) {
    		this.podcast = podcast;
    	}
    	
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Evaluated once per broadcast from the screen's current playlist and service fields.
            boolean currentSet = this.podcast.isCurrentPlaylistActive();
            
            // Every service broadcast is ignored unless the service is currently playing this
            // screen's playlist. Other screens' progress and errors must not show here.
            if (!currentSet) {
            	// Nothing if the current playlist is not active
            } else if ("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED".equals(action)) {
                // The whole list is redrawn rather than a single row.
                BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED".equals(action)) { 
            	if (this.podcast.seekBar != null) {
            		// The position is in milliseconds, matching FormatUtils.formatDurationMillis.
            		// The seek bar's progress is set in the same units.
            		int position = intent.getIntExtra("com.mivorio.dev232445.app294309.extra.SEEK_POSITION", 0);
            		// For example, a SEEK_POSITION of 90500 sets progress to 90500, and the time
            		// view shows 90.5 seconds as formatted by FormatUtils. A missing extra gives
            		// 0.
            		this.podcast.seekBar.setProgress(position);
            		if (this.podcast.currentTimeView == null) {
            			this.podcast.currentTimeView = (TextView) this.podcast.findViewById(R.id.time_current);
            		}
            		if (this.podcast.currentTimeView != null) {
            			this.podcast.currentTimeView.setText(FormatUtils.formatDurationMillis(position));
            		}
            	}
            } else if ("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED".equals(action)) {
            	
            } else if ("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	
            } else if ("com.mivorio.dev232445.app294309.broadcast.ERROR".equals(action)) {
            	// A null message leaves the current status text unchanged.
            	String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		this.podcast.setStatusText(errorMessage);
            	}
            }
        }
    }

    /**
     * Reacts to cache status changes by redrawing rows, and starts playback after downloads that
     * were requested with AUTOPLAY.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    	final Podcast6524 podcast;
    	
    	public AudioCacheServiceReceiver(Podcast6524 podcast) {
    		this.podcast = podcast;
    	}
    	
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATUS_CHANGE is not filtered by URI, so any cache change redraws this whole list.
            if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	// DOWNLOADED and ALREADY_IN_CACHE are handled alike, so a download-and-play
            	// request for an item already cached still starts playback.
            	String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
            		int index = -1;
            		if (this.podcast.playlist != null) {
            			// indexOfUri gives -1 for a URI outside this playlist, and -1 is kept when
            			// no playlist is loaded, so both cases do nothing.
            			index = this.podcast.playlist.indexOfUri(fromUri);
            		}
                	if (index != -1) {
                		// Playback only starts when the download was requested with AUTOPLAY, and
                		// only when the downloaded URI is in this screen's playlist. Player type 2
                		// is the same value the play button sends.
                		boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
                		if (autoPlay) {
               				// Without a bound service the play intent is still sent, and
               				// bindAudioService then binds to the started service.
               				if (this.podcast.audioService != null) {
               					this.podcast.audioService.setPlaylist(this.podcast.playlist);
               					this.podcast.audioService.prepare();
               					this.podcast.audioService.setAutoPlay(true);
               				}
                			Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", 
                				null, this.podcast, AudioService.class);
                			playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", index);
               	    		playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
               	    		this.podcast.startService(playIntent);
                   			// bindAudioService returns at once when a bind is done or pending.
                   			this.podcast.bindAudioService();
                		}
                	}
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0) {
                	// Only URIs in this playlist produce the toast, and nothing is redrawn here.
                	if (this.podcast.playlist != null && this.podcast.playlist.indexOfUri(fromUri) != -1) {
                		Toast.makeText(this.podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                	}
                }
            } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            	// Only this screen's cache file triggers the cleanup task. The task is stored so
            	// onStop can cancel it.
            	if (fileName != null && fileName.equals("Podcast6524_cache.dat")) {
           			this.podcast.refreshControls();
            		
                    BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	}
            }
        }
    }
    
    /**
     * Registered for the ringtone result actions in onStart and unregistered in onStop, like the
     * other receivers.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
    	final Podcast6524 podcast;
    	
    	public SetRingtoneReceiver(Podcast6524 podcast) {
    		this.podcast = podcast;
    	}
    	
		@Override 
		public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast is acted on here
		}
    }
    
    /**
     * Applies playlists produced by the manager service and keeps the refresh spinner in step with
     * expand results.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Podcast6524 podcast;
    	
    	public PlaylistManagerReceiver(Podcast6524 podcast) {
    		this.podcast = podcast;
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// restartPlayer is computed before the playlist field is replaced, so it compares
            	// the service's playlist with the previous one. A service holding no playlist also
            	// counts.
            	boolean restartPlayer = (this.podcast.audioService != null) 
            		&& (this.podcast.audioService.getPlaylist() == null || 
            			this.podcast.audioService.getPlaylist().matches(this.podcast.playlist));
            	// Both modes are read before the new playlist is installed, from the saved
            	// preference and from getPlayOrder.
            	RepeatMode repeatMode = this.podcast.getSavedRepeatMode();
            	PlayOrder playOrder = this.podcast.getPlayOrder();
            	// The loaded playlist comes from a saved file, so repeat mode and play order are
            	// reapplied before the service sees it.
            	Playlist loaded = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            	if (loaded != null) {
            		this.podcast.playlist = loaded;
            		this.podcast.playlist.setRepeatMode(repeatMode);
            		this.podcast.playlist.setPlayOrder(playOrder);
            		// This runs before the adapter refresh, so rows are bound after the service's
            		// current index and playback state have been copied in.
            		this.podcast.syncServicePlaylist(this.podcast.playlist);
            		this.podcast.refreshListAdapter(this.podcast.getListView());
            		// The loaded playlist is written back at once, with the reapplied modes and
            		// the recovered index.
            		this.podcast.savePlaylist();
         			// When restartPlayer holds, the service is given the new playlist again and
         			// prepared, even if syncServicePlaylist already did so.
         			if (restartPlayer) {
         				this.podcast.audioService.setPlaylist(this.podcast.playlist);
         				this.podcast.audioService.prepare();
         			}
        			// Rebuilds the options menu, so onPrepareOptionsMenu reconsiders "go to
        			// current track" for the new playlist.
        			this.podcast.invalidateOptionsMenu();
            	}
            } else if ("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// With no saved playlist available, the screen falls back to a full expand, which
            	// shows the refresh spinner.
            	this.podcast.expandPlaylist();
            } else if ("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean restartPlayer = (this.podcast.audioService != null) 
            		&& (this.podcast.audioService.getPlaylist() == null || 
            				this.podcast.audioService.getPlaylist().matches(this.podcast.playlist));
            	RepeatMode repeatMode = this.podcast.getSavedRepeatMode();
            	PlayOrder playOrder = this.podcast.getPlayOrder();
            	Playlist expanded = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
            	if (expanded != null) {
            		// Mirrors the PLAYLIST_LOADED steps, apart from the save.
            		this.podcast.playlist = expanded;
            		this.podcast.playlist.setRepeatMode(repeatMode);
            		this.podcast.playlist.setPlayOrder(playOrder);
            		this.podcast.syncServicePlaylist(this.podcast.playlist);
            		this.podcast.refreshListAdapter(this.podcast.getListView());
         			if (restartPlayer) {
         				this.podcast.audioService.setPlaylist(this.podcast.playlist);
         				this.podcast.audioService.prepare();
         			}
        			this.podcast.invalidateOptionsMenu();
            	}
            	// The spinner is hidden even when the broadcast carries no playlist.
            	this.podcast.hideRefreshProgress();
            } else if ("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {  
            } else if ("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String loadStatus = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
            	if (loadStatus != null) {
            		// valueOf throws IllegalArgumentException for a status string that is not a
            		// LoadState name. Only an expand error hides the spinner here.
            		LoadState state = LoadState.valueOf(loadStatus);
        			  switch(state) {
            		  case ERROR_EXPANDING: 
            			  this.podcast.hideRefreshProgress();
            			  break;
            		  default:
            			  break;
            		  }
            	}
            }
		} 
    }
    
	private void saveListPosition() {
		// Saves the adapter index of the first visible row and its pixel offset from the list top.
		// For example, row 5 scrolled 30px out of view is stored as listIndex 5 and listTop -30.
		// refreshListAdapter reads these keys back with setSelectionFromTop.
		final int index = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		final int top = (firstItem == null ? 0 : firstItem.getTop()); 
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				
		       if (this.playlist != null) {
		    	   editor.putString("playerState", this.playlist.getState().name());
		    	   editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		       }
				editor.commit();
			}
		}
	}
	
    /**
     * True only when the service is bound and is playing the same logical playlist this screen
     * shows.
     */
    final boolean isCurrentPlaylistActive() {
    	 return (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()));
    }
	
    /**
     * Text is chosen in order of priority: the service's now-playing track with its URI, then this
     * playlist's current item, then the app title.
     */
    private Intent buildShareIntent() {
		String trackNameText = "";
		// For example, with the service active and now-playing text "Show 12", the text is
		// "<listening to> Show 12 <uri>". If the text equals no_track, only the URI is used,
		// without the prefix.
		if (this.audioService != null && this.audioService.isActive()) {
			String trackName = this.audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				String listeningToText = getString(R.string.listening_to); 
				trackNameText = listeningToText + " " + trackName;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (trackNameText.length() > 0) {
					trackNameText +=  " "; 
				}
				trackNameText += item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			// Only a playlist with a current index is described. An index of -1 falls through to
			// the app title.
			trackNameText = describeTrack(this.playlist.getCurrentItem());
		}
		
		// When nothing better is available, the app title is used, so the shared text is never
		// empty.
		if (trackNameText.length() == 0) {
			String themeName = ThemeHelper.getThemeName(this, themeId);
			trackNameText = getString(R.string.listening_to) + " " + themeName;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackNameText);

		return shareIntent;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Until then the request is
     * remembered in a flag, which is also saved in instance state so it survives rotation.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
    	} else {
    		startProgressWhenReady = true;
    	}
    }
    
    final void hideRefreshProgress() {
    	if (this.refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	
    	// Clearing the flag also drops a spinner request made before the menu existed, so the
    	// spinner does not appear when the menu is built later.
    	startProgressWhenReady = false;
    }
    
    /**
     * The manager service does the writing and answers with PLAYLIST_SAVED, on which the receiver
     * takes no action. The playlist is sent as a parcelable extra, so the service gets it as it
     * stands at this moment.
     */
    final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.SAVE", 
				null, this, Podcast6524_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6524_playlist.json");
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", this.playlist);
		this.startService(intent);
    }
    
    final void bindAudioService() {
    	// Both flags are checked so that repeated onStart calls, or a bind from playTrack, never
    	// issue overlapping binds. onStop resets both flags after unbinding.
    	if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
    	    Intent intent = new Intent("com.mivorio.dev232445.app294309.audio.action.START", 
    	    		null, this, AudioService.class);
    	    // Player type 2 is the same value sent with the play actions in onClick and
    	    // AudioCacheServiceReceiver.
    	    intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
    	    bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    }
    
    @Override
    public void onBackPressed() {
        // ActivityTracker is told before the default handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

	@Override
	public void onClick(View v) {
		// Views whose id matches no branch are ignored.
		if (v != null) {
			final int id = v.getId();
	        if (id == R.id.play) {
				// Play, pause and stop do nothing until the audio service is bound.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.prepare();
					Intent intent = new Intent(this.audioService.getPlayAction(), null, 
							this, audioService.getClass());
					// Plays the playlist's current track, or index 0 when there is no playlist.
					int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		        	intent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
		        	intent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
			    	this.startService(intent);
				}
	        } else if (id == R.id.pause) {
	        	// Pause and stop go to the service whatever playlist it is playing.
	        	if (this.audioService != null) {
		        	Intent intent = new Intent(this.audioService.getPauseAction(), null, 
		        			this, audioService.getClass());
			    	this.startService(intent);
	        	}
			} else if (id == R.id.stop) {
	        	if (this.audioService != null) {
		        	Intent intent = new Intent(this.audioService.getStopAction(), null, 
		        			this, audioService.getClass());
			    	this.startService(intent);
	        	}
			} else if (id == R.id.prev) {
	         	// When the service is on another playlist, previous and next only move this
	         	// playlist's cursor and redraw the rows. No service command is sent.
	         	if (isCurrentPlaylistActive()) {
	    			Intent intent = new Intent(this.audioService.getPreviousAction(), null, 
	    					this, audioService.getClass());
	    	    	startService(intent);
		    	} else if (this.playlist != null) {
		        	this.playlist.previous();
		        	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
			    		listAdapter.notifyDataSetChanged();
					};
		        } else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }		    
			} else if (id == R.id.next) {
	         	if (isCurrentPlaylistActive()) {
	    			Intent intent = new Intent(this.audioService.getNextAction(), null, 
	    					this, audioService.getClass());
	    	    	startService(intent);
		    	} else if (this.playlist != null) {
		        	this.playlist.advance(ExpandMode.MANUAL);
		        	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
			    		listAdapter.notifyDataSetChanged();
					};
		        } else {
			    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }		    
	        } else if (id == R.id.indicator_shuffle_box) {
	        	PlayOrder newOrder = (getPlayOrder() == PlayOrder.SEQUENTIAL ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL);
	        } else if (id == R.id.indicator_repeat_box) {
	        	// The repeat box cycles from the saved preference rather than the playlist, so it
	        	// also works before a playlist is loaded. Each step saves the new mode, which the
	        	// next tap reads.
	        	RepeatMode repeatMode = getSavedRepeatMode();
	        	switch (repeatMode) {
	        	case OFF: // Repeating off; next is repeat one
	        		setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
	        		break;
	        	case ONE_TRACK: // Repeating one; next is repeat all
	        		setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
	        		break;
	        	case ALL_TRACKS: // Repeating all; next is repeat off
	        		setRepeatMode(RepeatMode.OFF, "Repeat is off.");
	        		break;
	        	default:
	        		break;
	        	}
	        }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		
		// The item id is the list row position stored by onCreateContextMenu, and the group id
		// selects the action. The group numbers here must stay in step with the ones added there.
		int index = item.getItemId();
		// An id of -1 skips the group switch and goes straight to the superclass.
		if (index != -1) {
			// For example, row position 4 with pageOffset 10 acts on playlist index 14.
			index = index + this.pageOffset;
			result = true;
			switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 act only when their flag is set. In both cases result stays true,
				// so the selection counts as handled.
				if (ringtoneEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				Intent shareIntent = null;
				if (shareEnabled) {
					if (this.playlist != null) {
						// getItem is called here without an index check. onCreateContextMenu only
						// adds items for rows that pass isValidIndex.
						AudioItem item2 = this.playlist.getItem(index);
						if (item2 != null) {
							String trackNameText = describeTrack(item2);
							// Falls back to the app title when the item has neither a title nor a
							// URI.
							if (trackNameText.length() == 0) {
								String themeName = ThemeHelper.getThemeName(this, themeId);
								trackNameText = getString(R.string.listening_to) + " " + themeName;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackNameText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						this.trackInfoItem = item2;
						// Showing this dialog starts the lookup in onPrepareDialog, using
						// trackInfoItem set just above.
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					// Non-downloadable items and live streams are ignored without a message.
					if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
						if (this.audioCacheService != null) {
							// Download-and-play and plain download differ only in the third
							// argument here and in the AUTOPLAY extra on the fallback intent. The
							// AUTOPLAY extra is what AudioCacheServiceReceiver checks before
							// starting playback.
							this.audioCacheService.download(item2.getUri(), false, true);
						} else {
							// With the cache service not bound yet, the request is sent as an
							// intent, and completion arrives as a DOWNLOADED broadcast.
							Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", 
					    		null, this, AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
				    		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", true);
				    		this.startService(intent);
						}
					}
				}
				break;
			case 12: // Download
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.getTrackType().isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(item2.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DOWNLOAD", 
					    		null, this, AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
				    		intent.putExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				    		this.startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. Unlike download and delete, it has no
				// intent fallback.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						this.audioCacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			// Groups 14 and 15 both go through playTrack.
			case 14:
				this.playTrack(index);
				break;
			case 15: // Play
				this.playTrack(index);
				break;
			case 16: // Pause 
				// Pause and stop act only when this row is the current track of the playlist the
				// service is playing.
				if (this.audioService != null && this.playlist != null && 
						(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) { 
					this.audioService.prepare();
					this.audioService.setAutoPlay(true);
		            Intent intent = new Intent(this.audioService.getPauseAction(), null, 
		            		this, audioService.getClass());
				    startService(intent);
				}
				break;
			case 17: // Stop
				if (this.audioService != null && this.playlist != null && 
						(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))) { 
					this.audioService.prepare();
					this.audioService.setAutoPlay(true);
		            Intent intent = new Intent(this.audioService.getStopAction(), null, 
		            		this, audioService.getClass());
				    startService(intent);
				}
				break;
			case 18: // Rewind
				// Rewind needs a bound audio service even for rows that are not playing, because
				// the whole branch sits under this test.
				if (this.audioService != null && this.playlist != null) {
					boolean isPlaylist = true;
					// On the current track, rewind seeks the player to 0 and also clears the saved
					// resume position. For other rows only the saved position is reset. Without
					// the cache service nothing changes, so the list is not redrawn.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						this.audioService.prepare();
						this.audioService.setAutoPlay(true);
						this.audioService.seekTo(0);
		    	    	if (this.audioCacheService != null) {
		    	    		this.audioCacheService.putInt(this.playlist.getUri(index), 0);
		    	    	}
			    	} else if (this.audioCacheService != null) {
			    		this.audioCacheService.putInt(this.playlist.getUri(index), 0);
		    	    }  else {
		    	    	isPlaylist = false;
		    	    }
		    	    if (isPlaylist) {
		    			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		    			if (listAdapter != null) {
		    		    	listAdapter.notifyDataSetChanged();
		    			};
		    	    }
	    	    }
			    break;
			case 19:
				if (this.playlist != null) {
					AudioItem item2 = this.playlist.getItem(index);
					if (item2 != null) {
						// Like downloads, deletion falls back to a DELETE intent when the cache
						// service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item2.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.DELETE", 
					    		null, this, AudioCacheService.class);
				    		intent.putExtra("com.mivorio.dev232445.app294309.extra.FROM_URI", item2.getUri());
				    		this.startService(intent);
						}
					}
				}
				break;
			default:
				// Group ids not listed above are passed to the superclass.
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		// setContentView must run before getListView and the findViewById calls below.
		setContentView(R.layout.audio_list);
		
		// -1 means the theme is not resolved yet. It is looked up once per instance.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, false); 
			ThemeHelper.applyActionBarTheme(ab, themeId);
		}
		
		final ListView listView = getListView();
		// Registering the list enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView); 

		View v;
		v = findViewById(R.id.background_frosting);
		if (v != null) {
			// ARGB color with alpha 0x7F (127 of 255, about half opacity) over dark gray.
			v.setBackgroundColor(0x7F333333);
		}
		
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// getParcelable gives null when no lookup was pending at the time the state was saved.
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored item or an open info dialog counts as pending, which sets the playlist
			// load's max age to 0.
			trackInfoPending = (this.trackInfoItem != null) || showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");  
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");  
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");  
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");  
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");  
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			// Restoring this flag lets onCreateOptionsMenu show the spinner for a request made
			// before recreation.
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Loading is only started when the playlist manager is idle. After a configuration change
		// mid-load, the result arrives as a broadcast once onStart registers the receiver, so
		// starting a second load here would duplicate it.
		if (!Podcast6524_PlaylistManager.isLoading(this)) {
	        this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast6524_track_types, R.array.Podcast6524_track_files);
	        if (playlistIsExpandable) {
        		needRefreshAction = true;
        		// This is passed to the manager in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        		// It drops to 0 while a track-info dialog is showing or pending.
        		long maxAge = 24L * 60 * 60 * 1000; // 24 hours
        		if (showingTrackInfo || trackInfoPending) {
        			maxAge = 0;
        		}
				Intent intent = new Intent("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.LOAD", 
						null, this, Podcast6524_PlaylistManager.class);
		        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", "Podcast6524_playlist.json");
        		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(intent);
	        } else {
        		// A playlist that is not expandable is built synchronously from the resource
        		// arrays, so the adapter can be filled immediately without a service round trip.
        		this.playlist = new PlaylistBuilder(this).setName("Podcast6524/podcast_playlist_294309_232445_6524").
        			setResources(this, R.array.Podcast6524_track_files, R.array.Podcast6524_track_titles,
        				R.array.Podcast6524_track_descriptions, R.array.Podcast6524_track_types).
    				setExpandMode(ExpandMode.MANUAL).
    				setPlayOrder(getPlayOrder()).
    				setRepeatMode(RepeatMode.OFF).
    				setItemClass("com.mivorio.dev232445.app294309.Podcast6524_Episode").build();
         		this.refreshListAdapter(listView);
	        }
		} else {
			// When saved state exists, the expandable flags were already restored above.
			if (savedInstanceState == null) {
				// On a fresh start during a load that is already running, the expandable flag is
				// recomputed here, because no saved state exists to supply it.
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast6524_track_types, R.array.Podcast6524_track_files);
			}
		   	
			if (Podcast6524_PlaylistManager.isExpanding(this)) {
				// An expand that is still running keeps the refresh spinner visible across
				// recreation. If the menu is not built yet, the request is deferred through
				// startProgressWhenReady.
				this.showRefreshProgress();
			}
		}
    	
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
        AnalyticsHelper.init(this);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast relies on the menu being built for the list view registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// Context menu item ids carry the raw row position, and onContextItemSelected adds
		// pageOffset back. The offset must be applied exactly once on each side, or actions hit
		// the wrong playlist entry.
		int index = info.position + this.pageOffset;
		// Nothing is added for an invalid index or a missing playlist, so the menu has no entries.
		if (playlist != null && playlist.isValidIndex(index)) {
     		boolean enabled;
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Without the cache service, only the share entry is offered. Every download, stream
			// and playback entry depends on cache state.
			if (this.audioCacheService != null) {
				// This branch covers remote downloadable items not yet cached. Local files and
				// cached items take the else branch, which offers play and delete instead.
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isLoaded(item.getUri())) {
					// Downloading is offered unless the item is already queued, downloading, downloaded or playing
					CacheState cacheState = audioCacheService.getState(item.getUri());
					enabled = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
					if (enabled) {
						// While the item is streaming, download-and-play is left out but plain
						// download stays.
						if (audioCacheService.getState(item.getUri()) != CacheState.STREAMING) {
							menu.add(11, info.position, 0, R.string.podcast_context_menu_download_and_play);
						}
						menu.add(12, info.position, 0, R.string.podcast_context_menu_download);
					}
					// Cancel is offered only while DOWNLOADING. A QUEUED item gets no cancel
					// entry.
					enabled = audioCacheService.getState(item.getUri()) == CacheState.DOWNLOADING;
					if (enabled) {
						menu.add(13, info.position, 0, R.string.podcast_context_menu_cancel_download);
					}
					
					cacheState = audioCacheService.getState(item.getUri());
					// Streaming is hidden while the item is streaming, downloading, downloaded or
					// playing. A queued item can still be streamed.
					enabled = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
					if (enabled) {
						menu.add(14, info.position, 0, R.string.podcast_context_menu_stream);
					}
					
			     	// Pause, stop and seek apply only to the row that is current in the service's
			     	// own playlist.
			     	boolean isPlaylist = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) && playlist.isCurrentIndex(index);
			     	// Pause needs the service to be playing, while stop below also accepts a
			     	// paused service.
			     	if (isPlaylist && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
					}
			 
			     	if (isPlaylist && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
			     	
						// Rewind appears for the current row only after its position is past 0.
						// For other rows it appears only when a saved resume position above 0
						// exists.
						if (audioService != null && this.audioService.getPosition() > 0) {
					     	menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
				     	}
			     	} else if (audioCacheService.getInt(item.getUri()) > 0) {
				     	menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
			     	}
				} else {
					boolean currentPlaylistSelected = (this.audioService != null && this.playlist.matches(this.audioService.getPlaylist())) && playlist.isCurrentIndex(index);
					PlaybackState state = playlist.getState();
					// Play is offered unless this row is the service's current track and the
					// playlist state is Playing.
					if (!currentPlaylistSelected || state != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.podcast_context_menu_play);
					}
					if (currentPlaylistSelected) {
						// Pause is also offered while the state is Preparing.
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.podcast_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.podcast_context_menu_stop);
						}
						if (audioService != null && this.audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getInt(item.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.podcast_context_menu_rewind);
						}
					}
			    	// Delete is offered only for items the cache service reports as loaded.
			    	if (item != null && audioCacheService.isLoaded(item.getUri())) {
				    	menu.add(19, info.position, 0, R.string.podcast_context_menu_delete);
			    	}
				}
			}
			// Share is added last and does not depend on the cache service.
			if (this.shareEnabled) {
				menu.add(4,	info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
    	case DIALOG_GENERIC_ERROR:
    		dialog = DialogFactory.create(this);
    		break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder dialogBuilder = 
				new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(R.string.ok, new ResetFlagOnClick(this)).
				setOnCancelListener(new ResetFlagOnCancel(this));
			dialog = dialogBuilder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate progress dialog is shown while the lookup runs. onPrepareDialog
			// starts the lookup each time the dialog is shown.
			ProgressDialog dialog2 = new ProgressDialog(this); 
			dialog = dialog2;		
			dialog2.setMessage(getString(R.string.getting_track_info));
			dialog2.setIndeterminate(true);
			// Cancelling the progress dialog cancels the lookup through this listener.
			dialog2.setOnCancelListener(new TaskCancelListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The share intent is built once, when the menu is created, so it describes the
				// track that is current at that moment. The provider keeps its history in the
				// named file.
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setHistoryFileName("share_history.xml");
				shareProvider.setIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Theme styling is applied after the share item has been removed or set up.
		ThemeHelper.applyMenuTheme(inflater, menu, true);  
		
		// The refresh action is kept only for expandable playlists. Otherwise the item is removed
		// and the field is cleared, so progress calls become no-ops.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Picks up a spinner request made before the menu existed.
			if (startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();

		// Cancels any pending track-info lookup and drops references to the item and the service,
		// so the destroyed activity is not kept reachable through them.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		trackInfoItem = null;
		audioService = null;
    }
    
    @Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Opens the episode screen at the playlist index. CLEAR_TOP brings an existing episode
		// activity to the front instead of stacking another one.
		int index = position + this.pageOffset;
		// A negative index skips the episode screen, but the superclass still receives the click.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast6524_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// The whole playlist goes with the index, so the episode screen works on the same
			// entries.
			intent.putExtra("PLAYLIST",  this.playlist);
			startActivity(intent);
		}
		
		super.onListItemClick(list, view, position, id);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		switch (item.getItemId()) 
		{
        // This stop sends the stop action whatever playlist the service is on, unlike the context
        // menu stop.
        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, 
						this, audioService.getClass());
				this.startService(intent);
			}
	    	success = true;
        	break;
    	case R.id.preferences:
    		startActivity(new Intent(this, PodcastPreferences.class));
    		success = true;
    		break;
    	case R.id.refresh:
    		// The scroll position is saved first, so the list returns to it when the expanded
    		// playlist refreshes the adapter.
    		this.saveListPosition();
    		this.expandPlaylist();
    		success = true;
        	break;
    	case R.id.share:
    		startActivity(buildShareIntent());
    		success = true;
    		break;
    	case R.id.shuffle_mode_on: {
    		PlayOrder playOrder = PlayOrder.SHUFFLE;
    		success = false;
    		break;
    	}
    	case R.id.shuffle_mode_off: {
    		PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    		success = false;
    		break;
    	}
    	// Without a playlist the repeat items return false, so the theme handler and the
    	// superclass get a chance at them.
    	case R.id.repeat_mode_off:
    		if (this.playlist != null) { 
    			setRepeatMode(RepeatMode.OFF, null);
        		success = true;
    		} else {
            	success = false;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (this.playlist != null) { 
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
        		success = true;
    		} else {
    	    	success = false;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (this.playlist != null) { 
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		success = true;
    		} else {
            	success = false;
    		}
    		break;
    	case R.id.goto_current_track:
    		// Shown only when the service is on this playlist and has a current track.
    		// onPrepareOptionsMenu applies the same test to the item's visibility.
    		if (this.playlist != null && this.audioService != null) {
	        	boolean isCorrectPlaylist = this.playlist.matches(this.audioService.getPlaylist());
	        	int currentIndex = playlist.getCurrentIndex();
    			if (isCorrectPlaylist && currentIndex != -1) {
        			Intent intent2 = new Intent(this, Podcast6524_Episode.class);
        			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			intent2.putExtra("TRACK_INDEX", currentIndex);
        			intent2.putExtra("PLAYLIST",  this.playlist);
        			startActivity(intent2);
        		} else {
        			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
        		}
    		} else {
    			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
    		}
    		// Counts as handled even when only a toast was shown.
    		success = true;
    		break;
		default:
			success = false;
		}
		
		// Items not handled here go to the theme menu handler, then to the superclass.
		return success || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.pauseSession();
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the scroll position every time the screen leaves the foreground.
		// refreshListAdapter restores it.
		saveListPosition();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// The fields are filled only while showingTrackInfo is true. Otherwise the view keeps
			// what it last showed.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView v = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (v != null) {
					// A null or empty title shows the no_title text instead of hiding the section.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						v.setText(this.trackInfoTitle);
					} else {
						v.setText(getString(R.string.no_title));
					}
				}
				// The artist, album, year, shoutcast and description sections below follow the
				// same show-or-hide pattern, each through its own view ids.
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text); 
				
				// Each optional field hides its heading, divider line and text together when the
				// value is empty, so no blank sections appear.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text); 

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text); 

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text); 

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text); 

				// Only a shown description triggers the scroll restore. With no description, the
				// saved offset is not applied.
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the description
							// has been laid out.
							scrollView.post(new ScrollRestorer(this, scrollView)); 
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the lookup source: a remote query for live streams, an asset file descriptor
			// for bundled assets, and a URI-based load otherwise. The task is stored so onDestroy
			// can cancel it.
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				// A live stream is looked up remotely by its URI.
				if (item.getTrackType().isLiveStream()) {
					this.trackInfoItem = item;
					ItemInfoCallback callback = new ItemInfoCallback(this, item);
					RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
					// cacheStateTask holds whichever task type is started, so the cancel listener
					// and onDestroy cancel any of them the same way.
					this.cacheStateTask = infoTask;
					infoTask.execute(item.getUri());
				} else {
					this.trackInfoItem = item;
					ItemDetailsCallback callback = new ItemDetailsCallback(this, item);
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						this.cacheStateTask = metadataTask;
						
						try {
							String trackUri = item.getUri();
							String parentFolderName = (playlist != null ? playlist.getFolder() : null);
							// Asset paths are relative to the playlist folder. For example, folder
							// "audio" with URI "a.mp3" opens "audio/a.mp3", and an empty folder
							// opens "a.mp3".
							String fullPath = (parentFolderName != null && !"".equals(parentFolderName) 
									? parentFolderName + "/" + trackUri : trackUri);
							AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
							metadataTask.execute(afd);
						} catch (IOException e) {
				        	// When the asset cannot be opened, the pending state is cleared and
				        	// the info dialog is shown for the item through a posted task, so it
				        	// runs after onPrepareDialog returns.
				        	e.printStackTrace();
				        	this.cacheStateTask = null;
				        	this.trackInfoItem = null;
				        	if (handler != null) {
				        		handler.post(new ItemUiUpdater(this, item));
				        	}
						}
					} else { 
						// An item that is neither a live stream nor an asset has its URI handed to
						// a load task.
						MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
						this.cacheStateTask = metadataTask;
						
						metadataTask.execute(item.getUri());
					}
				}
			} else if (handler != null) {
				// No item is selected (for example, state was restored without one), so an error
				// toast is posted instead of starting a lookup.
				handler.post(new TrackInfoErrorToast(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
	    	if (playlist != null && audioService != null) {
	        	boolean isCorrectPlaylist = this.playlist.matches(this.audioService.getPlaylist());
	        	int currentIndex = playlist.getCurrentIndex();
	        	item.setVisible(isCorrectPlaylist && currentIndex != -1);
	    	} else {
	    		item.setVisible(false);
	    	}
    	}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// ActivityTracker is notified of a restart only for expandable playlists.
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This is null when nothing was saved under listState, and onResume then skips the
		// restore.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
    	// The list state saved in onRestoreInstanceState is applied here, then cleared so later
    	// resumes do not jump back to it.
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}

    	ActivityTracker.onResume(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The field is set here too. If the activity resumes without being recreated, onResume
		// applies this same state once and clears it.
		listState = getListView().onSaveInstanceState(); 
		
		outState.putParcelable("listState", listState);
		
		// Written only while a lookup is pending. onCreate treats a restored item as a pending
		// lookup.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		
		// Saved in every case. onCreate reads it back and treats true as a pending lookup when
		// choosing the load's max age.
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog so onPrepareDialog can restore it after
		// recreation.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View descView = this.trackInfoView.findViewById(R.id.scrollview);
			if (descView != null) {
				this.trackInfoScrollY = descView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		// These flags let onCreate and onCreateOptionsMenu rebuild the refresh action and the
		// spinner after recreation.
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart();
		
		// The action bar theme is applied on every start, not only in onCreate.
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		bindAudioService();

		// The same two-flag guard as bindAudioService, applied to the cache service.
		if (!this.audioCacheBound && !this.audioCacheBinding) {
			audioCacheBinding = true;
		    Intent intent = new Intent("com.mivorio.dev232445.app294309.AudioCache.action.START", 
		    	null, this, AudioCacheService.class);
		    bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so registrations stay paired one to one.
		if (this.audioCacheReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED");
			// CANCELLED and ERROR are received but not matched by any branch in
			// AudioCacheServiceReceiver.
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioCacheReceiver = new AudioCacheServiceReceiver(this);
	        if (this.audioCacheReceiver != null) {
	        	this.registerReceiver(this.audioCacheReceiver, filter);
	        }
    	}

		
		// Only these five service actions reach AudioServiceReceiver.
		if (this.audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev232445.app294309.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioServiceReceiver = new AudioServiceReceiver(this);
	        if (this.audioServiceReceiver != null) {
	        	this.registerReceiver(this.audioServiceReceiver, filter);
	        }
    	}

		if (this.setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev232445.app294309.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.setRingtoneReceiver = new SetRingtoneReceiver(this);
	        if (this.setRingtoneReceiver != null) {
	        	this.registerReceiver(this.setRingtoneReceiver, filter);
	        }
    	}

		if (this.playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
	        if (this.playlistManagerReceiver != null) {
	        	this.registerReceiver(this.playlistManagerReceiver, filter);
	        }
    	}
	}

    @Override
    protected void onStop() {
        super.onStop();
        
        // Saves the expandable playlist on stop, unless the manager is already saving or expanding
        // it and will write the file itself.
        if (this.playlistIsExpandable && !Podcast6524_PlaylistManager.isSaving(this)) {
        	this.savePlaylist();
        }

 		// cancel(true) may interrupt the task's thread if it is running.
 		if (this.cacheLoadTask != null) {
			this.cacheLoadTask.cancel(true);
			this.cacheLoadTask = null;
		}
 		
  		// Unbinding does not stop an audio service that playTrack or onClick started with
  		// startService.
  		if (this.serviceBound) {
  	    	unbindService(this.audioServiceConnection);
  	    	serviceBound = false;
           	serviceBinding = false;
  		}

  		// The adapter is detached from the cache service before unbinding, so rows stop querying a
  		// service that is going away.
  		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}
		
  		if (this.audioCacheBound) {
  	    	unbindService(this.audioCacheServiceConnection);
  	    	audioCacheBound = false;
           	audioCacheBinding = false;
  		}
 		
    	// Each receiver is unregistered and its field cleared, so the next onStart registers a
    	// fresh one.
    	if (this.audioCacheReceiver != null) { 
         	unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
    	if (this.audioServiceReceiver != null) { 
         	unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
    	if (this.setRingtoneReceiver != null) { 
         	unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
    	if (this.playlistManagerReceiver != null) { 
         	unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
    	
    	// Cached views are dropped so the next lookups find whatever layout is current.
    	this.trackTitleView = null;

		this.seekBar = null;

		this.hideRefreshProgress();

		ActivityTracker.onStop();
    }
}
