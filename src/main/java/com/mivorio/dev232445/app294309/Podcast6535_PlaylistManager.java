/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on a background worker, driven by action strings on incoming intents. Each
 * step records a LoadState both in a field and in private SharedPreferences, so other components
 * can poll progress through the static isLoading, isSaving and isExpanding checks. Results go out
 * as broadcasts: loaded, not loaded, expanded, saved, or a generic error carrying the status name.
 * A cancel request is caught in onStartCommand on the main thread and flags the shared serializer,
 * builder and cancelled fields that the worker checks after each step.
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
 * As an IntentService, queued intents reach onHandleIntent one by one on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Podcast6535_PlaylistManager extends IntentService {
    /**
     * Private action names that onStartCommand and onHandleIntent compare against an intent's
     * action to choose the work.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.action.SAVE";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Prefix for the intent and broadcast extra keys, so every key shares one namespace.
     */
    private static final String PL_EXTRA_PREFIX  = "com.mivorio.dev232445.app294309.PlaylistManager.extra";
    public static final String PLAYLIST_FILENAME_EXTRA = PL_EXTRA_PREFIX + ".FILENAME";
    public static final String PLAYLIST_EXTRA = PL_EXTRA_PREFIX + ".PLAYLIST";
    public static final String PLAYLIST_ID_EXTRA = PL_EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String PLAYLIST_MANAGER_STATUS_EXTRA = PL_EXTRA_PREFIX + ".STATUS";
    private static final String FILES_RES_ID_EXTRA = PL_EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = PL_EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = PL_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = PL_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = PL_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLIS_EXTRA = PL_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Broadcast actions sent by this service; each broadcast intent also gets the default
     * category.
     */
    public static final String BROADCAST_TAG = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager.broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_TAG + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_TAG + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_TAG + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_TAG + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_TAG + ".ERROR";
    /**
     * Name of the preferences file that holds only the STATUS entry written by saveStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6535.PlaylistManager";
    /**
     * In-memory copy of the last saved status; volatile because the worker thread writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker before and after loading
     * or expanding.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel whichever
     * task the worker is running.
     */
    private volatile PlaylistBuilder playlistBuilder;
    private volatile PlaylistSerializer mPlaylistSerializer;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Podcast6535_PlaylistManager() {
        super("Podcast6535_PlaylistManager");
    }

    /**
     * Returns the stored playlist, or null when loading was cancelled, failed, found nothing or
     * found a stale copy; in every null case the reason is left in the saved status for the caller
     * to broadcast.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        // Debug messages are built but not logged
        String logMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist loadedPlaylist = null;
        logMessage = "Checking for playlist: " + filename;
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before load, so the age is measured from the moment the read
                // began.
                long now = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException, which is caught before the
                // general IOException because it is a subclass; other I/O errors become
                // ERROR_LOADING.
                mPlaylistSerializer.load(this, filename);
                // A cancelled load leaves the status unchanged, while a failed one records
                // ERROR_LOADING.
                if (mPlaylistSerializer.isCancelled()
                        || mPlaylistSerializer.isFailed()) {
                    // Cancelled or failed, nothing is loaded
                    if (mPlaylistSerializer.isFailed()) saveStatus(LoadState.ERROR_LOADING);
                } else {
                    logMessage = "mPlaylistSerializer ID = "
                            + mPlaylistSerializer.id;
                    long age = now - mPlaylistSerializer.timestamp;
                    // A maxAgeMillis of zero or below turns the age check off. With the 86400000
                    // ms default, a timestamp 90000000 ms old gives an age above the limit and is
                    // rejected as STALE, and so is a timestamp later than now, which gives a
                    // negative age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        logMessage = "Playlist deemed stale, age: " + age
                                + "ms, rejected: " + filename;
                        saveStatus(LoadState.STALE);
                    } else {
                        // Only a fresh or age-unchecked playlist is materialised, and it is marked
                        // FRESH.
                        loadedPlaylist = mPlaylistSerializer.getPlaylist(this);
                        logMessage = "playlist ID = " + loadedPlaylist.getId();
                        logMessage = "Playlist deemed fresh, age: " + age
                                + "ms, loaded: " + filename;
                        saveStatus(LoadState.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                saveStatus(LoadState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(LoadState.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; on bad input or an
     * IOException it records ERROR_SAVING and broadcasts an error with the filename instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Debug messages are built but not logged
        String logMessage = "savePlaylist(), filename: " + filename;
        logMessage = "playlist: " + playlist;

        // A null playlist, or a null or empty filename, is rejected before any serializer is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(LoadState.SAVING);
            logMessage = "Saving playlist to: \"" + filename + "\"";
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            logMessage = "playlist ID = " + playlist.getId();
            logMessage = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                // The status becomes SAVED only after save returns without throwing, so the
                // broadcast below is never sent for a failed write.
                mPlaylistSerializer.save(this, filename);
                saveStatus(LoadState.SAVED);
                logMessage = "broadcastSaved(), status: " + status;
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                sendBroadcast(bcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(LoadState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a component
     * polling getStatus sees the new state before any broadcast that follows.
     */
    private void saveStatus(LoadState status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(PREF_STATUS, status.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so the status must be saved before this
     * is called; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Debug message, built but not logged
        String logMessage = "broadcastError(), status: " + status;
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
        if (filename != null) {
            bcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(bcastIntent);
    }

    /**
     * Reads the persisted status, so it works from any component, not only from this service
     * instance.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return getStatus(ctxWrapper) == LoadState.EXPANDING;
    }

    /**
     * An expand also counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        LoadState status = getStatus(ctxWrapper);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * An expand also counts as saving, since it may end with a save.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        LoadState status = getStatus(ctxWrapper);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    /**
     * Static so that other components can read the status through their own context without a
     * service instance.
     */
    private static LoadState getStatus(ContextWrapper ctxWrapper) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE);
        // The stored string must be a LoadState constant name, because valueOf is strict.
        // With no stored entry, the result is UNKNOWN.
        if (prefs != null && prefs.contains(PREF_STATUS) == true) {
            status = LoadState.valueOf(
                    prefs.getString(PREF_STATUS, LoadState.UNKNOWN.name()));
            // Debug message, built but not logged
            String logMessage = "got Status from prefs: " + status;
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is destroyed, but a pending or running
        // load is marked cancelled; the builder is cancelled in either case.
        if (status != LoadState.SAVING) {
            if (mPlaylistSerializer != null
                    && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
                mPlaylistSerializer.state = TaskStatus.CANCELLED;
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
            // Debug messages are built but not logged
            String logMessage = "onHandleIntent() - action: " + action;

            String filename;

            // Load flow: mark LOADING, read the filename and maximum age, load, then send exactly
            // one of the error, loaded or not-loaded broadcasts.
            if (ACTION_LOAD.equals(action) == true) {
                saveStatus(LoadState.LOADING);
                filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Defaults to 24 hours
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA,
                        86400000L);
                // A missing or empty filename fails fast with ERROR_LOADING and skips the file
                // access.
                if (filename == null || "".equals(filename)) {
                    saveStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    logMessage = "handleLoading: \"" + filename + "\", "
                            + maxAgeMillis + ", mCancelled: " + cancelled;
                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load that finished but was cancelled
                    // still reports CANCELLED_LOADING. In the next test && binds tighter than ||,
                    // and the builder checked there is whatever the last expand left in the field.
                    if (cancelled) {
                        saveStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()
                            || playlistBuilder != null && playlistBuilder.isCancelled()) {
                        saveStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        logMessage = "broadcastLoaded(), status: " + status;
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(PLAYLIST_EXTRA, playlist);
                        bcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        sendBroadcast(bcastIntent);
                    } else {
                        logMessage = "broadcastNotLoaded(), status: " + status;
                        Intent bcastIntent = new Intent();
                        // The status extra tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, as set inside loadSavedPlaylist.
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(PLAYLIST_MANAGER_STATUS_EXTRA, status.name());
                        bcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        sendBroadcast(bcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action) == true) {
                saveStatus(LoadState.EXPANDING);
                // Expand flow: the incoming playlist supplies the ID, activity class name and
                // settings, and four resource IDs supply its tracks.
                Playlist playlist = intent.getParcelableExtra(PLAYLIST_EXTRA);
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Resources res = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A null filename passes this test, because "" does not equal null, so the
                    // request can still ask to save; savePlaylist then rejects the null name with
                    // ERROR_SAVING. Only an empty string turns saving off here.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    logMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

                    // A cancel that arrived before expansion began stops the flow at once, with no
                    // builder created.
                    if (cancelled) {
                        saveStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.getId());
                        return;
                    } else {
                        res = getResources();
                        if (res != null) {
                            // All four resource-ID extras must name string-array resources; the 0
                            // default is not a valid resource ID. The arrays are passed to
                            // addTracks together, one element per track in each.
                            playlistBuilder = new PlaylistBuilder(
                                    playlist.getId(), playlist.getActivityClassName());
                            if (playlistBuilder != null) {
                                // Get arrays of file names, titles, descriptions & track types
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .setPlayOrder(playlist.getPlayOrder())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                logMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                logMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                                logMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }
                    // A builder cancelled during build wins over a result, so a partly built
                    // playlist is never broadcast.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        saveStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                    } else if (expandedPlaylist != null) {
                        saveStatus(LoadState.EXPANDED);
                        logMessage = "broadcastExpanded(), status: " + status;
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(PLAYLIST_EXTRA, expandedPlaylist);
                        bcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.getId());
                        sendBroadcast(bcastIntent);

                        // The save runs after the expanded broadcast, so receivers get the
                        // playlist first, then PLAYLIST_SAVED or an error from savePlaylist.
                        if (saveAfterExpanding == true) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        saveStatus(LoadState.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {
                    // Error - Need a playlist!!!!
                    saveStatus(LoadState.ERROR_EXPANDING);
                    // With no playlist there is neither a filename nor an ID to report, so both
                    // are omitted from the error broadcast.
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action) == true) {
                // Marked SAVING before the extras are read; savePlaylist validates them and sets
                // SAVING again before writing.
                saveStatus(LoadState.SAVING);
                Playlist playlist = intent.getParcelableExtra(PLAYLIST_EXTRA);
                filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action) == true) {
                // Done in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Debug message, built but not logged
            String logMessage = "onStartCommand() - action: " + action;

            // Handled here on the main thread so it takes effect while the worker is still busy;
            // if it waited in the queue it would only run after the current request.
            if (ACTION_CANCEL.equals(action) == true) {
                cancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = TaskStatus.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, but its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
