/*
 * Runs playlist work as an Android IntentService. Callers start it with a LOAD, EXPAND or SAVE
 * action plus extras, and onHandleIntent handles each request in turn on the single worker thread.
 * Each result goes out as a broadcast carrying the playlist, filename, playlist ID or status name.
 * Every step records a LoadState through setStatus, which keeps it in a field and also commits it
 * to SharedPreferences, so the static status helpers can read it from any ContextWrapper. A stop
 * action arrives through onStartCommand on the main thread and sets volatile flags that the worker
 * checks after loading or expanding.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through broadcasts.
 */
public class Podcast6520_PlaylistManager extends IntentService 
{
    /**
     * onHandleIntent compares incoming actions against LOAD, EXPAND and SAVE; only onStartCommand
     * handles the stop action, whose string ends in CANCEL.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.action.SAVE";
    public static final String ACTION_STOP_SERVICE = "com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.action.CANCEL";

    /**
     * Read as a parcelable from EXPAND and SAVE requests, and put into the loaded and expanded
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";

    /**
     * The filename is the source for LOAD, the target for SAVE, and the optional save target after
     * EXPAND; a max age of zero or less turns off the staleness check in loadSavedPlaylist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource IDs of the four string arrays that EXPAND reads; a missing extra comes back as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only on outgoing broadcasts: the playlist ID for expand results and errors, and the
     * LoadState name for not-loaded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, used when a LOAD intent carries no max age extra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 24 hrs

    private static final String TAG = "PlaylistManager";

    /**
     * setStatus writes and getStatus reads this preferences file under KEY_STATUS, so both must
     * keep the same names.
     */
    private static final String PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6520." + TAG;
    private static final String KEY_STATUS = "STATUS";


    /**
     * Volatile because the worker thread replaces it on each load and save, while onStartCommand
     * and onDestroy read and cancel it on the main thread.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;

    /**
     * Replaced for each EXPAND request and cancelled from the main thread.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * Set by the stop action and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance reports a cancelled state.
     */
    private volatile boolean mCancelled;
    /**
     * Starts as UNKNOWN; the broadcasts and onDestroy read this copy, while the static helpers
     * read the copy saved in preferences.
     */
    private volatile LoadState mStatus = LoadState.UNKNOWN;


