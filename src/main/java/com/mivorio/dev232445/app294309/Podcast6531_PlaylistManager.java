/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist from a file,
 * expands a playlist from string-array resources, or saves a playlist, depending on the intent
 * action. Each outcome is reported in a broadcast with the default category. The broadcast carries
 * the filename or playlist id and, for errors and misses, the status name. Progress is kept as a
 * LoadState both in a field and in private shared preferences, so the static isLoading, isSaving
 * and isExpanding helpers can read it from any context. A cancel intent is acted on in
 * onStartCommand before it reaches the queue: it sets a flag and cancels whichever serializer or
 * builder is held.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6531_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent, except ACTION_CANCEL, whose work is done in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.action.CANCEL";

	/**
	 * Intent extra keys. The four resource-id extras name string arrays read by the expand action,
	 * and EXTRA_STATUS carries a LoadState name.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Result actions for sendBroadcast; receivers filter on these with the default category.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file holding the persisted status under the key "STATUS".
	 */
	public static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager";
	public static final String LOG_TAG = "PlaylistManager";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a cancel intent and never reset in this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;

	public Podcast6531_PlaylistManager() {
		super("Podcast6531_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the serializer finished without cancel or failure and the
	 * save is fresh enough. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				long secsTzero = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				// If the serializer was cancelled, no state is set here and null is returned; if it
				// failed, ERROR_LOADING is set and null is returned.
				if (!playlistSerializer.isCancelled()  && !playlistSerializer.isFailed()) {
					long savedAge = secsTzero - playlistSerializer.timestamp;
					// With the one-day default of 86,400,000 ms, a file saved 90,000,000 ms ago
					// gives STALE and null. A negative age, meaning a timestamp ahead of the
					// clock, is also stale. A maxAgeMillis of zero or less turns the check off.
					if (maxAgeMillis > 0 && (savedAge < 0 || savedAge > maxAgeMillis)) {
						setStatus(LoadState.STALE);
					} else {
						newPlaylist = playlistSerializer.getPlaylist(this);
						setStatus(LoadState.FRESH);
					}
				} else if (!playlistSerializer.isCancelled()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				Log.w(LOG_TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return (newPlaylist);
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any
	 * serializer is made. Success ends in SAVED plus a saved broadcast; an IOException ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist13(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError13(filename, null);
			return;
		}
		setStatus(LoadState.SAVING);
		playlistSerializer = new PlaylistSerializer(playlist);
		if (playlistSerializer != null) {
			try {
				playlistSerializer.save(this, filename);
				setStatus(LoadState.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_SAVING);
				broadcastError13(filename, null);
			}

		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this one sees the new
	 * value.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so each caller sets the status first; the filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError13(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, not a live instance, so they answer even when the
	 * service is not running. Both isLoading and isSaving also count EXPANDING as true.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == LoadState.EXPANDING;
	}

	static boolean isLoading (ContextWrapper context) {
		LoadState loadState = getStatus(context);
		return (loadState == LoadState.LOADING || loadState == LoadState.EXPANDING);
	}

	static boolean isSaving (ContextWrapper context) {
		LoadState loadState = getStatus(context);
		return (loadState == LoadState.SAVING || loadState == LoadState.EXPANDING);
	}

	/**
	 * Yields UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
	 * text is not a LoadState name.
	 */
	private static LoadState getStatus(ContextWrapper context) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
			}
		}
		return (status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running serializer is marked cancelled only when no save is under way, so a
	 * save in progress is left to finish. A pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != LoadState.SAVING) {
			if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
				playlistSerializer.state = TaskStatus.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError13(filename, null);
					return;
				}
				Playlist newPlaylist = loadSavedPlaylist(filename, maxAgeMillis);

				// Don't broadcast if we've been cancelled.
				if (cancelled ||
						(playlistSerializer != null && playlistSerializer.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(LoadState.CANCELLED_LOADING);
					broadcastError13(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST, newPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why nothing was returned: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Any start of expansion stores EXPANDING, which both isLoading and isSaving
				// report as busy.
				setStatus(LoadState.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					// Missing ids default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String autosaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Autosave needs the save flag true and a filename that is not empty. A null
					// filename passes this test, but savePlaylist13 then rejects it with
					// ERROR_SAVING.
					boolean doAutosave = (! "".equals(autosaveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError13(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The name comes from the playlist id. Repeat mode, play order and
								// current index are copied, and tracks are added from the four
								// arrays taken as parallel lists.
								expandedPlaylist = playlistBuilder.setName(playlist.getId()).setRepeatMode(playlist.getRepeatMode()).setPlayOrder(playlist.getPlayOrder()).setCurrentIndex(playlist.getCurrentIndex())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A builder cancelled during build() wins over any playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError13(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, so receivers get the playlist
						// first and then a separate saved or error broadcast.
						if (doAutosave) {
							savePlaylist13(expandedPlaylist, autosaveFilename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError13(null, playlistId);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError13(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here before validation, and savePlaylist13 replaces it with
				// ERROR_SAVING if the input is rejected.
				setStatus(LoadState.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist13(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					playlistSerializer.state = TaskStatus.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stops the service once the queue drains. onDestroy then cancels again any
				// builder or serializer still running.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including the cancel one, which
		// finds nothing to do there.
		return super.onStartCommand(intent, flags, startId);
	}

}
