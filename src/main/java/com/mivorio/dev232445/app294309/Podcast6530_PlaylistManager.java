/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a saved playlist through a serializer and
 * rejects it if it is older than a maximum age. An expand builds a full playlist from four
 * string-array resources and can then save it. A save writes a given playlist to a file. Each step
 * records its LoadState both in a field and in shared preferences, so other components can query
 * progress through the static helpers. Cancel intents are acted on in onStartCommand, on the main
 * thread, so they can reach a serializer or builder that is still running.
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

public class Podcast6530_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.action.CANCEL";

	public static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_BASE = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * 24 × 3,600,000 = 86,400,000 ms, one day; this fits in an int and is widened to long as the
	 * default for EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final int PLAYLIST_MAX_AGE_MS = 24 * 3600000;

	private static final String LOG_TAG = "PlaylistManager";
	private static final String PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6530.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread; each load, save or expand
	 * replaces the stored object with a new one.
	 */
	private volatile PlaylistBuilder mPlaylistBuilder;
	private volatile PlaylistSerializer mPlaylistSerializer;
	/**
	 * This copy serves onDestroy and the broadcasts; other components read the copy kept in
	 * preferences instead.
	 */
	private volatile LoadState mStatus = LoadState.UNKNOWN;
	/**
	 * Set to true by a cancel intent and checked by load and expand; nothing here sets it back to
	 * false, so it lasts for the life of this service instance.
	 */
	private volatile boolean mCancelled;

	public Podcast6530_PlaylistManager() {
		super("Podcast6530_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread, possibly while the worker is still inside the serializer or
	 * builder.
	 */
	@Override
	public void onDestroy() {
		// Cancel an unfinished serializer, unless it is saving.
		if (mStatus != LoadState.SAVING
				&& mPlaylistSerializer != null
				&& (mPlaylistSerializer.isPending() || mPlaylistSerializer
						.isRunning())) {
			mPlaylistSerializer.state = TaskStatus.CANCELLED;
		}
		// Similarly for the builder.
		if (mPlaylistBuilder
				!= null
				&& (mPlaylistBuilder.isPending() || mPlaylistBuilder
						.isRunning())) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService queues intents and handles them one after another, so a cancel that waited in
	 * the queue could not interrupt the current one; catching it here, before queuing, flags the
	 * running serializer and builder at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String startMsg = "onStartCommand() - action: " + action;
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				// Tell the serializer we're cancelling.
				if (mPlaylistSerializer != null) {
					mPlaylistSerializer.state = TaskStatus.CANCELLED;
				}
				// Likewise for the builder.
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, which is why onHandleIntent has an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final String startMsg = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final String loadingMsg = "handleLoading: \"" + filename
							+ "\", " + maxAgeMillis + ", mCancelled: "
							+ mCancelled;
					Playlist loadedPlaylist = loadSavedPlaylist(filename,
							maxAgeMillis);

					// Cancellation is checked after the load returns, so a playlist that loaded
					// before the cancel arrived is discarded and reported as CANCELLED_LOADING.
					if (!mCancelled
							&& (mPlaylistSerializer == null || !mPlaylistSerializer
									.isCancelled())
							&& (mPlaylistBuilder == null || !mPlaylistBuilder
									.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						} else {
							// This covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast
							// carries whichever status loadSavedPlaylist set.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				Playlist expandablePlaylist = intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				if (expandablePlaylist != null) {
					String playlistID = expandablePlaylist.getId();
					// Missing id extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = handleExpanding(
							expandablePlaylist, filesResId, titlesResId, descriptionsResId,
							trackTypesResId, filename);
					// The builder's cancelled state is checked first, so a cancelled build is
					// reported as CANCELLED_EXPANDING even if it returned a playlist.
					if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						// Listeners get the expanded playlist before any save starts, so a later
						// save failure does not withhold it; the save then moves the status on to
						// SAVED or ERROR_SAVING.
						broadcastExpanded(expandedPlaylist);
						// Serialize to file?
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadState.SAVING);
				Playlist savablePlaylist = intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null playlist or filename is not checked here; savePlaylist turns it into
				// ERROR_SAVING.
				savePlaylist(savablePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private Playlist loadSavedPlaylist(final String filename, long maxAgeMS) {
		final String msg = "loadSavedPlaylist: \"" + filename + "\", "
				+ maxAgeMS;
		Playlist loadedPlaylist = null;
		final String loadMsg = "Checking for playlist: " + filename;
		// Each call stores a new serializer in the field so a cancel intent can mark it while load
		// is running.
		mPlaylistSerializer = new PlaylistSerializer();
		if (mPlaylistSerializer != null) {
			try {
				// The time is read before loading, so the time spent loading does not count toward
				// the playlist's age.
				long nowMillis = System.currentTimeMillis();
				mPlaylistSerializer.load(this, filename);
				if (!mPlaylistSerializer.isCancelled()
						&& !mPlaylistSerializer
								.isFailed()) {
					final String idMsg = "mPlaylistSerializer ID = "
							+ mPlaylistSerializer.id;
					long ageMS = nowMillis - mPlaylistSerializer.timestamp;

					// A maxAgeMS of 0 or less turns the check off. With the default 86,400,000 and
					// a timestamp 90,000,000 ms in the past, the age exceeds the limit, the status
					// becomes STALE and null is returned. A negative age, from a timestamp later
					// than now, is also rejected.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						final String stale = "Playlist deemed stale, age: "
								+ ageMS + "ms, rejected: " + filename;
						setStatus(LoadState.STALE);
					} else {
						loadedPlaylist = mPlaylistSerializer
								.getPlaylist(this);
						String idMsg2 = "playlist ID = "
								+ loadedPlaylist.getId();
						final String fresh = "Playlist deemed fresh, age: "
								+ ageMS + "ms, loaded: " + filename;
						setStatus(LoadState.FRESH);
					}
				} else if (mPlaylistSerializer.isFailed()) {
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

		return loadedPlaylist;
	}

	/**
	 * Replaces any serializer left from loading. Because mStatus is SAVING, onDestroy leaves this
	 * one alone, but a cancel intent still marks it.
	 */
	private void savePlaylist(Playlist expandedPlaylist,
			String filename) {
		String filenameMsg = "savePlaylist(), filename: " + filename;
		String playlistMsg = "playlist: " + expandedPlaylist;
		if (expandedPlaylist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(LoadState.SAVING);

			String savingMsg = "Saving playlist to: \"" + filename
					+ "\"";

			mPlaylistSerializer = new PlaylistSerializer(
					expandedPlaylist);

			String idMsg = "playlist ID = "
					+ expandedPlaylist.getId();
			String serializerIdMsg = "mPlaylistSerializer ID = "
					+ mPlaylistSerializer.id;
			if (mPlaylistSerializer == null) {
				return;
			}
			try {
				mPlaylistSerializer.save(this, filename);
				setStatus(LoadState.SAVED);
				broadcastSaved(filename);
				// Returning here skips the shared error path below. Any failed precondition and
				// any IOException both fall through to ERROR_SAVING and an error broadcast
				// carrying the filename.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist handleExpanding(Playlist expandablePlaylist,
			int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId,
			String filename) {
		String msg = "handleExpanding: \"" + filename + "\", mCancelled: "
				+ mCancelled;
		Playlist expandedPlaylist = null;
		// When mCancelled is set, this reports the cancellation itself and returns null; the
		// caller still runs its own checks on that null result.
		if (mCancelled) {
			setStatus(LoadState.CANCELLED_EXPANDING);
			broadcastError(null, expandablePlaylist.getId());
		} else if (expandablePlaylist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field before building so a cancel intent can reach the builder
				// during the build.
				mPlaylistBuilder = new PlaylistBuilder(expandablePlaylist.getId(),
						expandablePlaylist.getActivityClassName());
				if (mPlaylistBuilder != null) {
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// The expanded playlist is named after the source playlist's id and gets
					// tracks from the four resource arrays in one addTracks call.
					expandedPlaylist = mPlaylistBuilder.setName(
							expandablePlaylist.getId())
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
					String idMsg = "playlist ID = "
							+ expandablePlaylist.getId()
							+ ", activityClassName = "
							+ expandablePlaylist.getActivityClassName();
					idMsg = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
					idMsg = "expandedPlaylist ID = "
							+ (expandedPlaylist != null ? expandedPlaylist.getId() : null)
							+ ", activityClassName = "
							+ expandablePlaylist.getActivityClassName();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows; mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(LoadState status) {
		mStatus = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREFS_STATUS_KEY, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * These helpers read the status from shared preferences rather than the field, so they work
	 * from any component without a service instance. EXPANDING counts for both isLoading and
	 * isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		LoadState status = getStatus(c);
		return status == LoadState.LOADING
				|| status == LoadState.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == LoadState.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		LoadState status = getStatus(c);
		return status == LoadState.SAVING
				|| status == LoadState.EXPANDING;
	}

	private static LoadState getStatus(ContextWrapper c) {
		// If the service has never stored a status, UNKNOWN is returned.
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, 0);
		if (sp != null) {
			if (sp.contains(PREFS_STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored name is not a current
				// LoadState constant.
				status = LoadState.valueOf(sp.getString(
						PREFS_STATUS_KEY, LoadState.UNKNOWN.name()));
				String getMsg = "got Status from prefs: " + status;
			}
		}

		return status;
	}

	/**
	 * Every broadcast here is implicit, identified only by its action plus CATEGORY_DEFAULT;
	 * playlists travel as parcelable extras.
	 */
	private void broadcastLoaded(final Playlist loadedPlaylist,
			final String filename) {
		String msg = "broadcastLoaded(), status: " + mStatus;
		if (loadedPlaylist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedIntent.putExtra(EXTRA_PLAYLIST,
					loadedPlaylist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(final Playlist expandedPlaylist) {
		String msg = "broadcastExpanded(), status: " + mStatus;
		if (expandedPlaylist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			expandedIntent.putExtra(EXTRA_PLAYLIST,
					expandedPlaylist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
					expandedPlaylist.getId());
			sendBroadcast(expandedIntent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		String msg = "broadcastNotLoaded(), status: " + mStatus;
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
		notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(notLoadedIntent);
	}

	private void broadcastSaved(final String filename) {
		String msg = "broadcastSaved(), status: " + mStatus;
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(savedIntent);
	}

	/**
	 * Load and save errors pass the filename and expand errors pass the playlist id; either may be
	 * null and is then left out, while the status name is always included.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		String msg = "broadcastError(), status: " + mStatus;
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errorIntent);
	}
}