    /**
     * Creates the service with its worker thread name.
     */
    public Podcast6520_PlaylistManager()
    {
        // The string names the worker thread that runs onHandleIntent.
        super("Podcast6520_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * Runs on the main thread. The serializer is cancelled by writing CANCELLED straight into its
     * state field, and only while it is running or pending. The builder is cancelled through
     * cancel() under the same condition.
     */
    @Override
    public void onDestroy()
    {
        // a save in progress is left to finish
        if (mStatus != LoadState.SAVING) {
            if (mPlaylistSerializer != null && (mPlaylistSerializer.isRunning() || mPlaylistSerializer.isPending())) {
                mPlaylistSerializer.state = TaskStatus.CANCELLED;
            }
        }
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a stop takes effect at once rather
     * than waiting behind queued requests. The super call still queues the stop intent, but
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            final String msg = "onStartCommand() - action: " + action;

            if (ACTION_STOP_SERVICE.equals(action)) {
                mCancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = TaskStatus.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /*
       This method is invoked on the worker thread with a request to process.
       Only one Intent is processed at a time, but the processing happens on a
       worker thread that runs independently from other class handling methods.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            final String msg = "onHandleIntent() - action: " + action;
            // LOAD path: loadSavedPlaylist sets the detailed status, then exactly one of the
            // loaded, not-loaded or error broadcasts is sent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final String msg1 = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + mCancelled;
                    final Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading ends, and has three possible
                    // sources. A builder left over from an earlier EXPAND request also counts if
                    // it was cancelled.
                    if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status sent is whatever loadSavedPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the serializer. The error broadcast
                    // then omits the filename extra when it is null.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND path: builds a full playlist from the request's title, description and
                // four resource arrays, then optionally saves it.
                setStatus(LoadState.EXPANDING);
                final Playlist requestPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (requestPlaylist != null) {
                    final String playlistID = requestPlaylist.getId();
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String msg1 = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

                    Playlist expandedPlaylist = null;
                    // A stop that arrived before this request returns without building anything.
                    if (mCancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, requestPlaylist.getId());
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            mPlaylistBuilder = new PlaylistBuilder(requestPlaylist.getId(), requestPlaylist.getActivityClassName());
                            if (mPlaylistBuilder != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types. They are likely matched by position,
                                // so the resources should list the same tracks in the same order.
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descrResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expandedPlaylist = mPlaylistBuilder
                                        .setTitle(requestPlaylist.getTitle())
                                        .setDescription(requestPlaylist.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                String msg2 = "playlist ID = " + requestPlaylist.getId()
                                        + ", activityClassName = " + requestPlaylist.getActivityClassName();
                                String msg3 = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                                String msg4 = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null)
                                        + ", activityClassName = " + requestPlaylist.getActivityClassName();
                            }
                        }
                    }

                    // This is checked after build because the main thread may cancel the builder
                    // mid-build. If resources were null, expandedPlaylist stays null and the
                    // request ends as ERROR_EXPANDING.
                    if ((mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is committed before the broadcast so receivers polling
                            // preferences see it. A following save moves the status on to SAVING,
                            // then SAVED or ERROR_SAVING, and sends a second broadcast.
                            setStatus(LoadState.EXPANDED);
                            broadcastExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(LoadState.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // With no playlist extra, the error broadcast carries neither filename nor ID,
                    // only the status.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status becomes SAVING before the extras are checked; savePlaylist does the
                // validation and reports any failure.
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }


    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis)
    {
        // Returns a playlist only when the saved file loads and is fresh, setting FRESH. Otherwise
        // it returns null with STALE, NOT_FOUND or ERROR_LOADING set. If the serializer ends
        // cancelled but not failed, no status is set here; the caller then sees isCancelled and
        // reports CANCELLED_LOADING.
        final String msg0 = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;

        // perform the loading and decoding from file of the serialized list of tracks
        Playlist playlist = null;
        String msg;
        msg = "Checking for playlist: " + filename;
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before reading, so time spent in load does not count toward
                // the playlist's age.
                final long timeNow = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);
                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isFailed()) {
                    final String msg2 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    final long playlistAgeMillis = timeNow - mPlaylistSerializer.timestamp;

                    String msg1 = null;

                    // check to see if playlist age is outside of the required range
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        msg1 = "Playlist deemed stale, age: " + playlistAgeMillis + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);
                    } else {
                        playlist = mPlaylistSerializer.getPlaylist(this);
                        String msg3 = "playlist ID = " + playlist.getId();

                        msg1 = "Playlist deemed fresh, age: " + playlistAgeMillis + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                    }
                } else if (mPlaylistSerializer.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // no saved playlist file
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                // NOT_FOUND separates a missing file from a read error; the caller reports it in a
                // not-loaded broadcast.
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Needs a non-null playlist and a non-empty filename; otherwise it skips writing and
        // reports ERROR_SAVING. The new serializer replaces the field, so onDestroy sees it, but
        // leaves it alone while the status is SAVING.
        final String msg1 = "savePlaylist(), filename: " + filename;
        String msg2 = "playlist: " + playlist;

        boolean saved = false;

        // check we have something TO save!
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);

            // make the save
            msg2 = "Saving playlist to: \"" + filename + "\"";
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            String msg3 = "playlist ID = " + playlist.getId();
            msg3 = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
            if (mPlaylistSerializer != null) {
                try {
                    mPlaylistSerializer.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // saved is true only when save returned without an IOException.
        if (saved) {
            setStatus(LoadState.SAVED);
            // broadcast saved
            broadcastSaved(filename);
        } else {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Update our status in the member variable and the SharedPreferences
     *
     * @param status
     */
    private void setStatus(final LoadState status)
    {
        // commit() writes synchronously, so the status is stored before the broadcast that
        // follows. Mode 0 is MODE_PRIVATE. The enum's name is stored so that getStatus can rebuild
        // it with valueOf.
        mStatus = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Convenience method to create and fire an Intent with given action in response to a successful loading
     *
     * @param playlist the playlist to be passed to the listeners
     * @param filename the filename the playlist was loaded from
     */
    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        // Sends nothing for a null playlist; receivers get the playlist and the filename it came
        // from.
        String msg = "broadcastLoaded(), status: " + mStatus;
        // notify interested component of our response
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }


    /**
     * Convenience method to create and fire an Intent with given action in response to a failure to load a playlist
     *
     * @param filename the filename that the playlist was unsuccessfully loaded from
     */
    private void broadcastNotLoaded(final String filename)
    {
        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        String msg = "broadcastNotLoaded(), status: " + mStatus;
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }


    /**
     * Convenience method to create and fire an Intent with given action in response to a successful expanding
     *
     * @param playlist the playlist to be passed to the listeners
     */
    private void broadcastExpanded(final Playlist playlist)
    {
        // Sends the ID as a separate extra next to the parcelled playlist; nothing is sent for a
        // null playlist.
        String msg = "broadcastExpanded(), status: " + mStatus;
        // notify interested component of our response
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }


    /**
     * Convenience method to create and fire an Intent with given action in response to a successful saving
     *
     * @param filename the filename that the playlist was successfully saved to
     */
    private void broadcastSaved(final String filename)
    {
        // Sent only after savePlaylist has set SAVED.
        String msg = "broadcastSaved(), status: " + mStatus;
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }


    /**
     * Convenience method to create and fire an Intent with given action in response to an operation having not completed successfully
     *
     * @param filename the filename if the relevant type of operation
     * @param playlistID the ID of the playlist if relevant
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        // The status name is always included; filename and playlist ID appear only when non-null,
        // so receivers must allow either to be missing.
        String msg = "broadcastError(), status: " + mStatus;
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6520.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intent);
    }


    /**
     * Reads the persisted status, so it works without a reference to the service. Nothing in this
     * class clears the stored value when the service stops, so these helpers return the last state
     * recorded.
     */
    static boolean isExpanding(final ContextWrapper c)
    {
        final boolean expanding = getStatus(c) == LoadState.EXPANDING;

        return expanding;
    }


    /**
     * True while a LOAD or EXPAND is recorded as in progress; any finished or error state gives
     * false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        boolean result = false;
        final LoadState status = getStatus(c);
        result = status == LoadState.LOADING || status == LoadState.EXPANDING;
        return result;
    }


    /**
     * True for SAVING or EXPANDING only; LOADING gives false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        boolean result = false;
        final LoadState status = getStatus(c);
        result = status == LoadState.SAVING || status == LoadState.EXPANDING;
        return result;
    }


    /**
     * Returns UNKNOWN when the preferences have no status key. Otherwise it turns the stored enum
     * name back into a LoadState with valueOf.
     */
    private static LoadState getStatus(final ContextWrapper c)
    {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                final String persistedStatus = settings.getString(KEY_STATUS, LoadState.UNKNOWN.name());
                status = LoadState.valueOf(persistedStatus);
                String msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }

}
