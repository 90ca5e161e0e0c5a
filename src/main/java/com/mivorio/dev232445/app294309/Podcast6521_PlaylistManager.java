/*
 * Runs playlist work as queued background intents: loading a saved playlist, expanding a playlist
 * from string-array resources, and saving one to a file, each ending in a broadcast that reports
 * the outcome. Every state change goes through setStatus, which keeps the volatile field and the
 * "STATUS" entry in private preferences in step, so the static isLoading, isSaving and isExpanding
 * checks can read progress from any ContextWrapper. ACTION_CANCEL is acted on in onStartCommand,
 * before the intent is queued, and the flags it sets are polled by the load and expand paths.
 * Expanding can chain into a save when a file name and the save flag are given.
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
 * Work in onHandleIntent runs one intent at a time on the IntentService worker thread, while
 * onStartCommand and onDestroy run on the main thread and reach the same fields.
 */
public class Podcast6521_PlaylistManager extends IntentService
{
	/**
	 * Set once by a cancel request and never reset in this class, so every later load or expand in
	 * the same service instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced on each load or save, and also read by the main thread when cancelling; volatile
	 * makes the newest instance visible to both threads.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	
	/**
	 * Name of the preferences file that holds the "STATUS" entry, shared by setStatus and
	 * getStatus.
	 */
	public static final String PREFERENCES_FILENAME =
		"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager";
	
	private volatile LoadState status = LoadState.UNKNOWN;
	
	
	
