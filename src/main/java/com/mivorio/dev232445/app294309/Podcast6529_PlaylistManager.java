/*
 * Runs playlist loading, expansion and saving on a background worker, one intent at a time, and
 * reports each outcome as a broadcast. LOAD reads a saved playlist through PlaylistSerializer and
 * rejects it when it is older than a maximum age. EXPAND rebuilds a playlist from four
 * string-array resources with PlaylistBuilder and can save the result, while SAVE writes a
 * playlist to a file. Every stage change goes through setStatus, which also writes the state to
 * shared preferences so that the static isLoading, isExpanding and isSaving queries can answer
 * from any context. CANCEL is acted on in onStartCommand, which flags the service and cancels
 * whichever serializer and builder the fields currently hold.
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
 * IntentService queues intents and hands them to onHandleIntent one by one on a single worker
 * thread, so a LOAD, EXPAND and SAVE never overlap within an instance; onStartCommand and
 * onDestroy run on the main thread instead.
 */
public class Podcast6529_PlaylistManager extends IntentService {
    //--------- constants ---------------------------------------------------------------------------------------------------------------------------------------------
    private static final String BASE_ACTION_NAME = "com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.action.";
    /**
     * Callers start the service with these actions, and results come back as broadcasts whose
     * action names are private to this class, each sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_CANCEL = BASE_ACTION_NAME + "CANCEL";
    public static final String ACTION_LOAD = BASE_ACTION_NAME + "LOAD";
    public static final String ACTION_EXPAND = BASE_ACTION_NAME + "EXPAND";
    public static final String ACTION_SAVE = BASE_ACTION_NAME + "SAVE";

    private static final String BASE_EXTRA_NAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = BASE_EXTRA_NAME + "STATUS";
    public static final String EXTRA_FILENAME = BASE_EXTRA_NAME + "FILENAME";
    public static final String EXTRA_PLAYLIST = BASE_EXTRA_NAME + "PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_NAME + "PLAYLIST_ID";
    /**
     * Read as a long; a value of zero or below turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_NAME + "MAX_AGE_MILLISECS";
    /**
     * The four resource ID extras default to 0 and must name string-array resources for EXPAND;
     * all four arrays go to PlaylistBuilder.addTracks together.
     */
    public static final String EXTRA_FILES_RES_ID = BASE_EXTRA_NAME + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_NAME + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_NAME + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_NAME + "TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND, which saves the expanded playlist under EXTRA_FILENAME after sending
     * the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_NAME + "SAVE_AFTER_EXPANDING";

