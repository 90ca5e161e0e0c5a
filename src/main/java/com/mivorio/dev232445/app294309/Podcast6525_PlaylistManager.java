/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, which handles
 * one queued request at a time. onHandleIntent picks the work by the intent's action, and each
 * step records a LoadState through setStatus. setStatus keeps that state in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it without
 * a service instance. Results go out as implicit broadcasts. A cancel request is acted on in
 * onStartCommand on the main thread: it marks the shared volatile serializer and builder as
 * cancelled while the worker may still be using them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast6525_PlaylistManager extends IntentService {
    /**
     * Action names that onHandleIntent and onStartCommand compare against with equals, so a
     * caller's intent must carry exactly one of these strings.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used in both directions: requests read them, and the broadcasts reuse
     * EXTRA_FILENAME, EXTRA_PLAYLIST, EXTRA_STATUS and EXTRA_PLAYLIST_ID.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions. Each broadcast also carries CATEGORY_DEFAULT, so receiver filters must
     * accept that category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file holding the last status under the key "STATUS".
     */
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev232445.app294309.Podcast6525.PlaylistManager";

    // Default maximum age of a saved playlist: 24 hours.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String TAG = "PlaylistManager";

    /**
     * With both flags false, the message strings built in each method are never logged.
     */
    private static final boolean LOG = false;
    private static final boolean DEBUG = false;

    /**
     * Kept in step with the preferences copy by setStatus. The broadcasts read this field to
     * report the current status.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Replaced by each load or save, so handleCancel and onDestroy only reach the most recent
     * serializer.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Set only by handleExpanding and kept for later intents in the same instance, so
     * handleLoading's cancel check can see a builder left from an earlier expansion.
     */
    private volatile PlaylistBuilder builder;

    /**
     * Written on the main thread by handleCancel and read on the worker thread. Nothing here
     * clears it, so every later load or expansion in this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Podcast6525_PlaylistManager() {
        super("Podcast6525_PlaylistManager");
    }

    /**
     * Success is SAVED plus a saved broadcast. A null playlist, a null or empty filename, or an
     * IOException all reach ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String message = "";

        message += "savePlaylist(), filename: " + filename;
        message += "\nplaylist: " + playlist;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadState.SAVING);
            message += "\nSaving playlist to: \"" + filename + "\"";

            // Save new Playlist to file.
            serializer = new PlaylistSerializer(playlist);
            message += "\nplaylist ID = " + playlist.getId();
            message += "\nmPlaylistSerializer ID = " + serializer.id;

            if (serializer != null) {
                try {
                    // A cancel that arrives during this call sets serializer.state, which this
                    // method does not check afterwards.
                    serializer.save(this, filename);
                    setStatus(LoadState.SAVED);

                    if (LOG) {
                        Log.d(TAG, message);
                    }
                    broadcastSaved(filename);

                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        // Reached both when the guard above fails and when the save throws, because only success
        // returns early.
        setStatus(LoadState.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Returns null unless a saved playlist is found, read without cancel or failure, and young
     * enough. The status left behind (FRESH, STALE, NOT_FOUND or ERROR_LOADING) tells the caller
     * which case happened.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {
        String message = "";
        Playlist playlist = null;

        message += "loadSavedPlaylist: \"" + filename + "\", " + maxAge;

        message += "\nChecking for playlist: " + filename;

        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The age is measured from the moment loading starts, not from when it finishes.
                long date = System.currentTimeMillis();

                serializer.load(this, filename);

                if ((!serializer.isCancelled()) && (!serializer.isFailed())) {
                    message += "\nmPlaylistSerializer ID = " + serializer.id;
                    // Example with the default maxAge of 86400000: a playlist saved 3600000 ms ago
                    // is fresh, while one saved 90000000 ms ago is stale. A negative age, from a
                    // timestamp later than now, counts as stale unless maxAge is zero or less,
                    // which turns the age check off.
                    long age = date - serializer.timestamp;

                    // Check if playlist is deemed stale or not...
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = serializer.getPlaylist(this);
                        message += "\nplaylist ID = " + playlist.getId();
                        message += "\nPlaylist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                        if (DEBUG) {
                            Log.d(TAG, message);
                        }
                    }
                    else {
                        message += "\nPlaylist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);
                        if (DEBUG) {
                            Log.d(TAG, message);
                        }
                    }
                }
                else {
                    setStatus(LoadState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is a normal first-run case, so it is logged as a warning rather
                // than treated as an I/O error.
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * The status is stored twice, in memory for this instance and in preferences for the static
     * readers. commit writes to disk before returning, which here runs on the worker thread.
     */
    private void setStatus(LoadState status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return((status == LoadState.LOADING) || (status == LoadState.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return((status == LoadState.SAVING) || (status == LoadState.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return(getStatus(contextWrapper) == LoadState.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    private static LoadState getStatus(ContextWrapper contextWrapper) {
        LoadState status = LoadState.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be a LoadState constant name. valueOf throws
                // IllegalArgumentException for any other value, so renaming a constant breaks
                // statuses that are already stored.
                status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
                if (LOG) {
                    Log.d(TAG, "got Status from prefs: " + status);
                }
            }
        }

        return(status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The status is set before any work starts, so the static checks report the step while it
     * runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String message = "";

        if (intent != null) {
            final String action = intent.getAction();

            message += "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the 24-hour default. Passing zero or less turns
                // the staleness check off in loadSavedPlaylist.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                handleLoading(filename, maxAgeMillisec);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                // Expanding needs a Parcelable playlist. Without one, the error broadcast carries
                // neither a filename nor an ID.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    // Callers must send all four array resource IDs. The ID_NULL fallback names no
                    // resource for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag, which defaults to false, and a
                    // filename other than the empty string.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
                }
                else {
                    setStatus(LoadState.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                handleSaving(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
            if (DEBUG) {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * IntentService queues each intent for the worker thread, so a cancel handled only in
     * onHandleIntent would wait behind the running job. Checking here on the main thread flags it
     * at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String message = "";

        if (intent != null) {
            final String action = intent.getAction();

            message += "onStartCommand() - action: " + action;
            if (ACTION_CANCEL.equals(action)) {
                handleCancel();
            }
            if (DEBUG) {
                Log.d(TAG, message);
            }
        }

        // The super call still queues the intent, so a cancel intent later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Produces exactly one broadcast: loaded, not loaded, or error. A null or empty filename goes
     * straight to ERROR_LOADING.
     */
    private void handleLoading(final String filename, final long maxAgeMillisec) {
        Playlist playlist = null;

        if (filename != null && !"".equals(filename)) {
            String message = "";

            message += "handleLoading(): \"" + filename + "\", " + maxAgeMillisec + ", mCancelled: " + cancelled;

            playlist = loadSavedPlaylist(filename, maxAgeMillisec);

            // Cancellation wins over a successful read, so a playlist loaded just before a cancel
            // is dropped and reported as CANCELLED_LOADING.
            if ((cancelled) || ((serializer != null) && (serializer.isCancelled())) || ((builder != null) && (builder.isCancelled()))) { // e.g. cancelled while still loading
                setStatus(LoadState.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else {
                if (playlist != null) {
                    if (DEBUG) {
                        Log.d(TAG, message);
                    }

                    broadcastLoaded(playlist, filename);
                }
                else {
                    if (DEBUG) {
                        Log.d(TAG, message);
                    }
                    // The not-loaded broadcast carries the status left by loadSavedPlaylist, so
                    // receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded(filename);
                }
            }
        }
        else {
            setStatus(LoadState.ERROR_LOADING);

            broadcastError(filename, null);
        }
    }

    /**
     * Rebuilds a playlist from the four parallel string arrays, keeping the source playlist's ID
     * as both ID and name and keeping its current index. If the arrays are read but no playlist is
     * built, the result is ERROR_EXPANDING.
     */
    private void handleExpanding(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Playlist expandedPlaylist = null;
        String message = "";

        message += "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

        // An earlier cancel stops the work before any resources are read.
        if (cancelled) {
            setStatus(LoadState.CANCELLED_EXPANDING);

            broadcastError(null, playlist.getId());
            return;
        }
        else if (playlist != null) {
            Resources res = getResources();

            if (res != null) {
                // Populate expanded Playlist from Resources.
                builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                if (builder != null) {
                    String files[] = res.getStringArray(filesResId);
                    String titles[] = res.getStringArray(titlesResId);
                    String descriptions[] = res.getStringArray(descriptionsResId);
                    String trackTypes[] = res.getStringArray(trackTypesResId);
                    // The arrays are passed as they are to addTracks, which pairs them up entry by
                    // entry.
                    expandedPlaylist = builder.setName(playlist.getId())
                            .setCurrentIndex(playlist.getCurrentIndex())
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    message += "\nplaylist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                    message += "\nmPlaylistBuilder ID = " + builder.getId();
                    message += "\nexpandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = " + playlist.getActivityClassName();
                }
            }
        }

        // Checked before the result so that a cancel during build reports CANCELLED_EXPANDING even
        // if build returned a playlist.
        if ((builder != null) && builder.isCancelled()) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
        }
        else if (expandedPlaylist != null) {
            setStatus(LoadState.EXPANDED);

            broadcastExpanded(expandedPlaylist);

            // Saving happens after the expanded broadcast, so receivers get the playlist even if
            // the save fails. The status then moves from EXPANDED through SAVING to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else {
            setStatus(LoadState.ERROR_EXPANDING);
            broadcastError(null, playlist.getId());
        }
    }

    /**
     * A null playlist or filename is handled inside savePlaylist.
     */
    private void handleSaving(final Playlist playlist, final String filename) {
        savePlaylist(playlist, filename);
    }

    /**
     * Runs on the main thread. It sets the flag first so the worker sees it even when no
     * serializer or builder exists yet.
     */
    private void handleCancel() {
        cancelled = true;

        // Cancel any in progress tasks.
        if (serializer != null) {
            // The serializer is cancelled by setting its state field directly, while the builder
            // is cancelled by calling its cancel method.
            serializer.state = TaskStatus.CANCELLED;
        }
        if (builder != null) {
            builder.cancel();
        }

        // Stopping leads to onDestroy, which checks the tasks again.
        stopSelf();
    }


    /**
     * Does nothing for a null playlist. Otherwise the playlist travels as a Parcelable extra
     * together with the filename it came from.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        String message = "";

        message += "broadcastLoaded(), status: " + status;

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

            if (LOG) {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * Sent even when the filename is null, in which case the filename extra is null.
     */
    private void broadcastNotLoaded(String filename) {
        String message = "";

        message += "broadcastNotLoaded(), status: " + status;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name. Receivers can turn it back into a value with
        // LoadState.valueOf.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);

        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Puts the ID in its own extra so receivers can match it without unparceling the playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        String message = "";

        message += "broadcastExpanded(), status: " + status;

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);

            if (LOG) {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * Carries only the filename. Receivers that need the saved playlist must keep their own copy.
     */
    private void broadcastSaved(String filename) {
        String message = "";

        message += "broadcastSaved(), status: " + status;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);

        if (LOG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Every error path uses this one action. The status extra tells which kind of error, and the
     * filename and ID extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        String message = "";

        message += "broadcastError(), status: " + status;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);

        if (LOG) {
            Log.w(TAG, message);
        }
    }

    /**
     * Cancels work that is still running or pending, with one exception: a serializer is left
     * alone while the status is SAVING, so an in-progress save can finish.
     */
    @Override
    public void onDestroy() {
        // cancel any in progress tasks.
        if ((status != LoadState.SAVING) && (serializer != null) && ((serializer.isRunning()) || (serializer.isPending()))) {
            serializer.state = TaskStatus.CANCELLED;
        }
        // Unlike the serializer, the builder is cancelled whatever the status is.
        if ((builder != null) && ((builder.isRunning()) || (builder.isPending()))) {
            builder.cancel();
        }
        super.onDestroy();
    }
}
