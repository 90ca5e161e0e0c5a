/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and accepts
 * it only if it is fresh enough, EXPAND builds a full playlist from string-array resources and can
 * save it afterwards, and SAVE writes a playlist to a file. Each step records its LoadState both
 * in mStatus and in private SharedPreferences, where the static isLoading, isSaving and
 * isExpanding helpers read it from any context. Outcomes go out as broadcasts that carry the
 * playlist, the filename, the id or the status name. A CANCEL intent is handled on the main thread
 * in onStartCommand. It flags the serializer and builder that onHandleIntent may be using at that
 * moment, so the fields they share are volatile.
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

/**
 * IntentService that loads, expands and saves playlists on a worker thread
 * and broadcasts the results.
 */
public class Podcast6536_PlaylistManager extends IntentService {
    /**
     * Actions, extras and broadcasts all share ACTION_PREFIX. Callers start the service with an
     * ACTION_* string and listen for the BROADCAST_* strings it sends back.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev232445.app294309.";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "Podcast6536.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "Podcast6536.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "Podcast6536.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "Podcast6536.PlaylistManager.action.CANCEL";

    public static final String EXTRA_PREFIX = ACTION_PREFIX + "PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * The value is in milliseconds. onHandleIntent defaults it to 86400000 (one day), and
     * loadPlaylist treats zero or a negative value as no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST = EXTRA_PREFIX + "PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only the EXPAND branch reads this extra, and it only matters when EXTRA_FILENAME is also
     * present.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Holds the LoadState name, such as "STALE" or "ERROR_LOADING", on not-loaded and error
     * broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "Podcast6536.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The builder and serializer are replaced on each request by the worker thread. onStartCommand
     * and onDestroy read them on the main thread to cancel them, which is why they are volatile.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Set only by a CANCEL intent. Nothing in this class sets it back to false, so it stays set
     * until a new service instance is created.
     */
    private volatile boolean mCancelled = false;
    /**
     * In-memory copy of the status last written by setStatus. onDestroy uses it to spare a running
     * save, and the broadcasts use it to fill EXTRA_STATUS.
     */
    private volatile LoadState mStatus = LoadState.UNKNOWN;


    /**
     * IntentService uses the name passed to super for its worker thread.
     */
    public Podcast6536_PlaylistManager() {
        super("Podcast6536_PlaylistManager");
    }

