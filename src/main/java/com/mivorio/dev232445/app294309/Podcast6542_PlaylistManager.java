/*
 * Runs playlist save, load and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast. Each step records a LoadState both in the volatile
 * status field and in a private SharedPreferences file, so the static query methods can read
 * progress from any component. A load reads through a PlaylistSerializer and accepts the result
 * only if it is young enough. An expand builds a full playlist from four string-array resources
 * through a PlaylistBuilder and can then save it. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the service and cancels whichever serializer or builder is current.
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

public class Podcast6542_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the broadcast methods copy its name into their
	 * STATUS extra, and onDestroy checks it.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * Replaced by each load and each save, and kept in a field so onStartCommand and onDestroy can
	 * cancel the current one from the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	public Podcast6542_PlaylistManager() {
		super("Podcast6542_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the serializer is left alone; otherwise a pending or running
		// serializer is marked cancelled by writing its state directly.
		if (status != LoadState.SAVING) {
			if (playlistSerializer != null) {
				if (playlistSerializer.isPending() || playlistSerializer.isRunning()) {
					playlistSerializer.state = TaskStatus.CANCELLED;
				}
			}
		}
		if (playlistBuilder != null) {
			// The builder is cancelled whatever the status is.
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent msg) {
		if (msg != null) {
			final String action = msg.getAction();
			String logMessage = "onHandleIntent() - action: " + action;
			// The status is set to SAVING before the extras are read; savePlaylist itself turns a
			// null playlist or a null or empty filename into ERROR_SAVING.
			if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadState.SAVING);
				final Playlist playlist = msg.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				final String filename = msg.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LoadState.LOADING);
				final String filename = msg.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs =
					msg.getLongExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename skips the serializer and reports ERROR_LOADING;
				// broadcastError leaves out the filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					logMessage = "handleLoading: \"" + filename + "\", " + maxAgeMillisecs + ", mCancelled: " + cancelled;
					// Returns null when the file is missing, stale, failed or cancelled, and by
					// then has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
					// LOADING when the serializer was cancelled without failing.
					final Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, so a playlist that did load is still
					// discarded if the flag or either task was cancelled meanwhile.
					if (!cancelled && (playlistSerializer == null || !playlistSerializer.isCancelled())
						&& (playlistBuilder == null || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						} else {
							// broadcastNotLoaded carries the status set during loading, so
							// receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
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
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadState.EXPANDING);
				final Playlist caPlaylist = msg.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
				if (caPlaylist != null) {
					final String playlistId = caPlaylist.getId();
					// Each id is passed unchanged to getStringArray, so the sender must supply all
					// four, each naming a string-array resource.
					final int filesResId = msg.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = msg.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = msg.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = msg.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = msg.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
					// An empty filename forces false. Otherwise the extra decides: with filename
					// "a.ser" and the extra true, the playlist is saved after the expanded
					// broadcast. A null filename reaches savePlaylist, which answers with
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = ("".equals(filename) ? false : msg
						.getBooleanExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					logMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before building reports CANCELLED_EXPANDING with the
					// playlist id and returns, skipping the build and any save.
					if (!cancelled) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before building so that a CANCEL handled on the
							// main thread can reach it.
							playlistBuilder = new PlaylistBuilder(caPlaylist.getId(), caPlaylist.getActivityClassName());
							if (playlistBuilder != null) {
								final String[] audioFiles = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Title and description come from the incoming playlist; the
								// tracks come from the four resource arrays.
								expandedPlaylist =
									playlistBuilder.setTitle(caPlaylist.getTitle()).setDescription(caPlaylist.getDescription())
										.addTracks(audioFiles, titles, descriptions, trackTypes).build();
								logMessage = "playlist ID = " + caPlaylist.getId() + ", activityClassName = "
									+ caPlaylist.getActivityClassName();
								logMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								logMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = "
									+ caPlaylist.getActivityClassName();
							}
						}
					} else {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, caPlaylist.getId());
						return;
					}
					// The builder's own cancelled state decides the outcome. A null result, for
					// example when getResources returned null, is reported as ERROR_EXPANDING.
					if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(LoadState.EXPANDED);
							broadcastExpanded(expandedPlaylist);
							// Saving follows the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error, while
							// the status moves on to SAVING.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(LoadState.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent msg, final int flags, final int startId) {
		if (msg != null) {
			final String action = msg.getAction();
			final String logMessage = "onStartCommand() - action: " + action;
			// onStartCommand runs on the main thread before IntentService queues the intent, so a
			// cancel takes effect while the worker is still busy. The CANCEL intent is still
			// handed to super and later reaches onHandleIntent, where it does nothing.
			if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					playlistSerializer.state = TaskStatus.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(msg, flags, startId);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns. The stored text is the enum name, which getStatus parses back with valueOf.
	 */
	private void setStatus(final LoadState newStatus) {
		status = newStatus;
		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. The stored string is always a LoadState name
	 * written by setStatus.
	 */
	private static LoadState getStatus(final ContextWrapper context) {
		LoadState ps = LoadState.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager", Context.MODE_PRIVATE);
		// Renaming or removing a LoadState constant would leave an older stored name that valueOf
		// cannot parse.
		if (prefs != null && prefs.contains("STATUS")) {
			final String status = prefs.getString("STATUS", LoadState.UNKNOWN.name());
			ps = LoadState.valueOf(status);
			final String logMessage = "got Status from prefs: " + ps;
		}
		return ps;
	}

	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist savedPlaylist = null;
		String logMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs;
		logMessage = "Checking for playlist: " + filename;
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The time is taken before load, so the age counts from the start of this call
				// rather than from when reading ends.
				final long dateNow = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (!playlistSerializer.isCancelled() && !playlistSerializer.isFailed()) {
					logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
					final long age = dateNow - playlistSerializer.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off; otherwise the age
					// must lie within 0 and the limit. With a timestamp of 1000, a now of 5000 and
					// a limit of 3000, the age is 4000 and the playlist is STALE. A timestamp in
					// the future gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
						savedPlaylist = playlistSerializer.getPlaylist(this);
						logMessage = "playlist ID = " + savedPlaylist.getId();
						logMessage = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(LoadState.FRESH);
					} else {
						logMessage = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(LoadState.STALE);
					}
				} else if (playlistSerializer.isFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return savedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = false;
		String logMessage = "savePlaylist(), filename: " + filename;
		logMessage = "playlist: " + playlist;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadState.SAVING);
			logMessage = "Saving playlist to: \"" + filename + "\"";
			// The new serializer replaces the field, so onDestroy and CANCEL target the save.
			// While the status is SAVING, onDestroy leaves it running.
			playlistSerializer = new PlaylistSerializer(playlist);
			logMessage = "playlist ID = " + playlist.getId();
			logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;
			if (playlistSerializer != null) {
				try {
					playlistSerializer.save(this, filename);
					setStatus(LoadState.SAVED);
					broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		// Bad arguments and a failed write end the same way: ERROR_SAVING followed by an error
		// broadcast.
		if (error) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The current status name tells receivers which error or cancel state applies. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final String logMessage = "broadcastError(), status: " + status;
		final Intent intentError = new Intent();
		intentError.setAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentError.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentError.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentError);
	}

	private void broadcastSaved(final String filename) {
		final String logMessage = "broadcastSaved(), status: " + status;
		final Intent intentSaved = new Intent();
		intentSaved.setAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intentSaved);
	}

	private void broadcastLoaded(final Playlist playlist, final String filename) {
		final String logMessage = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			final Intent intentLoaded = new Intent();
			intentLoaded.setAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			intentLoaded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
			intentLoaded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intentLoaded);
		}
	}

	/**
	 * Sent after a load that produced no playlist; the STATUS extra holds the reason.
	 */
	private void broadcastNotLoaded(final String filename) {
		final String logMessage = "broadcastNotLoaded(), status: " + status;
		final Intent intentNotLoaded = new Intent();
		intentNotLoaded.setAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentNotLoaded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
		intentNotLoaded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intentNotLoaded);
	}

	/**
	 * Carries both the whole playlist and its id, so receivers can match the result without
	 * unparcelling.
	 */
	private void broadcastExpanded(final Playlist playlist) {
		final String logMessage = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			final Intent intentExpanded = new Intent();
			intentExpanded.setAction("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			intentExpanded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
			intentExpanded.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
			sendBroadcast(intentExpanded);
		}
	}

	/**
	 * Reads the saved status, so the answer reflects the last setStatus call and needs no live
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean isLoadingOrExpanding = false;
		final LoadState status = getStatus(context);
		if (status == LoadState.LOADING || status == LoadState.EXPANDING) {
			isLoadingOrExpanding = true;
		}
		return isLoadingOrExpanding;
	}

	/**
	 * Also reads the saved status: true only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean isSavingOrExpanding = false;
		final LoadState status = getStatus(context);
		if (status == LoadState.SAVING || status == LoadState.EXPANDING) {
			isSavingOrExpanding = true;
		}
		return isSavingOrExpanding;
	}

	/**
	 * Also reads the saved status: true only for EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean isExpanding = false;
		final LoadState status = getStatus(context);
		if (status == LoadState.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

}
