/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. Each step is also recorded as a LoadState name in
 * a private shared-preferences file, which the static helpers read back for other components.
 * Loading reads a serialized playlist and rejects it when it is older than a maximum age.
 * Expanding builds a full playlist from four string-array resources named in the intent and can
 * save the result afterwards. A cancel request arrives on the main thread through onStartCommand
 * and sets flags on the running serializer or builder, which the worker checks before it
 * broadcasts.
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

import static java.util.concurrent.TimeUnit.HOURS;

public class Podcast6532_PlaylistManager extends IntentService {
    private static final String LOG_TAG = "PlaylistManager";

    /**
     * Matched against the intent action in onHandleIntent; the CANCEL action also gets handled
     * early in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.action.EXPAND";

    /**
     * Extra keys used both on incoming work intents and on the outgoing result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";

    /**
     * Shared by setStatus and readStatus; the status is stored under the key "STATUS" in this
     * file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager";
    public static final String RECEIVER_HANDLERS_FILTER = "com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast";
    /**
     * Error broadcasts use this action, and the receiver reads EXTRA_STATUS to learn which
     * LoadState failed.
     */
    public static final String RECEIVER_ACTION_ERROR = RECEIVER_HANDLERS_FILTER + ".ERROR";

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this same instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile LoadState status = LoadState.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the serializer is left alone so the write can finish; in any other state a
        // pending or running serializer is marked cancelled through its state field.
        if (status != LoadState.SAVING) {
            if (serializer != null && (serializer.isPending() || serializer.isRunning())) {
                serializer.state = TaskStatus.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, not when the worker reaches it,
        // so a cancel can reach the job that is already running; the intent is still queued by
        // super, where the CANCEL branch does nothing.
        if( intent!=null ) {
            final String action = intent.getAction();
            final String logMessage = "onStartCommand() - action: " + action;
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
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

    public Podcast6532_PlaylistManager() {
        super("Podcast6532_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if( intent!=null ) {
            final String action = intent.getAction();
            final String logMessage = "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 hours, that is 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, HOURS.toMillis(24));
                // A null or empty name is an error; broadcastError then omits the file-name extra
                // when the name is null.
                if (fileName != null && !"".equals(fileName)) {
                    final String logMessage1 = String.format("handleLoading: \"%s\", %d, mCancelled: %b", fileName, maxAgeMillisecs, cancelled);
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancellation sources suppresses the loaded or not-loaded
                    // broadcast, even if loading produced a playlist.
                    if (!cancelled &&
                            !(serializer != null && serializer.isCancelled()) &&
                            !(builder != null && builder.isCancelled())) {
                        // A null result covers stale, missing and unreadable files; the not-loaded
                        // broadcast carries the status loadPlaylist set, so receivers can tell
                        // these apart.
                        if (loadedPlaylist != null) {
                            broadcastLoaded(fileName, loadedPlaylist);
                        } else {
                            broadcastNotLoaded(fileName);
                        }
                    } else {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                final Playlist basePlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (basePlaylist != null) {
                    final String id = basePlaylist.getId();
                    // Each of the four resource IDs defaults to 0, which names no resource, so
                    // callers must supply all four.
                    final int audioFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the first test because "".equals(null) is false;
                    // savePlaylist then rejects the null name and broadcasts a save error.
                    final boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    final String logMessage1 = String.format("handleExpanding: \"%s\", mCancelled: %b", fileName, cancelled);
                    // The cancel is checked before any resources are read, and the playlist ID is
                    // reported so the receiver can tell which expansion stopped.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.getId());
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // the build is in progress.
                            builder = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getActivityClassName());
                            if (builder != null) {
                                final String[] fileNames = res.getStringArray(audioFilesArrayResId);
                                final String[] titles = res.getStringArray(titlesArrayResId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                final String[] trackTypeNames = res.getStringArray(trackTypesArrayResId);
                                // The base playlist's ID is also used as the name, and the four
                                // parallel arrays go to the builder together.
                                expandedPlaylist = builder
                                        .setName(basePlaylist.getId())
                                        .addTracks(fileNames, titles, descriptions, trackTypeNames)
                                        .build();
                                final String logMessage6 = String.format("playlist ID = %s, activityClassName = %s", basePlaylist.getId(), basePlaylist.getActivityClassName());
                                final String logMessage7 = String.format("mPlaylistBuilder ID = %s", builder.getId());
                                final String logMessage8 = String.format("expandedPlaylist ID = %s, activityClassName = %s", (expandedPlaylist != null ? expandedPlaylist.getId() : null), basePlaylist.getActivityClassName());
                            }
                        }
                    }
                    // Builder cancellation wins over a non-null result; the expanded broadcast
                    // goes out before the optional save, so receivers get the playlist even if
                    // saving fails.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadState.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfter) {
                            // Moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no playlist parcel there is no ID to report, so the error broadcast
                    // carries neither the name nor the ID.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the serializer that
                // savePlaylist is about to create.
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        final String logMessage = "savePlaylist(), filename: " + fileName;
        final String logMessage2 = "playlist: " + playlist;
        // A null playlist, or a null or empty name, skips to the ERROR_SAVING path below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadState.SAVING);
            final String logMessage1 = String.format("Saving playlist to: \"%s\"", fileName);
            // Stored in the field so that a cancel in onStartCommand can still reach it; onDestroy
            // skips it because the status is SAVING.
            serializer = new PlaylistSerializer(playlist);
            final String logMessage3 = String.format("playlist ID = %s", playlist.getId());
            final String logMessage4 = String.format("mPlaylistSerializer ID = %s", serializer.id);
            if (serializer == null) {
                return;
            }
            try {
                // On success, return skips the error lines; an IOException is printed and then
                // falls through to them.
                serializer.save(this, fileName);
                setStatus(LoadState.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns a playlist only when the stored one is fresh; otherwise it returns null after
     * setting STALE, NOT_FOUND or ERROR_LOADING. A cancelled load leaves the status at LOADING for
     * onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        final String logMessage = String.format("loadSavedPlaylist: \"%s\", %d", fileName, maxAgeMillisecs);
        Playlist loadedPlaylist = null;
        final String logMessage3 = "Checking for playlist: " + fileName;
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Taken before the read, so the time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                serializer.load(this, fileName);
                if (!serializer.isCancelled() && !serializer.isFailed()) {
                    final String logMessage2 = String.format("mPlaylistSerializer ID = %s", serializer.id);
                    // Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which
                    // is above 86,400,000, so the playlist is stale. A negative age (a timestamp
                    // in the future) is also stale, and a maximum of 0 or less turns the check
                    // off.
                    final long age = now - serializer.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        final String logMessage4 = String.format("Playlist deemed stale, age: %dms, rejected: %s", age, fileName);
                        setStatus(LoadState.STALE);
                    } else {
                        loadedPlaylist = serializer.getPlaylist(this);
                        final String logMessage1 = String.format("playlist ID = %s", loadedPlaylist.getId());
                        final String logMessage4 = String.format("Playlist deemed fresh, age: %dms, loaded: %s", age, fileName);
                        setStatus(LoadState.FRESH);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w(LOG_TAG, "File not found, VAVAVOOM: " + fileName);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes both the field and the preferences; commit() writes synchronously, so readStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(LoadState status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stores the enum name, which readStatus turns back into a value with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent as an implicit broadcast with the default category; it carries only the file name,
     * without the status.
     */
    private void broadcastSaved(final String fileName) {
        final String logMessage = "broadcastSaved(), status: " + status;
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Always includes the current status name; the file name and playlist ID are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final String logMessage = "broadcastError(), status: " + status;
        final Intent intent = new Intent();
        intent.setAction(RECEIVER_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String fileName) {
        final String logMessage = "broadcastNotLoaded(), status: " + status;
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing, so the caller must handle the null case itself, as
     * onHandleIntent does with broadcastNotLoaded.
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        final String logMessage = "broadcastLoaded(), status: " + status;
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(intent);
        }
    }

    /**
     * Carries the ID separately so receivers can match the result without unparcelling the
     * playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        final String logMessage = "broadcastExpanded(), status: " + status;
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev232445.app294309.Podcast6532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * These read the persisted status, not the field, so they work from any component. onDestroy
     * does not reset it, so the last state written stays readable after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadState.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final LoadState status = readStatus(contextWrapper);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final LoadState status = readStatus(contextWrapper);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been written.
     */
    private static LoadState readStatus(ContextWrapper contextWrapper) {
        LoadState status = LoadState.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Stored values are enum names written by setStatus. Renaming or removing a
                // LoadState constant makes valueOf throw for a value stored under the old
                // name.
                status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
                final String logMessage = "got Status from prefs: " + status;
            }
        }
        return status;
    }
}
