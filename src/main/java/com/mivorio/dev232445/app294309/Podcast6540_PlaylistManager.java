/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast tagged with CATEGORY_DEFAULT. Every state change goes
 * both to a volatile field and to private SharedPreferences. That lets the static isLoading,
 * isSaving and isExpanding helpers read progress from any ContextWrapper without binding to the
 * service. Load reads a file through PlaylistSerializer and checks its age; expand builds a full
 * playlist from four string-array resources with PlaylistBuilder and can go on to save it. Cancel
 * is handled in onStartCommand on the main thread, so it can flag whichever serializer or builder
 * the worker thread is using at that moment.
 */
package com.mivorio.dev232445.app294309;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to manage loading, saving and expanding of {@link Playlist}s
 */
public class Podcast6540_PlaylistManager extends IntentService {
	
	public static final String TAG = "PlaylistManager";
	
	/**
	 * Outgoing broadcast actions; receivers need to match the action and CATEGORY_DEFAULT, which
	 * every broadcast here adds.
	 */
	public static final String PLAYLIST_LOADED_ACTION    = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION= "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION  = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION     = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR_ACTION     = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys: STATUS carries a LoadState name, PLAYLIST carries a Playlist parcelable, and the
	 * four RES_ID keys carry string-array resource IDs.
	 */
	public static final String EXTRA_PLAYLIST_ID	     = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS		         = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME            = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST            = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Missing from a load intent means one day (AlarmManager.INTERVAL_DAY); 0 or a negative value
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent, CANCEL in onStartCommand.
	 */
	public static final String ACTION_LOAD   = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.action.CANCEL";
	
