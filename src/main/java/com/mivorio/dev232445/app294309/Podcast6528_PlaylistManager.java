/*
 * Loads, expands and saves playlists on an IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a playlist from four string-array resources with a PlaylistBuilder
 * and can then save it, and SAVE goes through savePlaylist. Each step records its state through
 * setStatus, which writes both a field and private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from any context. Outcomes are announced as
 * broadcasts. CANCEL is caught in onStartCommand on the main thread, which flags and cancels the
 * current serializer or builder; the worker checks for this after loading or building.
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

/******************************
 * Service used to manage (load/ expand/ save) Playlists
 */
public class Podcast6528_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Broadcast helpers read this to fill the STATUS extra, so setStatus must run before each
     * broadcast.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Holds the current serializer, which is replaced on every load or save, so that
     * onStartCommand and onDestroy can cancel it from another thread.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Holds the current builder, which is replaced on every expand, for the same cross-thread
     * cancellation.
     */
    private volatile PlaylistBuilder builder;

    /**
     * Constructor - should only be instantiated by Android,
     * and onCreate() should be used for initialisation
     */
    public Podcast6528_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast6528_PlaylistManager");
    }

    /**
     * Load a saved playlist from file, unless it is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        String fm1 = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;

        Playlist result = null;
        String checkingMessage = "Checking for playlist: " + filename;
        // Each load makes a new serializer in the shared field, so a CANCEL arriving now reaches
        // this load rather than an earlier one.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Check what's there - only bother loading it if "good enough"
                long now = System.currentTimeMillis();
                serializer.load(this, filename);
                // If the header load is cancelled or failed without throwing, null is returned and
                // status is left as the caller set it, or ERROR_LOADING on failure.
                if (!serializer.isCancelled() && !serializer.isFailed()) {

                    String str = "mPlaylistSerializer ID = " + serializer.id;

                    long age = now - serializer.timestamp;
                    // A maxAgeMillis of zero or less turns off the age test. A timestamp in the
                    // future gives a negative age and is rejected. For example, with the default
                    // 86400000 and a timestamp 90000000 ms old, the age exceeds the limit and the
                    // result is STALE with null returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        String staleMessage = "Playlist deemed stale, age: "
                                + age
                                + "ms, rejected: "
                                + filename;
                        setStatus(LoadState.STALE);
                    } else {
                        // The playlist is only materialised once the age test has passed.
                        result = serializer.getPlaylist(this);

                        str = "playlist ID = " + result.getId();

                        String freshMessage = "Playlist deemed fresh, age: "
                                + age
                                + "ms, loaded: "
                                + filename;
                        setStatus(LoadState.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    // If the serializer was only cancelled, the status stays LOADING here, and
                    // onHandleIntent then sets CANCELLED_LOADING.
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Save playlist to file
     */
    private void savePlaylist(Playlist p, String filename) {
        String fm2 = "savePlaylist(), filename: " + filename;
        String fm1 = "playlist: " + p;

        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            String savingMessage = "Saving playlist to: \"" + filename + "\"";
            // The serializer is kept in the field while status is SAVING, which is the state
            // onDestroy checks to leave a save running.
            serializer = new PlaylistSerializer(p);

            String str = "playlist ID = " + p.getId();
            str = "mPlaylistSerializer ID = " + serializer.id;

            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);

                // SAVED is only recorded when save returns without throwing, and the return keeps
                // the success path away from the error report below.
                setStatus(LoadState.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached both for invalid arguments and for an IOException during save.
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    /**
     * Set Status, and store in preferences as well as updating global variable -
     * needed for cases where the service is not running, otherwise global variable
     * perfectly adequate
     */
    private void setStatus(LoadState newStatus) {
        // The field serves broadcasts from this instance, and the stored copy serves the static
        // checks when no instance is running.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows and receivers querying isLoading or isSaving see it.
                editor.commit();
            }
        }
    }

    /**
     * Sends an intent saying the playlist was saved successfully
     */
    private void broadcastSaved(String filename) {
        String fm1 = "broadcastSaved(), status: " + status;

        // Broadcast intent to let anyone who's interested know
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // The save, load, not-loaded, expanded and error broadcasts are all implicit intents in
        // the default category, told apart only by their action strings.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends an intent carrying the loaded playlist
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        String fm1 = "broadcastLoaded(), status: " + status;

        // A null playlist sends nothing; onHandleIntent only calls this with a non-null result.
        if (playlist != null) {
            // Broadcast intent to let anyone who's interested know
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Sends an intent saying no playlist was loaded from the file
     */
    private void broadcastNotLoaded(String filename) {
        String fm1 = "broadcastNotLoaded(), status: " + status;

        // Broadcast intent to let anyone who's interested know
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why nothing loaded, normally STALE, NOT_FOUND or ERROR_LOADING as
        // set by loadPlaylist.
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends an intent carrying the expanded playlist
     */
    private void broadcastExpanded(Playlist playlist) {
        String fm1 = "broadcastExpanded(), status: " + status;

        if (playlist != null) {
            // Broadcast intent to let anyone who's interested know
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            // The ID is also sent as a plain string extra alongside the parcelled playlist.
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Broadcast that playlist failed to load/ expand/ save
     */
    private void broadcastError(String filename, String playlistId) {
        String fm1 = "broadcastError(), status: " + status;

        // Broadcast intent to let anyone who's interested know
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
        // Load and save errors pass a filename and expand errors pass a playlist ID, so receivers
        // must treat both extras as optional.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Checks whether the Service is currently expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the stored status, so it works from any context even when the service is not
        // running.
        return (getStatus(ctx) == LoadState.EXPANDING);
    }

    /**
     * Checks whether the Service is currently loading/ expanding
     */
    static boolean isLoading(ContextWrapper ctx) {
        LoadState status = getStatus(ctx);
        // EXPANDING counts as loading here because an expand is itself a load from resources.
        return (status == LoadState.LOADING || status == LoadState.EXPANDING);
    }

    /**
     * Checks whether the Service is currently expanding/ saving
     */
    static boolean isSaving(ContextWrapper ctx) {
        LoadState status = getStatus(ctx);
        // EXPANDING also counts as saving, because an expand may end with a save.
        return (status == LoadState.SAVING || status == LoadState.EXPANDING);
    }

    /**
     * Get loading status from prefs
     *
     * @return the stored status, or UNKNOWN if none is stored
     */
    private static LoadState getStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status has ever been stored.
        LoadState result = LoadState.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                "com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws on a string that is not a LoadState name; setStatus always stores
                // name(), so its values round-trip.
                result = LoadState.valueOf(
                        prefs.getString("STATUS", LoadState.UNKNOWN.name()));
                String fm1 = "got Status from prefs: " + result;
            }
        }
        return result;
    }

    ////////////////////////////
    // Lifecycle methods


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer is left running while SAVING so that a save in progress is not abandoned
        // when the service stops. A pending or running builder is always cancelled.
        if (status != LoadState.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning())) {
            serializer.state = TaskStatus.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String fm1 = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so isLoading reports true for the
                // whole load, including a missing-filename failure.
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 hours
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
                Playlist result = null;
                if (filename != null && !"".equals(filename)) {
                    String fm2
                            = "handleLoading: \""
                            + filename
                            + "\", "
                            + maxAgeMillis
                            + ", mCancelled: "
                            + cancelled;
                    result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and takes priority over a
                    // loaded result, so a playlist read just before CANCEL is discarded with
                    // CANCELLED_LOADING.
                    if (cancelled
                            || (serializer != null && serializer.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (result != null) {
                        broadcastLoaded(result, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            } else if ("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadState.EXPANDING);
                Playlist unExpanded = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                if (unExpanded != null) {
                    String loadedId = unExpanded.getId();

                    // All four IDs must name string-array resources; the default of 0 names no
                    // resource.
                    int filesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // but savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    String fm2
                            = "handleExpanding: \""
                            + filename
                            + "\", mCancelled: "
                            + cancelled;

                    Playlist result = null;

                    // A CANCEL that came before this step stops the expand before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError((String) null, unExpanded.getId());
                        return;
                    } else if (unExpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the ID and activity class name of the unexpanded
                            // playlist, so the expanded result keeps the same identity for
                            // receivers.
                            builder = new PlaylistBuilder(unExpanded.getId(), unExpanded.getActivityClassName());
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                result =
                                        builder
                                                .setDescription(unExpanded.getDescription())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                                String  str = "playlist ID = " + unExpanded.getId()
                                        + ", activityClassName = " + unExpanded.getActivityClassName();

                                str = "mPlaylistBuilder ID = " + builder.getId();

                                str = "expandedPlaylist ID = " + (result != null ? result.getId() : null)
                                        + ", activityClassName = " + unExpanded.getActivityClassName();
                            }
                        }
                    }

                    // A builder cancelled during build() wins over any result, reporting
                    // CANCELLED_EXPANDING under the original ID.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError((String) null, loadedId);
                    } else if (result != null ) {
                        setStatus(LoadState.EXPANDED);
                        broadcastExpanded(result);

                        // The save runs after EXPANDED is broadcast, so listeners receive the
                        // expanded playlist first and then PLAYLIST_SAVED or an error.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError((String) null, loadedId);
                    }
                } else {
                    // Without a PLAYLIST extra there is no ID to report, so both error extras are
                    // omitted.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here so isSaving is true even if savePlaylist rejects its
                // arguments before setting it itself.
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String fm1 = "onStartCommand() - action: " + action;
            // CANCEL is handled here on the main thread because a queued CANCEL would only reach
            // onHandleIntent after the work it is meant to stop.
            if ("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    // The serializer is cancelled by setting its state directly, while the builder
                    // is cancelled through its cancel() method.
                    serializer.state = TaskStatus.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf makes IntentService end its worker once the current intent finishes,
                // which leads to onDestroy cancelling anything still pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