	public static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.action.CANCEL";
	
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	
	/**
	 * Long extra; when absent, the load uses 86400000 ms as the maximum age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
	
	/**
	 * Each extra is read with a default of 0, and the four string arrays are passed together to
	 * addTracks.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when the file name extra is empty, and savePlaylist also rejects a null file name.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.ERROR";
	
	
	
	public Podcast6521_PlaylistManager()
	{
		super("Podcast6521_PlaylistManager");
	}
	
	
	/**
	 * Returns the playlist only when it is fresh, and returns null for stale, missing, failed or
	 * cancelled loads. In each of those cases except a cancel, the reason is recorded through
	 * setStatus so broadcastNotLoaded can report it.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge)
	{
		String tag = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;

		Playlist playlist = null;
		
		Log.d("", "Checking for playlist: " + filename);
		
		serializer = new PlaylistSerializer();
		if (serializer != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from the start of the
				// request and does not include the time spent loading.
				long now = System.currentTimeMillis();

				serializer.load(this, filename);

				// On cancel or interrupt, null is returned. On cancel the status stays LOADING and
				// the caller detects the cancel through the flags; otherwise it is ERROR_LOADING.
				if (serializer.isCancelled() || serializer.isFailed())
				{
					// cancelled, or interrupted
					if (!serializer.isCancelled())
					{
						setStatus(LoadState.ERROR_LOADING);
					}
				} else
				{
					Log.d(tag, "mPlaylistSerializer ID = " + serializer.id);
					
					// Age of the saved playlist; a non-positive maxAge accepts any age
					long age = now - serializer.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds
					// maxAge and the playlist is STALE; a timestamp in the future gives a negative
					// age, which is also STALE.
					if ((maxAge > 0)
						&& ((age < 0) || (age > maxAge)))
					{
						Log.d("", "Playlist deemed stale, age: "
								+ age + "ms, rejected: " + filename);
						
						setStatus(LoadState.STALE);
					} else
					{
						playlist = serializer.getPlaylist(this);

						Log.d(tag, "playlist ID = " + playlist.getId());
						Log.d("", "Playlist deemed fresh, age: "
								+ age + "ms, loaded: " + filename);
						
						setStatus(LoadState.FRESH);
					}
				}
			} catch (FileNotFoundException ffe)
			{
				// A missing file is kept separate from other IO errors, as NOT_FOUND rather than
				// ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	/**
	 * Records SAVED and broadcasts the file name on success. A null playlist, a null or empty file
	 * name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		String tag = "savePlaylist()";
		Log.d(tag, "filename: " + filename);
		Log.d(tag, "playlist: " + playlist);
		
		if ((playlist != null)
			&& (filename != null)
			&& !"".equals(filename))
		{
			setStatus(LoadState.SAVING);
			
			Log.v("", "Saving playlist to: \"" + filename + "\"");

			serializer = new PlaylistSerializer(playlist);
			Log.d("", "playlist ID = " + playlist.getId());
			Log.d("", "mPlaylistSerializer ID = " + serializer.id);
			
			if (serializer == null)
			{
				return;
			}
			
			try
			{
				serializer.save(this, filename);
				
				setStatus(LoadState.SAVED);
				
				broadcastSaved(filename);
				return;
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Reached only by the early-rejected inputs or a caught IOException, because success
		// returns above.
		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/**
	 * Writes the status both in memory and in preferences, so broadcasts from this service and
	 * static queries from other components agree.
	 */
	private void setStatus(LoadState status)
	{
		this.status = status;

		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}			
		}
	}
	
	
	
	private void broadcastSaved(String filename)
	{
		String tag = "broadcastSaved()";
		Log.d(tag, "status: " + status);
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}
	
	
	
	/**
	 * EXTRA_STATUS carries the current status name, which lets a receiver tell which operation
	 * failed and why; the file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		String tag = "broadcastError()";
		Log.d(tag, "status: " + status);
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	
	
	static boolean isExpanding(ContextWrapper cw)
	{
		LoadState status = getStatus(cw);
		
		return (status == LoadState.EXPANDING);
	}
	
	
	
	/**
	 * EXPANDING counts as loading, and isSaving also counts it, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		LoadState status = getStatus(cw);
		
		return ((status == LoadState.LOADING)
				|| (status == LoadState.EXPANDING));
	}
	
	
	
	static boolean isSaving(ContextWrapper cw)
	{
		LoadState status = getStatus(cw);
		
		return ((status == LoadState.SAVING)
				|| (status == LoadState.EXPANDING));
	}
	
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a LoadState
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static LoadState getStatus(ContextWrapper cw)
	{
		String tag = "getStatus";
		
		// Init with Default
		LoadState status = LoadState.UNKNOWN;
		
		SharedPreferences prefs =
			cw.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		
		if (prefs != null
			&& prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", LoadState.UNKNOWN.name());
			status = LoadState.valueOf(statusName);
			Log.v(tag, "got Status from prefs: " + status);
		}

		return status;
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
	
	/**
	 * Cancels any pending or running serializer or builder so that their work stops with the
	 * service.
	 */
	@Override
	public void onDestroy()
	{
		if (serializer != null
			&& (serializer.isPending() || serializer.isRunning()))
		{
			// A running save is left to finish
			if ( status != LoadState.SAVING )
			{
				// The serializer is cancelled by setting its state field directly, the same way
				// onStartCommand does it.
				serializer.state = TaskStatus.CANCELLED;				
			}
		}
		if (builder != null)
		{
			if ( builder.isPending() || builder.isRunning() )
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String tag = "onHandleIntent()";
		
		if (intent != null)
		{
			final String action = intent.getAction();
			Log.d(tag, "action: " + action);

			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadState.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with no max-age extra, a file saved 25 hours ago is older than the
				// 24-hour default and is rejected as STALE.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename != null)
						&& !"".equals(filename))
				{
					Log.v(tag, "handleLoading: \"" + filename + "\", "
							+ maxAge + ", mCancelled: " + cancelled);

					Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAge);

					// The cancel flags are checked after the load returns, because a cancel from
					// onStartCommand can arrive while loading is in progress. A cancel that
					// arrives during loading leaves the status at LOADING, and it is replaced here
					// by CANCELLED_LOADING.
					if (cancelled
							|| ((serializer != null)
							&& serializer.isCancelled())
							|| ((builder != null)
							&& builder.isCancelled()))
					{
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (loadedPlaylist != null)
						{
							broadcastLoaded(loadedPlaylist, filename);
						} else
						{
							// The not-loaded broadcast carries the status that loadSavedPlaylist
							// set, such as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastNotLoaded(filename);
						}
					}
				} else
				{
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(LoadState.EXPANDING);

				Playlist playlist = (Playlist) intent.getParcelableExtra(Podcast6521_PlaylistManager.EXTRA_PLAYLIST);
				if (playlist != null)
				{
					String playlistId = playlist.getId();

					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Log.v(tag, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
						
					Playlist expandedPlaylist = null;
					
					// A cancel that came before the work started stops the expand here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());					
						return;
					} else if (playlist != null)
					{
						final Resources res = getResources();
			
						if (res != null)
						{
							// Local empty builder
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (builder != null)
							{
								// The four arrays are read in the same order they are passed to
								// addTracks.
								String[] fileNames = res.getStringArray(fileNamesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expandedPlaylist = builder
									.setTitle(playlist.getTitle())
									.setDescription(playlist.getDescription())
									.addTracks(fileNames,
										titles,
										descriptions,
										trackTypes)
									.build();
								
								// debugging ...
								Log.d(tag, "playlist ID = " + playlist.getId()
										+ ", activityClassName = " + playlist.getActivityClassName());
								Log.d(tag, "mPlaylistBuilder ID = " + builder.getId());
								Log.d(tag, "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null)
										+ ", activityClassName = " + playlist.getActivityClassName());
							}
						}
					}
					
					// A cancel during the build is reported as a cancel even if build returned a
					// playlist.
					if ((builder != null)
						&& builder.isCancelled())
					{
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null)
					{
						setStatus(LoadState.EXPANDED);
						
						// The expanded playlist is broadcast before the optional save, so
						// listeners receive it even if the save then fails.
						broadcastExpanded(expandedPlaylist);
						
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					} else
					{
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and replaces it with SAVED or ERROR_SAVING.
				setStatus(LoadState.SAVING);
	
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	
	
	/**
	 * Sends the loaded playlist as a parcelable extra together with the file it came from, and
	 * sends nothing when the playlist is null.
	 */
	private void broadcastLoaded(Playlist playlist, String filename)
	{
		String tag = "broadcastLoaded()";
		Log.d(tag, "status: " + status);
		
		if (playlist != null)
		{
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Podcast6521_PlaylistManager.EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			sendBroadcast(intent);
		}
	}
	
	
	
	private void broadcastNotLoaded(String filename)
	{
		String tag = "broadcastNotLoaded()";
		Log.d(tag, "status: " + status);
		
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		sendBroadcast(intent);
	}
	
	
	
	/**
	 * Tags the broadcast with the playlist id so a receiver can match it to the expand request it
	 * made.
	 */
	private void broadcastExpanded(Playlist playlist)
	{
		String tag = "broadcastExpanded()";
		Log.d(tag, "status: " + status);
		
		if (playlist != null)
		{
			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Podcast6521_PlaylistManager.EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			
			sendBroadcast(intent);
		}
	}
	
	
	
	/**
	 * Runs on the main thread for every start request, so a cancel takes effect immediately
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String tag = "onStartCommand()";

		if (intent != null)
		{
			final String action = intent.getAction();
			Log.d(tag, "action: " + action);

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (serializer != null)
				{
					serializer.state = TaskStatus.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the serializer and builder again if
				// either is still pending or running.
				stopSelf();
			}
		}

		// The superclass still queues the intent, which is why ACTION_CANCEL also reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
