/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a saved
 * playlist with an age check, expanding a template playlist into a full one from string-array
 * resources, and saving one to a file. Each step records its state with updateStatus, which keeps
 * it in a field and in shared preferences, so the static isLoading/isSaving/isExpanding helpers
 * can read it from another context. Results go out as broadcasts. A CANCEL request is handled on
 * the main thread in onStartCommand, which sets mCancelled and cancels the current serializer and
 * builder; the worker checks these once its step ends.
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

/*
 * Allows a Playlist to be loaded, checked, expanded, saved and cancelled.
 * Results are reported through broadcasts, and the current status is
 * kept in shared preferences.
 * 
 * There are 2 ways to cancel requests: call onDestroy() or call startService with
 * the CANCEL action.
 * 
 */
public class Podcast6533_PlaylistManager extends IntentService {
	// Actions a Client app may use to communicate with this Service
	// ACTION_LOAD: filename as Intent extra
	private static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.LOAD";
	// ACTION_EXPAND: builds a full playlist from the playlist parcelable and the resource arrays
	private static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.EXPAND";
	// ACTION_CANCEL: stops the current loading or expanding
	private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.CANCEL";
	// ACTION_SAVE: playlist and filename as Intent extras
	private static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.action.SAVE";

	/** set to true when a CANCEL action arrives; stops any further operations */
	private volatile boolean mCancelled;

	/** current status, also stored in shared preferences */
	private volatile LoadState mStatus = LoadState.UNKNOWN;

	/**
	 * Replaced on each load or save and kept in this field so that onStartCommand and onDestroy,
	 * on the main thread, can mark it CANCELLED while the worker is using it.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	/**
	 * Created per EXPAND and kept after it, so a later LOAD still sees whether this builder was
	 * cancelled.
	 */
	private volatile PlaylistBuilder mPlaylistBuilder;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Podcast6533_PlaylistManager() {
		super("Podcast6533_PlaylistManager");
	}

