/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a serialized playlist and checks its age. Expanding builds a full playlist
 * from four string-array resources and may then save it. Saving writes a playlist under a
 * filename. Every step records a LoadState in a field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read the last state from any context,
 * while a cancel request arriving through onStartCommand flags the running workers.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast6524_PlaylistManager extends IntentService {

	// Keeps track of result status of last operation
	private volatile LoadState status = LoadState.UNKNOWN;
	// Workers
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Both worker fields are written on the handler thread when a load, expand or save starts, and
	 * read on the main thread by onStartCommand and onDestroy to cancel whatever is running, hence
	 * volatile.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Only onStartCommand writes this, and it only sets it to true; onHandleIntent reads it to
	 * turn a load or expansion into a cancelled result.
	 */
	private volatile boolean cancelled;

	public Podcast6524_PlaylistManager() {
		// The name given to super names the worker thread that IntentService creates for
		// onHandleIntent.
		super("Podcast6524_PlaylistManager");
	}
		
	// Loads a saved playlist, rejecting it if it is older than the given maximum age.
	// The debug messages in this class are built but never logged.
	private Playlist loadSavedPlaylist(String id, final long maxPlaylistAgeMillisecs) {
		final String TAG = "loadSavedPlaylist";
		final String MESSAGE = TAG + ": " + "\"" + id + "\", " + maxPlaylistAgeMillisecs;
		Playlist playlist = null;
		
		// Initialise the serializer class and start loading
		final String checkingMessage = "Checking for playlist: " + id;
		// A fresh serializer is stored in the field before loading starts, so a cancel request
		// arriving during the read can mark it.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The start time is taken before the read, so the age below is measured from when
				// loading began rather than when it finished.
				final long start = System.currentTimeMillis();
				playlistSerializer.load(this, id);
				// If the serializer was cancelled or has failed, the playlist stays null and the
				// status is set here only for a failed read, to ERROR_LOADING.
				if (!(playlistSerializer.isCancelled() || playlistSerializer.isFailed())) {
					final String serializerMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
					// Check age
					long playlistAgeMs = start - playlistSerializer.timestamp;
					// Example with the one-day default of 86400000: a timestamp 90000000 ms before
					// start gives an age above the limit, so the result is STALE and null is
					// returned. A negative age (timestamp after start) is also stale, and a maxAge
					// of 0 or less skips the check entirely.
					if (maxPlaylistAgeMillisecs > 0 && (playlistAgeMs < 0 || playlistAgeMs > maxPlaylistAgeMillisecs)) {
						final String staleMessage = "Playlist deemed stale, age: " + playlistAgeMs + "ms, rejected: " + id;
						setStatus(LoadState.STALE);
					} else {
						// The playlist is only materialised once the age check has passed.
						playlist = playlistSerializer.getPlaylist(this);
						final String playlistIdMessage = "playlist ID = " + playlist.getId();
						final String freshMessage = "Playlist deemed fresh, age: " + playlistAgeMs + "ms, loaded: " + id;
						setStatus(LoadState.FRESH);
					}
				} else if (playlistSerializer.isFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass; in
				// the other order a missing file would be reported as ERROR_LOADING instead of
				// NOT_FOUND.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + id);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		// Null on every path except FRESH; the caller reads the status field to learn why.
		return playlist;
	}
	
	// Handles save action. Re-broadcasts status back to "requesting" activity.
	private void savePlaylist6(final Playlist playlist, final String id) {
		final String TAG = "savePlaylist()";
		final String MESSAGE = TAG + ", filename: " + id;
		final String playlistMessage = "playlist: " + playlist;

		// A null playlist or a null or empty id skips saving and falls through to ERROR_SAVING and
		// an error broadcast that carries the id, which may itself be null.
		if (playlist != null && id != null && !"".equals(id)) {
			setStatus(LoadState.SAVING);
		
			final String savingMessage = "Saving playlist to: " + "\"" + id + "\"";
			playlistSerializer = new PlaylistSerializer(playlist);
			final String playlistIdMessage = "playlist ID = " + playlist.getId();
			final String serializerMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
			if (playlistSerializer == null) {
				return;
			}
			try {
				// On success the return skips the error handling below; an IOException falls
				// through to ERROR_SAVING.
				playlistSerializer.save(this, id);
				setStatus(LoadState.SAVED);
				broadcastSaved(id);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadState.ERROR_SAVING);
		broadcastError6(id, null);
	}

	// Helper method to update the status and save to SharedPreferences
	private void setStatus(LoadState status) {
	    // The field is updated first, so broadcasts built right after a call carry the new status
	    // name.
	    this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so the static status readers see the new value as
				// soon as this returns.
				editor.commit();
			}
		}	
	}
	
	// Helper method to broadcast an error
	private void broadcastError6(final String id, final String id2) {
		final String TAG = "broadcastError()";
		final String MESSAGE = TAG + ", status: " + status;
		
		// The id goes in as the filename extra and id2 as the playlist ID extra, each left out
		// when null; load and save errors pass a filename, expansion errors a playlist ID.
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status extra is the current field value, so callers set the status before
	    // broadcasting.
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (id != null) {
	    	i.putExtra(EXTRA_FILENAME, id);
	    }
	    if (id2 != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, id2);
	    }
		sendBroadcast(i);
	}

	// Helper method to broadcast expanded playlist
	private void broadcastExpanded(final Playlist expandedPlaylist) {
		final String TAG = "broadcastExpanded()";
		final String MESSAGE = TAG + ", status: " + status;
		// Nothing is sent for a null playlist.
		if (expandedPlaylist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
		    i.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
		    i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
		    sendBroadcast(i);
		}
	}

	// Helper method to broadcast saved playlist
	private void broadcastSaved(final String id) {
		final String TAG = "broadcastSaved()";
		final String MESSAGE = TAG + ", status: " + status;

		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, id);
	    sendBroadcast(i);	
	}

	// Static method to get the last status from SharedPreferences and return "true" if it's EXPANDING
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadState.EXPANDING;
	}
	
	// Static method to get the last status from SharedPreferences and return "true" if it's LOADING/EXPANDING
	static boolean isLoading(final ContextWrapper contextWrapper) {
		LoadState status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving below, since an expansion may
		// end with a save.
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}
	
	// Static method to get the last status from SharedPreferences and return "true" if it's SAVING/EXPANDING
	static boolean isSaving(final ContextWrapper contextWrapper) {
		LoadState status = getStatus(contextWrapper);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}
	
	// Static helper method to get the last status from SharedPreferences
	private static LoadState getStatus(final ContextWrapper contextWrapper) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		// Without a stored status, for example before any request has run, the result is UNKNOWN.
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// LoadState constant.
			status = LoadState.valueOf(prefs.getString(STATUS_PREF, LoadState.UNKNOWN.name()));
			final String MESSAGE = "got Status from prefs: " + status;
		}
		return status;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// an earlier intent is still being handled.
    	if (intent != null) {
    		final String action = intent.getAction();
			final String MESSAGE = "onStartCommand() - action: " + action;
    		if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					// The serializer is cancelled by setting its state directly, the builder
					// through its cancel method.
					playlistSerializer.state = TaskStatus.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
    			super.stopSelf();
    		}
    	}
        // Every intent, cancel included, is still handed to super, which queues it for
        // onHandleIntent; the cancel branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// If we're destroyed, kill the workers immediately; the serializer is left alone while saving (which should be quick)
        if (status != LoadState.SAVING) {
        	// The serializer is only marked if it is still running or pending.
        	if (playlistSerializer != null) {
        		if (playlistSerializer.isRunning() || playlistSerializer.isPending()) {
        			playlistSerializer.state = TaskStatus.CANCELLED;
        		}
        	}
        }
    	// The builder is checked whatever the status is.
    	if (playlistBuilder != null) {
    		if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
    			playlistBuilder.cancel();
    		}
    	}
		super.onDestroy();
    }
    
	// The keys for SharedPreferences and request extras
	final public static String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager",
			ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.LOAD",
			ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.SAVE", 
			ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.EXPAND",
			ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.action.CANCEL",
			BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ACTION_ERROR = "com.mivorio.dev232445.app294309.Podcast6524.PlaylistManager.broadcast.ERROR",			 
			EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RESID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RESID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAXAGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS",
			STATUS_PREF = "STATUS";
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String actionMessage = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the extras are read, so isLoading reports true for
				// the whole read.
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAXAGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final String TAG = "handleLoading";
					final String MESSAGE = TAG + ": \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;
					final Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Only broadcast the loaded playlist if it wasn't cancelled and neither worker is marked as cancelled.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// This check runs after loading returns, so a playlist read successfully
						// is still discarded if a cancel arrived meanwhile.
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError6(filename, null);
					} else if (playlist != null) {
						final String loadedMessage = "broadcastLoaded(), status: " + status;
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_PLAYLIST, playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						final String notLoadedMessage = "broadcastNotLoaded(), status: " + status;
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status extra lets receivers tell a stale playlist from a missing
					    // file or a read error.
					    i.putExtra(EXTRA_STATUS, status.name());
					    i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError6(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					final String id = playlist.getId(); 
					// Each resource id defaults to 0 when absent; all four must name string-array
					// resources, since each is passed to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving. With no filename extra and the flag
					// set, save is true, and savePlaylist6 then rejects the null id with
					// ERROR_SAVING.
					final boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final String TAG = "handleExpanding";
					final String MESSAGE = TAG + ": " + "\"" + filename + "\"" + ", mCancelled: " + cancelled;
					Playlist expandedPlaylist = null;
					// A cancel seen before building skips the work; the error broadcast carries
					// only the playlist ID.
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError6(null, playlist.getId());
						return;
					} else if (playlist != null) {
						final Resources resources =  getResources();
						if (resources != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The title comes from the incoming playlist and the tracks from
								// the four resource arrays.
								expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).addTracks(files, titles, descriptions, trackTypes).build();
								final String playlistIdMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
								final String builderIdMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								final String expandedIdMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = " + playlist.getActivityClassName();
							}
						} 
					} 
					// A builder cancelled during build takes priority over any result it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError6(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						broadcastExpanded(expandedPlaylist);
						// The save runs after the EXPANDED broadcast, so receivers get the
						// expanded playlist first; the status then moves to SAVING and on to SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylist6(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError6(null, id);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					// Without a playlist there is no ID to report, so both extras are left out.
					broadcastError6(null, null);
				}
				
	        } else if (ACTION_SAVE.equals(action)) {
	        	// SAVING is set here and again inside savePlaylist6 when its arguments pass, so
	        	// invalid input still shows SAVING until ERROR_SAVING replaces it.
	        	setStatus(LoadState.SAVING);
				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist6(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand()
	        }
		}
	}
}
