/*
 * A background service that loads, expands and saves podcast playlists, one request at a time, and
 * reports each outcome by broadcast. Requests arrive as intents whose action picks the job: load
 * reads a saved playlist through PlaylistSerializer and checks its age, expand fills a playlist's
 * tracks from string-array resources through PlaylistBuilder and may then save it, and save writes
 * a playlist to a named file. Every step records a LoadState in the field and in shared
 * preferences through setStatus, so the static isLoading, isExpanding and isSaving helpers can
 * read progress from other components. A cancel request is acted on in onStartCommand, which flags
 * the running serializer or builder.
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

public class Podcast6523_PlaylistManager extends IntentService {
	/**
	 * Actions a caller sets on the intent that starts this service; ACTION_CANCEL is private, so
	 * only code in this class can build a cancel intent.
	 */
	static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.SAVE";
	static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent back with CATEGORY_DEFAULT; receivers read EXTRA_STATUS,
	 * EXTRA_FILENAME, EXTRA_PLAYLIST or EXTRA_PLAYLIST_ID from them, depending on the action.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread. The cancelled flag is only
	 * ever set to true, and stopSelf ends the instance that holds it.
	 */
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * The current serializer and builder are kept in fields so that a cancel or onDestroy can flag
	 * the job that is running.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	private static final String TAG = "PlaylistManager";
	private static final boolean VERBOSE_LOG = false;
	private static final String PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Podcast6523_PlaylistManager() {
		// IntentService uses this name for its single worker thread.
		super("Podcast6523_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so a playlist being written is not cut off when the
		// service is destroyed; loads and expansions are flagged as cancelled.
		if (status != LoadState.SAVING) {
			if (serializer != null) {
				if (serializer.isPending() || serializer.isRunning()) {
					serializer.state = TaskStatus.CANCELLED;
				}
			}
		}		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one after another on its worker thread, so a
		// load, an expand and a save never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (VERBOSE_LOG) {
				Log.v(TAG, "onHandleIntent() - action: " + action);
			}
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the caller gives no maximum age, the default is 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													    24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					if (VERBOSE_LOG) {
						Log.v(TAG, "handleLoading: \"" + filename+ "\", " + maxAgeMillis+
							  ", mCancelled: " + cancelled);
					}
					playlist = loadSavedPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and only an error with CANCELLED_LOADING is sent.
					if (cancelled
						|| (serializer != null && serializer.isCancelled())
						|| (builder != null && builder.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError5(filename, null);
						return;
					} else if (playlist != null) {
						if (VERBOSE_LOG) {
							Log.v(TAG, "broadcastLoaded(), status: " + status);
						}
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
												   broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
												   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												   broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
												   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						if (VERBOSE_LOG) {
							Log.v(TAG, "broadcastNotLoaded(), status: " + status);
						}
						Intent broadcastIntent = new Intent();
												   broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
												   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												   // The status here is STALE, NOT_FOUND or
												   // ERROR_LOADING.
												   broadcastIntent.putExtra(EXTRA_STATUS, status.name());
												   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the serializer; it is reported as
					// ERROR_LOADING.
					setStatus(LoadState.ERROR_LOADING);
					broadcastError5(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.getId();
					// Missing resource-id extras default to 0. Each id names a string-array
					// resource, and the four arrays are passed to addTracks together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test here. savePlaylist5 then
					// rejects it with ERROR_SAVING, after the expanded broadcast has already been
					// sent.
					boolean saveAfterExpanding = !"".equals(filename)
											  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (VERBOSE_LOG) {
						Log.v(TAG, "handleExpanding: \""
								   + filename
								   + "\", mCancelled: "
								   + cancelled);
					}
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError5(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the source playlist's id and activity class
							// name. The title, description and play order are copied from the
							// source before tracks are added and build runs.
							builder = new PlaylistBuilder(playlist.getId(),
														  playlist.getActivityClassName());
							if (builder != null) {
								String[] fileArray        = resources.getStringArray(filesResId);
								String[] titleArray       = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray   = resources.getStringArray(trackTypesResId);
								expandedPlaylist = builder.setTitle(playlist.getTitle())
														  .setDescription(playlist.getDescription())
														  .setPlayOrder(playlist.getPlayOrder())
														  .addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
														  .build();
								if (VERBOSE_LOG) {
									Log.v(TAG, "playlist ID = " + playlist.getId()
												+ ", activityClassName = " + playlist.getActivityClassName());
									Log.v(TAG, "mPlaylistBuilder ID = " + builder.getId());
									Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId()
												+ ", activityClassName = " + playlist.getActivityClassName());
								}
							}
						}
					}
					// A cancel that reached the builder during build wins over any result it
					// returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError5(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						if (VERBOSE_LOG) {
							Log.v(TAG, "broadcastExpanded(), status: " + status);
						}
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
												   broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
												   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												   broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
												   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The expanded playlist is broadcast first, so receivers have it even if
						// the following save fails.
						if (saveAfterExpanding) {
							savePlaylist5(expandedPlaylist, filename);
						}
						return;
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError5(null, playlistId);
						return;
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError5(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here before savePlaylist5 sets it again, so onDestroy already sees
				// a save in progress and leaves the serializer alone.
				setStatus(LoadState.SAVING);
				savePlaylist5(intent.getParcelableExtra(EXTRA_PLAYLIST),
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (VERBOSE_LOG) {
				Log.v(TAG, "onStartCommand() - action: " + action);
			}
			// Cancel is handled here rather than in onHandleIntent because this runs at once on
			// the main thread, while the worker thread may still be busy with an earlier job.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (serializer != null) {
					serializer.state = TaskStatus.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf with no start id stops the service even if later intents are still
				// queued.
				stopSelf();
			}
		}
		// The superclass queues every intent for onHandleIntent, including the cancel intent,
		// which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the saved playlist only when it loads and is fresh, and otherwise null. The reason
	 * is left in the status: FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the serializer was
	 * cancelled, the status stays LOADING for the caller to resolve.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		if (VERBOSE_LOG) {
			Log.v(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis);
		}
		Playlist playlist = null;
		if (VERBOSE_LOG) {
			Log.v(TAG, "Checking for playlist: " + filename);
		}
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The clock is read before load, so the time taken to read the file is not counted
				// in the age.
				final long currentTimeMillis = System.currentTimeMillis();
				serializer.load(this, filename);
				if (!serializer.isCancelled() && !serializer.isFailed()) {
					if (VERBOSE_LOG) {
						Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
					}
					// For example, with a max age of 86,400,000 ms and a saved timestamp
					// 90,000,000 ms old, the playlist is STALE. A timestamp later than now gives a
					// negative age and is also STALE.
					final long age = currentTimeMillis - serializer.timestamp;
					// a non-positive max age disables the staleness check
					if ((maxAgeMillis > 0)
						&& ( age < 0 || age > maxAgeMillis)) {
						if (VERBOSE_LOG) {
							Log.v(TAG, "Playlist deemed stale, age: " + age
									   + "ms, rejected: "
									   + filename);
						}
						setStatus(LoadState.STALE);
					} else {
						playlist = serializer.getPlaylist(this);
						if (VERBOSE_LOG) {
							Log.v(TAG, "playlist ID = " + playlist.getId());
							Log.v(TAG, "Playlist deemed fresh, age: " + age
									   + "ms, loaded: "
									   + filename);
						}
						setStatus(LoadState.FRESH);
					}
				} else if (serializer.isFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates the input, writes the playlist through a new serializer, and then broadcasts
	 * either PLAYLIST_SAVED with the filename or an error whose status is ERROR_SAVING.
	 */
	private void savePlaylist5(Playlist playlist, String filename) {
		if (VERBOSE_LOG) {
			Log.v(TAG, "savePlaylist(), filename: " + filename);
			Log.v(TAG, "playlist: " + playlist);
		}
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError5(filename, null);
			return;
		}
		setStatus(LoadState.SAVING);
		if (VERBOSE_LOG) {
			Log.v(TAG, "Saving playlist to: \"" + filename + "\"");
		}
		// The serializer field is replaced, so a later cancel or onDestroy acts on this save
		// rather than on an earlier load.
		serializer = new PlaylistSerializer(playlist);
		if (VERBOSE_LOG) {
			Log.v(TAG, "playlist ID = " + playlist.getId());
			Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
		}
		if (serializer != null) {
			try {
				serializer.save(this, filename);
				setStatus(LoadState.SAVED);
				if (VERBOSE_LOG) {
					Log.v(TAG, "broadcastSaved(), status: " + status);
				}
				Intent broadcastIntent = new Intent();
									   broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
									   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_SAVING);
				broadcastError5(filename, null);
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, so receivers can tell a cancel from a
	 * failure. The filename and playlist id are added only when they are not null.
	 */
	private void broadcastError5(String filename, String playlistId) {
		if (VERBOSE_LOG) {
			Log.v(TAG, "broadcastError(), status: " + status);
		}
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

    // The status is also persisted so other components can query it.
    private void setStatus(LoadState newStatus) {
        // The field is updated first for this instance; the preference copy is what the static
        // helpers read from another context.
        status = newStatus;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes the preference before it returns, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and it also counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadState playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == LoadState.LOADING) ||  (playlistStatus == LoadState.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadState.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadState playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == LoadState.SAVING) ||  (playlistStatus == LoadState.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Any stored value came from
     * LoadState.name() in setStatus, so valueOf can turn it back into the enum.
     */
    private static LoadState getStatus(ContextWrapper contextWrapper) {
        LoadState playlistStatus = LoadState.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                playlistStatus = LoadState.valueOf(settings.getString(PREF_STATUS, LoadState.UNKNOWN.name()));
                if (VERBOSE_LOG) {
                    Log.v(TAG, "got Status from prefs: " + playlistStatus);
                }
            }
        }
        return playlistStatus;
    }
}