    private static final String BASE_BROADCAST_NAME = "com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BASE_BROADCAST_NAME + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_NAME + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_NAME + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_NAME + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_NAME + "PLAYLIST_SAVED";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String LOG_TAG = "PlaylistManager";
    /**
     * The status persists in this preferences file, opened in mode 0 (private), as a LoadState
     * name under PREFS_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6529.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    //--------- constants ---------------------------------------------------------------------------------------------------------------------------------------------

    //--------- fields -------------------------------------------------------------------------------------------------------------------------------------------------
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; builder and serializer hold the most recently started task so
     * that a cancel can reach it while it runs.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;
    /**
     * The in-memory copy, read by the broadcast methods; setStatus mirrors it into shared
     * preferences for the static queries.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    //--------- fields -------------------------------------------------------------------------------------------------------------------------------------------------

    public Podcast6529_PlaylistManager() {
        super("Podcast6529_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Nothing to actually do here
    }

    /**
     * The LOAD, EXPAND and SAVE branches each set a working LoadState first, so the shared status
     * shows the work in progress, and each ends with a broadcast naming the outcome.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            {
                final String unwrappedMessage = "onHandleIntent() - action: " + action;
            }

            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name fails at once with ERROR_LOADING, before any
                // serializer is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    {
                        final String unwrappedMessage = "handleLoading: \"" + filename + "\", " + maxAgeMs
                                                        + ", mCancelled: " + cancelled;
                    }

                    // loadPlaylist returns null for a stale, missing, failed or cancelled read and
                    // leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), which the
                    // not-loaded broadcast carries.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                    // Tested after the read so that a cancel arriving mid-load wins over whatever
                    // loadPlaylist returned. The cancelled flag is never reset, so after a CANCEL
                    // every later load on this instance reports CANCELLED_LOADING.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            // broadcast(successful)
                            broadcastLoaded(loadedPlaylist, filename);
                        } else {
                            // broadcast(not loaded)
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(LoadState.EXPANDING);
                // The playlist arrives as a Parcelable extra and supplies the ID, activity class
                // name, title, repeat mode, current index and play order that are carried into the
                // rebuilt copy.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist == null) {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only save when a non-empty filename was given
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    {
                        final String unwrappedMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                    }

                    Playlist expandedPlaylist = null;
                    // A CANCEL handled before this intent reached the worker stops here, before
                    // any resources are read or any builder is made.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so that onStartCommand or
                                // onDestroy can cancel it while addTracks and build run.
                                builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                                if (builder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandedPlaylist = builder.setTitle(playlist.getTitle()).setRepeatMode(playlist.getRepeatMode())
                                                              .setCurrentIndex(playlist.getCurrentIndex())
                                                              .setPlayOrder(playlist.getPlayOrder())
                                                              .addTracks(files, titles, descriptions, trackTypes).build();
                                    {
                                        final String unwrappedMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " +
                                                playlist.getActivityClassName();
                                    }
                                    {
                                        final String unwrappedMessage = "mPlaylistBuilder ID = " + builder.getId();
                                    }
                                    {
                                        final String unwrappedMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) +
                                                ", activityClassName = " + playlist.getActivityClassName();
                                    }
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the null result, so a build stopped by CANCEL
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING even when nothing
                    // was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(LoadState.EXPANDED);
                        // broadcast(successful)
                        broadcastExpanded(expandedPlaylist);
                        // The save follows the expanded broadcast, so receivers get the expanded
                        // playlist first, and the status then moves from EXPANDED to SAVING and on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save playlist
                setStatus(LoadState.SAVING);
                // Nothing is checked here; savePlaylist itself turns a missing playlist or file
                // name into ERROR_SAVING and an error broadcast.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * The serializer is left alone while the status is SAVING, so only one used for a load is
     * stopped here; a pending or running builder is cancelled either way.
     */
    @Override public void onDestroy() {
        if (status != LoadState.SAVING) {
            if (serializer != null && (serializer.isPending() || serializer.isRunning())) serializer.state = TaskStatus.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the work it is meant to stop. The intent still goes to the superclass and
     * later reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            {
                final String unwrappedMessage = "onStartCommand() - action: " + action;
            }

            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in the shown code, so for the rest of this instance's
                // life any LOAD or EXPAND ends as cancelled; stopSelf then ends the service.
                cancelled = true;
                if (serializer != null) {
                    // Unlike the builder, the serializer is cancelled by writing its state field
                    // directly, whether it is loading or saving.
                    serializer.state = TaskStatus.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //=-=-=-=-=-= private methods -=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-

    private Playlist loadPlaylist(String baseFilename, long maxAgeMs) {
        {
            final String unwrappedMessage = "loadSavedPlaylist: \"" + baseFilename + "\", " + maxAgeMs;
        }
        // The result stays null unless the read completes without being cancelled or failing and
        // the file is fresh.
        Playlist result = null;
        final String nonNullId = "Checking for playlist: " + baseFilename;
        // A new serializer for each load, kept in the field so that a cancel can reach it during
        // load.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Captured before the read, so the age is measured from when loading started.
                final long currentTimestamp = System.currentTimeMillis();
                serializer.load(this, baseFilename);
                // A cancelled read leaves the status at LOADING (a failed one sets ERROR_LOADING) and returns null.
                if (serializer.isCancelled() || serializer.isFailed()) {
                    // Cancelled or failed: nothing to load
                    if (serializer.isFailed()) setStatus(LoadState.ERROR_LOADING);
                } else {
                    {
                        final String unwrappedMessage = "mPlaylistSerializer ID = " + serializer.id;
                    }
                    final long tsAge = currentTimestamp - serializer.timestamp;
                    // With the default maximum of 86400000 ms, a file stamped 90000000 ms before
                    // now gives tsAge 90000000, which exceeds the maximum, so it is STALE. A stamp
                    // in the future gives a negative age and is rejected too. With maxAgeMs at 0
                    // or below, any age is accepted.
                    if (maxAgeMs > 0L && (tsAge < 0 || tsAge > maxAgeMs)) {
                        final String unwrappedMessage = "Playlist deemed stale, age: " + tsAge + "ms, rejected: " + baseFilename;
                        setStatus(LoadState.STALE);
                    } else {
                        result = serializer.getPlaylist(this);
                        {
                            final String unwrappedMessage = "playlist ID = " + result.getId();
                        }
                        final String unwrappedMessage = "Playlist deemed fresh, age: " + tsAge + "ms, loaded: " + baseFilename;
                        setStatus(LoadState.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to report NOT_FOUND rather than ERROR_LOADING.
                Log.w(LOG_TAG, "File not found, VAVAVOOM: " + baseFilename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure leaves result null and reports ERROR_LOADING.
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String baseFilename) {
        {
            final String unwrappedMessage = "savePlaylist(), filename: " + baseFilename;
        }
        {
            final String unwrappedMessage = "playlist: " + playlist;
        }

        // A null playlist or a null or empty file name is rejected before any serializer is made,
        // so the field keeps its previous serializer.
        if (playlist == null || baseFilename == null || "".equals(baseFilename)) {
            // error broadcast
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(baseFilename, null);
        } else {
            setStatus(LoadState.SAVING);
            final String nonNullId = "Saving playlist to: \"" + baseFilename + "\"";
            // Replaces the field so that onStartCommand can cancel this save; onDestroy leaves it
            // alone while the status is SAVING.
            serializer = new PlaylistSerializer(playlist);
            {
                final String unwrappedMessage = "playlist ID = " + playlist.getId();
            }
            {
                final String unwrappedMessage = "mPlaylistSerializer ID = " + serializer.id;
            }
            if (serializer == null) return;
            try {
                // Only a save that returns without throwing reaches SAVED; an IOException reports
                // ERROR_SAVING with the file name.
                serializer.save(this, baseFilename);
                // broadcast(successful)
                setStatus(LoadState.SAVED);
                broadcastSaved(baseFilename);
            } catch (IOException e) {
                e.printStackTrace();
                // error broadcast
                setStatus(LoadState.ERROR_SAVING);
                broadcastError(baseFilename, null);
            }
        }
    }

    /**
     * Sends nothing for a null playlist. The loaded broadcast carries the playlist and the file
     * name but no status, since onHandleIntent only calls this when loadPlaylist returned a
     * playlist.
     */
    private void broadcastLoaded(Playlist playlist, String baseFilename) {
        {
            final String unwrappedMessage = "broadcastLoaded(), status: " + status;
        }
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, baseFilename);
            sendBroadcast(intent);
        }
    }

    /**
     * Used for stale, missing and failed reads; receivers find the reason in EXTRA_STATUS, the
     * LoadState name current at send time.
     */
    private void broadcastNotLoaded(String baseFilename) {
        {
            final String unwrappedMessage = "broadcastNotLoaded(), status: " + status;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, baseFilename);
        sendBroadcast(intent);
    }

    /**
     * Puts the ID both inside the playlist and in EXTRA_PLAYLIST_ID, the same extra that expand
     * errors carry, so a receiver can match either outcome by ID.
     */
    private void broadcastExpanded(Playlist playlist) {
        {
            final String unwrappedMessage = "broadcastExpanded(), status: " + status;
        }
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Carries only the file name; the saved playlist is not sent back.
     */
    private void broadcastSaved(String baseFilename) {
        {
            final String unwrappedMessage = "broadcastSaved(), status: " + status;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, baseFilename);
        sendBroadcast(intent);
    }

    /**
     * The status name is always included, and the file name and playlist ID only when non-null.
     * Load and save errors therefore carry a file name and expand errors a playlist ID, but an
     * EXPAND without a playlist carries neither.
     */
    private void broadcastError(String baseFilename, String playlistId) {
        {
            final String unwrappedMessage = "broadcastError(), status: " + status;
        }
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (baseFilename != null) intent.putExtra(EXTRA_FILENAME, baseFilename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    //=====================================================================================================================================================
    private static LoadState getStatus(ContextWrapper app) {
        // Returns UNKNOWN when nothing is stored yet. A stored value must be a LoadState constant
        // name, since valueOf throws IllegalArgumentException for any other string.
        LoadState result = LoadState.UNKNOWN;
        final SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            result = LoadState.valueOf(prefs.getString(PREFS_KEY_STATUS, LoadState.UNKNOWN.name()));
            {
                final String unwrappedMessage = "got Status from prefs: " + result;
            }
        }
        return result;
    }

    //=====================================================================================================================================================
    static boolean isLoading(ContextWrapper app) {
        final LoadState currentStatus = getStatus(app);
        // EXPANDING counts as loading, so both stages read as busy.
        return currentStatus == LoadState.LOADING || currentStatus == LoadState.EXPANDING;
    }

    //=====================================================================================================================================================
    static boolean isExpanding(ContextWrapper app) {
        return getStatus(app) == LoadState.EXPANDING;
    }

    //=====================================================================================================================================================
    static boolean isSaving(ContextWrapper app) {
        final LoadState currentStatus = getStatus(app);
        // EXPANDING also counts as saving here, whether or not that expansion will end in a save.
        return currentStatus == LoadState.SAVING || currentStatus == LoadState.EXPANDING;
    }

    //=====================================================================================================================================================
    private void setStatus(LoadState status) {
        // The field is set first for the broadcast methods. commit then writes synchronously on
        // the calling thread, so by the time a broadcast goes out, the stored status already
        // matches what the static queries return.
        this.status = status;
        // Also store the status in the shared preferences
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    //=====================================================================================================================================================

}