	/**
	 * Mirrors the value stored in preferences; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL in onStartCommand, so every later load or expand in the
	 * same service instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Hold the task of the current request so that onStartCommand and onDestroy can reach it; each
	 * load or save makes a new serializer and each expand makes a new builder.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Podcast6540_PlaylistManager() {
		super("Podcast6540_PlaylistManager");
	}

	/**
	 * Load a {@link Playlist} file.
	 * @param filename - name of the file on local storage
	 * @param maxAge - maximum age of file in milliseconds, can be 0 for no limit
	 * @return a populated {@link Playlist} if a valid up-to-date file was read
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge){
		if (BuildConfig.DEBUG) Log.d(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAge);
		Playlist loadedPlaylist = null;
		if (BuildConfig.DEBUG) Log.d(TAG, "Checking for playlist: " + filename);

		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// Captured before reading, so the age is measured from when the load started
				// rather than when it finished.
				long now = System.currentTimeMillis();
				serializer.load(this, filename);
				
				// A failed load sets ERROR_LOADING; a cancelled load returns without changing the
				// status. The caller's cancellation check then decides what is broadcast.
				if (serializer.isFailed() && !serializer.isCancelled()) setStatus(LoadState.ERROR_LOADING);
				// On failure or cancellation the status is left as set so far (LOADING after a
				// cancel, ERROR_LOADING after a failure).
				if (serializer.isCancelled() || serializer.isFailed()) return null;
				
				if (BuildConfig.DEBUG) Log.d(TAG, "mPlaylistSerializer ID = " + serializer.id);

				// Example: timestamp 1,000, now 89,000,000, maxAge 86,400,000 gives age
				// 88,999,000, which is larger than maxAge, so the file is stale; a timestamp later
				// than now gives a negative age and is also rejected whenever maxAge is positive.
				long age = now - serializer.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// file is out-of-date
					if (BuildConfig.DEBUG) Log.d(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
					// No playlist is returned, so onHandleIntent sends PLAYLIST_NOT_LOADED with
					// STATUS "STALE".
					setStatus(LoadState.STALE);
				} else {
					// file is up-to-date
					loadedPlaylist = serializer.getPlaylist(this);
					if (BuildConfig.DEBUG) Log.d(TAG, "playlist ID = " + loadedPlaylist.getId());
					if (BuildConfig.DEBUG) Log.d(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
					setStatus(LoadState.FRESH);
				}
			} catch (FileNotFoundException fnfe) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save a {@link Playlist} file.
	 * @param playlist - playlist to save
	 * @param filename - name of the file on local storage
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (BuildConfig.DEBUG) Log.d(TAG, "savePlaylist(), filename: " + filename);
		if (BuildConfig.DEBUG) Log.d(TAG, "playlist: " + playlist);
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadState.SAVING);
			if (BuildConfig.DEBUG) Log.d(TAG, "Saving playlist to: \"" + filename + "\"");
			serializer = new PlaylistSerializer(playlist);
			if (BuildConfig.DEBUG) Log.d(TAG, "playlist ID = " + playlist.getId());
			if (BuildConfig.DEBUG) Log.d(TAG, "mPlaylistSerializer ID = " + serializer.id);
			if (serializer == null) {
				return;
			}
			try {
				serializer.save(this, filename);
				// SAVED and the saved broadcast happen only after save returns without an
				// exception; the return keeps the error path below from running.
				setStatus(LoadState.SAVED);
				if (BuildConfig.DEBUG) Log.d(TAG, "broadcastSaved(), status: " + status);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or when save threw an IOException.
		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right afterwards in another
	 * component sees the new value; the preferences name must stay the same as in getStatus.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return (getStatus(ctxt) == LoadState.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading, and in isSaving below as saving too, so a caller checking
	 * either one treats an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		LoadState lState = getStatus(ctxt);
		return (lState == LoadState.LOADING || lState == LoadState.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctxt) {
		LoadState lState = getStatus(ctxt);
		return (lState == LoadState.SAVING || lState == LoadState.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value; the stored string must be a LoadState
	 * constant name, as setStatus writes it, or valueOf throws.
	 */
	private static LoadState getStatus(ContextWrapper ctxt) {
		LoadState lState = LoadState.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", LoadState.UNKNOWN.name());
			lState = LoadState.valueOf(statusName);
			if (BuildConfig.DEBUG) Log.d(TAG, "got Status from prefs: " + lState);
		}
		return lState;
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened;
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		if (BuildConfig.DEBUG) Log.d(TAG, "broadcastError(), status: " + status);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
		return;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending serializer is flagged cancelled unless a save is in progress, so a
		// save is left to finish.
		if (status != LoadState.SAVING && serializer != null && (serializer.isRunning() || serializer.isPending())) {
			serializer.state = TaskStatus.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()) ) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time; status changes here are what the
	 * static helpers report.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (BuildConfig.DEBUG) Log.d(TAG, "onHandleIntent() - action: " + action);
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoading is true for the whole request.
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long longestAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					if (BuildConfig.DEBUG) Log.d(TAG, "handleLoading: \"" + filename + "\", " + longestAgeMillis + ", mCancelled: " + cancelled);
					Playlist loadedPlaylist = loadSavedPlaylist(filename, longestAgeMillis);
					// Cancellation wins over any result; the builder checked here may be left over
					// from an earlier expand in this instance.
					if (cancelled || (serializer != null && serializer.isCancelled()) 
							|| (builder != null && builder.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (BuildConfig.DEBUG) Log.d(TAG, "broadcastLoaded(), status: " + status);
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadSavedPlaylist.
							if (BuildConfig.DEBUG) Log.d(TAG, "broadcastNotLoaded(), status: " + status);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} 
				} else {
					// A missing or empty filename is reported as a load error without touching
					// storage.
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				Playlist playlistToExpand = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.getId();
					// Each ID defaults to 0, which is not a valid resource, so getStringArray
					// below needs all four extras to be supplied.
					int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the flag is set and the filename is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (BuildConfig.DEBUG) Log.d(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
					// A cancel that arrived before this request started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new PlaylistBuilder(playlistToExpand.getId(),
									playlistToExpand.getActivityClassName());
							if (builder != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTrackTypes = res.getStringArray(trackTypesResId);
								// The built playlist's name is taken from the source playlist's
								// ID, and its tracks come from the four parallel resource arrays.
								expandedPlaylist = builder
										.setName(playlistToExpand.getId())
										.setDescription(playlistToExpand.getDescription())
										.addTracks(trackFiles, trackTitles, trackDescriptions, trackTrackTypes)
										.build();
								if (BuildConfig.DEBUG) Log.d(TAG, "playlist ID = " + playlistToExpand.getId() + ", activityClassName = " +  playlistToExpand.getActivityClassName());
								if (BuildConfig.DEBUG) Log.d(TAG, "mPlaylistBuilder ID = " + builder.getId());
								if (BuildConfig.DEBUG) Log.d(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() +
										", activityClassName = " + playlistToExpand.getActivityClassName());
							}
						}
					}
					// A builder cancelled during build is reported as a cancellation even if a
					// playlist came back.
					if (builder != null && builder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						if (BuildConfig.DEBUG) Log.d(TAG, "broadcastExpanded(), status: " + status);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so receivers get EXPANDED first and
						// then SAVED or ERROR; the status moves EXPANDED, SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist extra was supplied, so there is no ID to report.
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; this line
				// makes isSaving true even when they are not.
				setStatus(LoadState.SAVING);
				Playlist playlistToSave = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker thread is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (BuildConfig.DEBUG) Log.d(TAG, "onStartCommand() - action: " + action);
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskStatus.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the serializer and builder
				// again.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included; CANCEL then reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