	/**
	 * Returns a playlist only if the serializer was neither cancelled nor failed and the file is
	 * young enough. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; on a cancel it returns null
	 * and leaves the status unchanged.
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
		// if maxAgeMillis <= 0, then age of file is not checked
		Playlist playlist = null;
		StringBuilder sb;

		sb = new StringBuilder();
		sb.append("loadSavedPlaylist: \"");
		sb.append(filename).append("\", ").append(maxAgeMillis);

		sb = new StringBuilder();
		sb.append("Checking for playlist: ").append(filename);

		mPlaylistSerializer = new PlaylistSerializer();

		if (mPlaylistSerializer != null) {
			try {
				// Taken before the load, so the time spent reading is not counted as file age.
				final long timeStart = System.currentTimeMillis();

				mPlaylistSerializer.load(this, filename);
				// A cancelled or failed load returns null. A cancel leaves the status as the caller
				// set it (LOADING); a failure sets ERROR_LOADING.
				if ((!mPlaylistSerializer.isCancelled())
					&& (!mPlaylistSerializer.isFailed())) {
					sb = new StringBuilder();
					sb.append("mPlaylistSerializer ID = ").append(mPlaylistSerializer.id);

					// Example: timeStart 1,000,000 and timestamp 900,000 give an age of 100,000
					// ms, which is fresh under the one-day default of 86,400,000.
					final long fileAge = timeStart - mPlaylistSerializer.timestamp;
					// A negative age (timestamp later than now) also counts as stale. When
					// maxAgeMillis is zero or less, this test is skipped and any age is accepted.
					if ((maxAgeMillis > 0)
						&& ((fileAge < 0) || (fileAge > maxAgeMillis))) {
						// playlist file is older than the allowed age
						sb = new StringBuilder();
						sb.append("Playlist deemed stale, age: ").append(fileAge).append("ms, rejected: ").append(filename);
						updateStatus(LoadState.STALE);
					} else {
						playlist = mPlaylistSerializer.getPlaylist(this);
						sb = new StringBuilder();
						sb.append("playlist ID = ").append(playlist.getId());
						sb = new StringBuilder();
						sb.append("Playlist deemed fresh, age: ").append(fileAge).append("ms, loaded: ").append(filename);
						updateStatus(LoadState.FRESH);
					}
				} else if (mPlaylistSerializer.isFailed()) {
					updateStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// file simply hasn't been created yet
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				updateStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// file might be corrupted
				updateStatus(LoadState.ERROR_LOADING);
			}
		}

		return playlist;
	} // loadSavedPlaylist

	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. Bad input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist15(final Playlist playlist, final String filename) {
		StringBuilder sb;

		sb = new StringBuilder();
		sb.append("savePlaylist(), filename: ").append(filename);

		sb = new StringBuilder();
		sb.append("playlist: ").append(playlist);

		if ((playlist != null)
			&& (filename != null) && (!"".equals(filename))) {
			// While the status is SAVING, onDestroy does not cancel the serializer, so a write in
			// progress is not cut off.
			updateStatus(LoadState.SAVING);

			sb = new StringBuilder();
			sb.append("Saving playlist to: \"").append(filename).append("\"");

			mPlaylistSerializer = new PlaylistSerializer(playlist);

			sb = new StringBuilder();
			sb.append("playlist ID = ").append(playlist.getId());

			sb = new StringBuilder();
			sb.append("mPlaylistSerializer ID = ").append(mPlaylistSerializer.id);

			if (mPlaylistSerializer == null) {
				return;
			}

			try {
				// keeps the IOException handler below valid
				if (false && false) {
					throw new IOException();
				}

				mPlaylistSerializer.save(this, filename);

				updateStatus(LoadState.SAVED);

				sb = new StringBuilder();
				sb.append("broadcastSaved(), status: ").append(mStatus);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);
				// Returning here means the error handling below runs only for rejected input or a
				// failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(LoadState.ERROR_SAVING);
		broadcastError15(filename, null);
	} // savePlaylist

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void updateStatus(final LoadState status) {
		mStatus = status;

		final SharedPreferences shPrefs = getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager", MODE_PRIVATE);
		if (shPrefs != null) {
			final SharedPreferences.Editor editor = shPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current mStatus, so callers set the failure status first. The filename and
	 * playlist id extras are added only when not null.
	 */
	private void broadcastError15(final String filename, final String playlistId) {
		StringBuilder sb = new StringBuilder();
		sb.append("broadcastError(), status: ").append(mStatus);
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		final LoadState sStatus = getStatus(context);

		return (sStatus == LoadState.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadState sStatus = getStatus(context);

		return ((sStatus == LoadState.LOADING)
			|| (sStatus == LoadState.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		LoadState sStatus = getStatus(context);

		return ((sStatus == LoadState.SAVING)
			|| (sStatus == LoadState.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf accepts only LoadState names;
	 * updateStatus stores status.name(), so those values round-trip.
	 */
	private static LoadState getStatus(ContextWrapper contextWrapper) {
		StringBuilder sb;
		LoadState sStatus = LoadState.UNKNOWN;
		final SharedPreferences shPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager", MODE_PRIVATE);
		if ((shPrefs != null) && (shPrefs.contains("STATUS"))) {
			final String defValue = LoadState.UNKNOWN.name();
			sStatus = LoadState.valueOf(shPrefs.getString("STATUS", defValue));
			sb = new StringBuilder();
			sb.append("got Status from prefs: ").append(sStatus);
		}
		return sStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The serializer is left alone while SAVING. Otherwise it is cancelled if it is still
		// pending or running.
		if ((mStatus != LoadState.SAVING)
			&& (mPlaylistSerializer != null)
			&& ((mPlaylistSerializer.isPending()) || (mPlaylistSerializer.isRunning()))) {
			mPlaylistSerializer.state = TaskStatus.CANCELLED;
		}
		// A builder that is pending or running is cancelled so the worker reports
		// CANCELLED_EXPANDING.
		if ((mPlaylistBuilder != null)
			&& ((mPlaylistBuilder.isPending()) || (mPlaylistBuilder.isRunning()))) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each action first stores its in-progress status so other components can see it. It then
	 * finishes with a status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		StringBuilder sb;

		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;

			sb = new StringBuilder();
			sb.append("onHandleIntent() - action: ").append(action);

			if (ACTION_LOAD.equals(action)) {
				// loading a playlist referenced by a filename
				updateStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 × 60 × 60 × 1000.
				final long maxAge = intent.getLongExtra(
					"com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);	// default of one day

				// A missing or empty filename is rejected before any file access. The error
				// broadcast carries that filename, null or empty.
				if ((filename == null)
					|| ("".equals(filename))) {
					updateStatus(LoadState.ERROR_LOADING);
					broadcastError15(filename, null);
				} else {
					sb = new StringBuilder();
					sb.append("handleLoading: \"").append(filename).append("\", ").append(maxAge);
					sb.append(", mCancelled: ").append(mCancelled);

					playlist = loadSavedPlaylist(filename, maxAge);

					// The cancel check comes after the load. It counts the service flag, the
					// serializer's own cancel, and any builder left from an earlier EXPAND.
					if ((!mCancelled)
						&& ((mPlaylistSerializer == null) || (!mPlaylistSerializer.isCancelled()))
						&& ((mPlaylistBuilder == null) || (!mPlaylistBuilder.isCancelled()))) {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							// A null result covers stale, missing and failed files. The NOT_LOADED
							// broadcast includes the status loadSavedPlaylist set, so a receiver
							// can tell them apart.
							broadcastNotLoaded(filename);
						}
					} else {
						updateStatus(LoadState.CANCELLED_LOADING);
						broadcastError15(filename, null);
					}
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				updateStatus(LoadState.EXPANDING);
				final Playlist template = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (template != null) {
					final String playlistId = template.getId();
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
						"com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
					// No filename extra gives null, which passes this test. savePlaylist15 then
					// rejects it with ERROR_SAVING. An empty filename or an absent flag turns
					// saving off.
					final boolean saveAfterExpanding = (!"".equals(filename))
						&& (intent.getBooleanExtra(
							"com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					sb = new StringBuilder();
					sb.append("handleExpanding: \"").append(filename).append("\", mCancelled: ").append(mCancelled);

					// mCancelled is only ever set to true. Once a CANCEL has arrived, every later
					// LOAD or EXPAND in the same service instance reports cancelled.
					if (mCancelled) {
						updateStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError15(null, template.getId());
						return;
					} else if (template != null) {
						final Resources context_resources = getResources();
						if (context_resources != null) {
							mPlaylistBuilder = new PlaylistBuilder(template.getId(), template.getActivityClassName());
							if (mPlaylistBuilder != null) {
								// The four arrays are read from the ids the client passed and
								// handed to addTracks in this order.
								final String[] files = context_resources.getStringArray(filesResId);
								final String[] titles = context_resources.getStringArray(titlesResId);
								final String[] descriptions = context_resources.getStringArray(descriptionsResId);
								final String[] trackPlayTypes = context_resources.getStringArray(trackTypesResId);

								// The template supplies title, repeat mode, play order and current
								// index. The tracks come from the resources.
								playlist = mPlaylistBuilder
									.setTitle(template.getTitle())
									.setRepeatMode(template.getRepeatMode())
									.setPlayOrder(template.getPlayOrder())
									.setCurrentIndex(template.getCurrentIndex())
									.addTracks(files, titles, descriptions, trackPlayTypes)
									.build();

								sb = new StringBuilder();
								sb.append("playlist ID = ").append(template.getId()).append(", activityClassName = ").append(template.getActivityClassName());
								sb = new StringBuilder();
								sb.append("mPlaylistBuilder ID = ").append(mPlaylistBuilder.getId());
								sb = new StringBuilder();
								sb.append("expandedPlaylist ID = ").append(playlist != null ? playlist.getId() : null).append(", activityClassName = ").append(template.getActivityClassName());
							}
						}
					}
					// Checked after build, so a cancel that arrives while building is reported as
					// CANCELLED_EXPANDING even if a playlist came back.
					if ((mPlaylistBuilder != null) && (mPlaylistBuilder.isCancelled())) {
						updateStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError15(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is broadcast before saving, so receivers get the playlist
							// even if the save that follows fails.
							updateStatus(LoadState.EXPANDED);
							broadcastExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist15(playlist, filename);
							}
						} else {
							updateStatus(LoadState.ERROR_EXPANDING);
							broadcastError15(null, playlistId);
						}
					}
				} else {
					updateStatus(LoadState.ERROR_EXPANDING);
					broadcastError15(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// saving a playlist referenced by a filename
				updateStatus(LoadState.SAVING);
				final Playlist template = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				final String filename = intent.getStringExtra(
					"com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
				savePlaylist15(template, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	} // onHandleIntent

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore acts while the
	 * worker is still busy, instead of waiting behind the current request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		StringBuilder sb;

		if (intent != null) {
			final String action = intent.getAction();

			sb = new StringBuilder();
			sb.append("onStartCommand() - action: ").append(action);

			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistSerializer != null) {
					// The state is set directly so that isCancelled() on the worker thread returns
					// true once the current load or save returns.
					mPlaylistSerializer.state = TaskStatus.CANCELLED;
				}
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellations for
				// tasks still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sent when a load ends without a playlist. It carries the status and the filename.
	 */
	private void broadcastNotLoaded(final String filename) {
		StringBuilder sb = new StringBuilder();
		sb.append("broadcastNotLoaded(), status: ").append(mStatus);
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", mStatus.name());
		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Carries the playlist as a parcelable along with the filename. Nothing is sent for a null
	 * playlist.
	 */
	private void broadcastLoaded(final Playlist playlist, final String filename) {
		StringBuilder sb = new StringBuilder();
		sb.append("broadcastLoaded(), status: ").append(mStatus);
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * Carries the expanded playlist and its id, so receivers can match it to the template they
	 * sent.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		StringBuilder sb = new StringBuilder();
		sb.append("broadcastExpanded(), status: ").append(mStatus);
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev232445.app294309.Podcast6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
			sendBroadcast(intent);
		}
	}

}