    //***** PUBLIC *****//

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel loading, expanding or saving playlist
     */
    @Override
    public void onDestroy() {
        // If currently saving, don't cancel serialization
        if (mStatus != LoadState.SAVING) {
            // Unless a save is in progress, a pending or running load is cancelled by setting the
            // serializer's state field directly, so a save that is underway can still write its
            // file.
            if (mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
                mPlaylistSerializer.state = TaskStatus.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is, so an expansion stops when the service
        // is destroyed.
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intent requesting PlaylistManager Action.
     *
     * @param intent the Action Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive one at a time on the worker thread. A CANCEL intent also reaches this
        // method after onStartCommand, but no branch here matches it.
        String msg = null;
        if (intent != null) {
            String action = intent.getAction();
            msg = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any checks, so isLoading reports true for the whole
                // request.
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                Playlist playlist = null;

                // Check intent parms
                if (filename != null && !"".equals(filename)) {
                    msg = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + mCancelled;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a playlist that loaded just before a
                    // cancel is dropped with CANCELLED_LOADING instead of being broadcast.
                    if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled())
                            || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        // If the serializer was cancelled without failing, loadPlaylist leaves the
                        // status at LOADING. The status is set to CANCELLED_LOADING here before
                        // the error broadcast goes out.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Send broadcast
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Playlist not loaded, status not fresh
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename is rejected without touching the serializer. The
                    // error broadcast then leaves out EXTRA_FILENAME when the filename is null.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                Playlist playlist = null;
                Playlist loadedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = null;

                // Got loaded playlist?
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.getId();
                    // Resource ids default to 0 when the extras are missing. The four arrays are
                    // passed to addTracks together, so they are expected to line up by track.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables the save here. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    msg = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

                    // Don't create playlist if cancelled
                    if (mCancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.getId());
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand playlist
                            mPlaylistBuilder = new PlaylistBuilder(loadedPlaylist.getId(), loadedPlaylist.getActivityClassName());
                            // The builder's title comes from the loaded playlist. Its id and
                            // activity class name are passed to the constructor, so the expanded
                            // playlist keeps the identity of the loaded one.
                            if (mPlaylistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);
                                playlist = mPlaylistBuilder
                                        .setTitle(loadedPlaylist.getTitle())
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                                msg = "playlist ID = " + loadedPlaylist.getId() + ", activityClassName = " + loadedPlaylist.getActivityClassName();
                                msg = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                                msg = "expandedPlaylist ID = " + (playlist != null ? playlist.getId() : null) + ", activityClassName = " + loadedPlaylist.getActivityClassName();
                            }
                        }
                    }

                    // Cancelled?
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is committed before the broadcast, so a receiver that calls
                        // isExpanding sees false. The optional save then moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(LoadState.EXPANDED);
                        broadcastExpanded(playlist);
                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Unknown error
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Missing loaded playlist intent extra
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Handle save
                setStatus(LoadState.SAVING);
                // The cast accepts a missing extra as null. savePlaylist checks the playlist and
                // the filename, and reports ERROR_SAVING if either is missing.
                savePlaylist((Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier request.
        String msg = "onStartCommand() - ";
        if (intent != null) {
            String action = intent.getAction();
            msg += "action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                // The serializer is flagged even during a save, unlike in onDestroy. stopSelf then
                // leads to onDestroy, which cancels the builder again if it is still pending or
                // running.
                if (mPlaylistSerializer != null) mPlaylistSerializer.state = TaskStatus.CANCELLED;
                if (mPlaylistBuilder != null) mPlaylistBuilder.cancel();
                stopSelf();
            }

        }
        // Every intent, CANCEL included, is passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    //***** STATIC *****//

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadState.EXPANDING;
    }

    /**
     * @param contextWrapper the calling context.
     * @return true if the Playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading here and also as saving in isSaving, so both report true
        // while a playlist is being expanded.
        LoadState status = readStatus(contextWrapper);
        boolean loading = status == LoadState.LOADING || status == LoadState.EXPANDING;
        return loading;
    }

    /**
     * @param contextWrapper the calling context.
     * @return true if the Playlist is saving or expanding.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadState status = readStatus(contextWrapper);
        boolean saving = status == LoadState.SAVING || status == LoadState.EXPANDING;
        return saving;
    }

    //***** PRIVATE *****//

    /**
     * Attempt to load the specified playlist for the specified context
     *
     * @param filename the saved playlist name.
     * @param maxAgeMillis the maximum age of the playlist in milliseconds to be accepted as fresh.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist playlist = null;
        msg = "Checking for playlist: " + filename;

        // Create serializer and attempt to load the playlist
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file is not
                // added to the playlist's age.
                final long systemTimeMillis = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);
                // Skip load if actions were canceled or loading was cancelled
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.isFailed()) {
                    // A cancelled load sets no status here and returns null. onHandleIntent then
                    // detects the cancellation through isCancelled.
                    if (mPlaylistSerializer.isFailed()) setStatus(LoadState.ERROR_LOADING);
                } else {
                    msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

                    // Check status freshness
                    final long offsetMillis = systemTimeMillis - mPlaylistSerializer.timestamp;
                    // A negative offset, meaning a timestamp later than now, fails the
                    // offsetMillis >= 0 test and is treated as stale unless the age limit is
                    // disabled.
                    if (maxAgeMillis <= 0 || (offsetMillis >= 0 && offsetMillis <= maxAgeMillis)) {
                        playlist = mPlaylistSerializer.getPlaylist(this);
                        msg = "playlist ID = " + playlist.getId();
                        msg = "Playlist deemed fresh, age: " + offsetMillis + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                    } else {
                        msg = "Playlist deemed stale, age: " + offsetMillis + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Saved playlist not found
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                // The NOT_FOUND status travels to the caller through the not-loaded broadcast, so
                // a missing file is told apart from a stale one.
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Other read errors return null with ERROR_LOADING, which onHandleIntent also
                // reports as not loaded.
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist
     *
     * @param filename the filename to save the playlist as.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;

        // A null or empty playlist or filename is rejected before a serializer is created, so the
        // field keeps any earlier serializer.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadState.SAVING);
            msg = "Saving playlist to: \"" + filename + "\"";
            // Create serializer
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            msg = "playlist ID = " + playlist.getId();
            msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            // If serialization was cancelled, exit.
            if (mPlaylistSerializer == null) {
            } else {
                try {
                    // SAVED and the saved broadcast follow only when save returns normally. An
                    // IOException gives ERROR_SAVING and an error broadcast with the filename.
                    mPlaylistSerializer.save(this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * Set the manager status in Preferences
     *
     * @param status the status to set.
     */
    private void setStatus(LoadState status) {
        mStatus = status;
        // This name must match the one in readStatus, or the static status helpers will not see
        // what this method writes.
        String prefsName = ACTION_PREFIX + "Podcast6536.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                boolean ok = editor.commit();
            }
        }
    }

    /**
     * Broadcast that loading has succeeded
     *
     * @param playlist the loaded playlist.
     * @param filename the filename of the loaded playlist.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        String msg = "broadcastLoaded(), status: " + mStatus;
        // A null playlist sends nothing at all, not even an error.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }
    
    /**
     * Broadcast that expanding has succeeded
     *
     * @param playlist the expanded playlist.
     */
    private void broadcastExpanded(final Playlist playlist) {
        String msg = "broadcastExpanded(), status: " + mStatus;
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            // The id goes in its own extra as well as inside the parcelled playlist, so a receiver
            // can match the request without unpacking the playlist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that loading failed
     *
     * @param filename the filename of the playlist that failed to load.
     */
    private void broadcastNotLoaded(final String filename) {
        String msg = "broadcastNotLoaded(), status: " + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // mStatus is read here, so setStatus has to run before this method for the broadcast to
        // carry the right reason.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that saved has succeeded
     *
     * @param filename the filename of the saved playlist.
     */
    private void broadcastSaved(final String filename) {
        String msg = "broadcastSaved(), status: " + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Broadcast that an error occurred
     *
     * @param filename   the filename of the playlist that resulted in the error.
     * @param playlistId the ID of the playlist that resulted in the error.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // The status name tells receivers which phase failed, for example CANCELLED_EXPANDING or
        // ERROR_SAVING.
        String msg = "broadcastError(), status: " + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        // Null arguments are left out of the intent instead of being added as null extras.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Read the PlaylistManager status in Preferences.
     *
     * @param contextWrapper the calling context.
     * @return the status that was read.
     */
    private static LoadState readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored in these preferences yet.
        LoadState status = LoadState.UNKNOWN;
        String prefsName = ACTION_PREFIX + "Podcast6536.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // LoadState constant, so renaming a constant breaks reading a status saved
                // under the old name.
                status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
                String msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }

}
