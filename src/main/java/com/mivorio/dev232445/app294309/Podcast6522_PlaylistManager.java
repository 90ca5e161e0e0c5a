/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a broadcast. Loading reads a saved file and accepts it
 * only if it is recent enough; expanding builds a full playlist from four string-array resources
 * and can save it afterwards; saving writes a given playlist to a named file. Every step records
 * its LoadState both in a field and in private SharedPreferences, so the static query methods can
 * read the latest state from any context. A cancel request is handled on the main thread in
 * onStartCommand, which flags the shared serializer and builder that the worker checks after each
 * long step.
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
 * An {@link IntentService} for loading, expanding, and saving Playlists.
 */
public class Podcast6522_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by the service; the matching request extras are listed further down.
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts; each one carries the DEFAULT category.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Maximum accepted age of a saved playlist in milliseconds; zero or a negative value turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file that holds the last LoadState under the STATUS key,
     * read back by getStatus().
     */
    private static final String PlaylistManager_PREFS =
            "com.mivorio.dev232445.app294309.Podcast6522.PlaylistManager";
    private static final String PlaylistManager_PREFS__status = "STATUS";

    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() reads and replaces them on the worker thread.
     */
    private volatile PlaylistBuilder builder;
    private volatile boolean cancelled;
    private volatile PlaylistSerializer serializer;
    /**
     * Mirrors the value last written by setStatus(); the broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile LoadState status =
            LoadState.UNKNOWN;

    public Podcast6522_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast6522_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer is not cancelled while the status is SAVING, so a write already in progress
        // can finish when the service is destroyed; a pending or running builder is always
        // cancelled.
        if (status != LoadState.SAVING &&
                serializer != null &&
                (serializer.isPending() || serializer.isRunning())) {
            serializer.state = TaskStatus.CANCELLED;
        }
        if (builder != null &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "onStartCommand() - action: " + action); }

            // Cancellation is handled here because onStartCommand() runs on the main thread as
            // soon as the intent arrives, while onHandleIntent() would only see it after the
            // current job finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (serializer != null) {
                    // The state is set directly on the serializer; loadSavedPlaylist() and the
                    // load branch read it back through isCancelled().
                    serializer.state = TaskStatus.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued for the worker, where onHandleIntent() deliberately
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles an Intent in the Podcast6522_PlaylistManager.
     *
     * @param intent  An Intent describing the desired Playlists operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "onHandleIntent() - action: " + action); }

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the age limit defaults to 86400000 ms, which is 24 × 60 × 60 ×
                // 1000, one day.
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A null or empty filename fails at once with ERROR_LOADING; a null name is then
                // left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "handleLoading: \"" + filename + "\", " + maxAgeMilliseconds + ", mCancelled: " + cancelled); }

                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMilliseconds);

                    // A cancel can arrive while the load is running, so it is checked afterwards
                    // and CANCELLED_LOADING replaces whatever status the load set.
                    if (cancelled || // check for 2nd cancellation !!!
                            (serializer != null &&
                                    serializer.isCancelled()) ||
                            (builder != null &&
                                    builder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError4(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The receiver gets whatever status loadSavedPlaylist() left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    }

                } else {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError4(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);

                final Playlist playlist =
                        intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (playlist != null) {
                    final String playlistId = playlist.getId();

                    // Missing resource-id extras default to 0.
                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;

                    // Saving after expansion is allowed only for a non-empty name; a null name
                    // still reads the flag, and savePlaylist4() then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }

                    if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled); }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before building starts ends the request with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) { // check for 2nd cancellation !!!
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError4(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder is kept in a field so that a cancel or onDestroy() on
                            // the main thread can stop it in the middle of a build.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                            if (builder != null) {
                                // The four arrays are read from the resource ids in the request
                                // and passed to addTracks() in this order: files, titles,
                                // descriptions, track types.
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                expandedPlaylist = builder
                                        .setTitle(playlist.getTitle())
                                        .setDescription(playlist.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                                if (BuildConfig.DEBUG) {
                                    Log.d(this.getClass().getSimpleName(), "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                                    Log.d(this.getClass().getSimpleName(), "mPlaylistBuilder ID = " + builder.getId());
                                    Log.d(this.getClass().getSimpleName(), "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                                }
                            }
                        }
                    }

                    // A cancel during build() takes precedence over any playlist it returned, so
                    // the result is dropped and CANCELLED_EXPANDING is broadcast.
                    if (builder != null && builder.isCancelled()) { // check for 3rd cancellation !!!
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError4(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // broadcastExpanded() sets EXPANDED first; an optional save then moves the
                        // status to SAVING and SAVED or ERROR_SAVING and sends a second broadcast.
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist4(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError4(null, playlistId);
                    }
                } else {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError4(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is SAVING before the serializer is replaced, so onDestroy() already
                // leaves serializers alone for this request.
                setStatus(LoadState.SAVING);
                final Playlist playlist =
                        intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist4(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the stored playlist only when the file loads and passes the age check, leaving
     * FRESH; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
     * unchanged if the serializer was cancelled.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliseconds) {
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliseconds); }

        Playlist playlist = null;

        if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "Checking for playlist: " + filename); }

        // Stored in the field before loading so that a cancel on the main thread can reach this
        // serializer.
        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                // The clock is read before load(), so the time spent reading the file does not
                // count towards the age.
                final long currentTimeMilliseconds =
                        System.currentTimeMillis();
                serializer.load(this, filename);

                if (!serializer.isCancelled() &&
                        !serializer.isFailed()) {
                    if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "mPlaylistSerializer ID = " + serializer.id); }

                    // Example: now = 1,000,000, saved timestamp = 900,000, giving age 100,000 ms,
                    // well under the default 86,400,000, so the playlist is fresh.
                    final long ageMilliseconds =
                            currentTimeMilliseconds - serializer.timestamp;

                    // A negative age means the timestamp is later than the current time; like an
                    // age over the limit, it makes the playlist STALE.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "Playlist deemed stale, age: " + ageMilliseconds + "ms, rejected: " + filename);}
                        setStatus(LoadState.STALE);
                    } else {
                        playlist = serializer.getPlaylist(this);

                        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "playlist ID = " + playlist.getId()); }

                        if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "Playlist deemed fresh, age: " + ageMilliseconds + "ms, loaded: " + filename); }
                        setStatus(LoadState.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error for the caller: it becomes NOT_FOUND, which the
                // load branch reports through the not-loaded broadcast.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful write returns early. A null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist4(final Playlist playlist, final String filename) {
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "savePlaylist(), filename: " + filename); }
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "playlist: " + playlist); }

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);

            if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "Saving playlist to: \"" + filename + "\""); }

            // Replacing the shared serializer makes any later cancel or onDestroy() act on this
            // save's serializer.
            serializer = new PlaylistSerializer(playlist);

            // for diagnostics only
            if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "playlist ID = " + playlist.getId()); }
            if (BuildConfig.DEBUG) { Log.d(this.getClass().getSimpleName(), "mPlaylistSerializer ID = " + serializer.id); }

            if (serializer != null) {
                try {
                    serializer.save(this, filename);

                    // SAVED is recorded before the broadcast, so a receiver that queries
                    // isSaving() already sees that the save has finished.
                    setStatus(LoadState.SAVED);

                    broadcastSaved(filename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(LoadState.ERROR_SAVING);
        broadcastError4(filename, null);
    }

    // state preferences
    private void setStatus(LoadState status) {
        // The field is updated first so the debug logs and the broadcasts that follow read the new
        // value.
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(PlaylistManager_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(PlaylistManager_PREFS__status, status.name());
                // commit() writes synchronously, so the new status is on disk before the next
                // broadcast is sent, and getStatus() in another component sees it.
                editor.commit();
            }
        }
    }

    // BROADCAST_ERROR
    private void broadcastError4(final String filename, final String playlistId) {
        // Each error broadcast carries the current status name, which tells receivers which
        // operation failed and why, for example CANCELLED_EXPANDING or ERROR_SAVING.
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "broadcastError(), status: " + status); }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS,
                status.name());

        // Filename and playlist id are added only when non-null: load and save errors pass a
        // filename, expand errors pass a playlist id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        sendBroadcast(intent);
    }

    // BROADCAST_PLAYLIST_EXPANDED
    private void broadcastExpanded(Playlist expandedPlaylist) {
        // EXPANDED is recorded before the null check, so the status changes even when no broadcast
        // follows.
        setStatus(LoadState.EXPANDED);
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "broadcastExpanded(), status: " + status); }
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_PLAYLIST,
                    expandedPlaylist);
            // The id is sent beside the full playlist so that receivers can match it without
            // unpacking the parcel.
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    expandedPlaylist.getId());

            sendBroadcast(intent);
        }
    }

    // BROADCAST_PLAYLIST_LOADED
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "broadcastLoaded(), status: " + status); }
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // No status extra is added here; a successful load has already left the status at
            // FRESH.
            intent.putExtra(EXTRA_PLAYLIST,
                    playlist);
            intent.putExtra(EXTRA_FILENAME,
                    filename);

            sendBroadcast(intent);
        }
    }

    // BROADCAST_PLAYLIST_NOT_LOADED
    private void broadcastNotLoaded(String filename) {
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "broadcastNotLoaded(), status: " + status); }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS,
                status.name());
        intent.putExtra(EXTRA_FILENAME,
                filename);

        sendBroadcast(intent);
    }


    private void broadcastSaved(String filename) {
        if (BuildConfig.DEBUG) { Log.v(this.getClass().getSimpleName(), "broadcastSaved(), status: " + status); }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the filename is sent; the status is SAVED when this is called.
        intent.putExtra(EXTRA_FILENAME,
                filename);

        sendBroadcast(intent);
    }


    /**
     * The static queries read the persisted status rather than the instance field, so they work
     * from any context whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadState.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final LoadState temp =
                getStatus(context);

        // EXPANDING counts as loading as well as LOADING itself.
        return (temp == LoadState.LOADING || temp == LoadState.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final LoadState temp =
                getStatus(context);

        // EXPANDING also counts as saving, as does SAVING.
        return (temp == LoadState.SAVING || temp == LoadState.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the STATUS key has never been written. A stored name must match a
     * LoadState constant, or valueOf() throws IllegalArgumentException.
     */
    private static LoadState getStatus(ContextWrapper context) {
        LoadState status =
                LoadState.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(PlaylistManager_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PlaylistManager_PREFS__status)) {
                final String name =
                        prefs.getString(PlaylistManager_PREFS__status, LoadState.UNKNOWN.name());
                status = LoadState.valueOf(name);

                if (BuildConfig.DEBUG) { Log.v(context.getClass().getSimpleName(), "got Status from prefs: " + status); }
            }
        }

        return status;
    }
}
