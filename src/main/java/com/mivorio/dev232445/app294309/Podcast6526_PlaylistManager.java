/*
 * Loads, expands and saves playlists on the worker thread of an IntentService. It reports each
 * outcome by broadcast, and it keeps a LoadState both in a volatile field and in private
 * SharedPreferences so other components can poll it through the static isLoading, isSaving and
 * isExpanding checks. Loading goes from onHandleIntent through loadSavedPlaylist, which uses a
 * PlaylistSerializer and an age check. Expanding builds a new playlist with a PlaylistBuilder from
 * four string-array resources, and can then call savePlaylist. Cancellation arrives in
 * onStartCommand on the main thread and marks the shared cancelled flag, serializer and builder
 * that the worker is using.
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
 * One instance handles queued intents one at a time on its worker thread. The serializer, builder
 * and status fields are rewritten by each request and are read from the main thread by
 * onStartCommand and onDestroy.
 */
public class Podcast6526_PlaylistManager extends IntentService {

    //========================================
    // Action constants
    //========================================
    private static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.action.CANCEL";

    //========================================
    // Intent extras constants
    //========================================
    private static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long. When it is absent, ACTION_LOAD uses one day (1000 * 60 * 60 * 24 =
     * 86,400,000 ms), and a value of zero or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries LoadState.name() of the current status on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
    /**
     * These four ids name string arrays that are read with getStringArray during ACTION_EXPAND.
     * They default to 0, which is not a valid resource id, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string; a null filename still gets
     * through and is rejected later by savePlaylist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //========================================
    // Broadcast constants
    //========================================
    private static final String BROADCAST_ERROR = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.ERROR";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so receivers filter on action and category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager.broadcast.PLAYLIST_SAVED";

    //========================================
    // Private fields
    //========================================
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status that persistStatus wrote; broadcastError and onDestroy
     * read it.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Replaced on each expand and kept afterwards, so the cancellation check in ACTION_LOAD can
     * still see a builder left over from an earlier expand.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Replaced on each load or save; onStartCommand and onDestroy cancel it by writing its state
     * field directly.
     */
    private volatile PlaylistSerializer playlistSerializer;

    //========================================
    // Constructors
    //========================================

    public Podcast6526_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast6526_PlaylistManager");
    }

    //========================================
    // Methods
    //========================================

    private Playlist loadSavedPlaylist(String filename, long maxAgeMs) {
        // Returns null when the file is missing, unreadable, stale, cancelled or failed. A
        // cancelled read returns before any status is written, so the stored status
        // stays LOADING; a failed read records ERROR_LOADING.
        String logMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMs;
        Playlist playlist = null;
        logMessage = "Checking for playlist: " + filename;

        // The new serializer is stored in the field before load runs, so a cancel handled
        // meanwhile on the main thread marks this instance.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {

            try {
                long now = System.currentTimeMillis();
                // A missing file surfaces as FileNotFoundException and other read errors as
                // IOException, and each is recorded as a different status below.
                playlistSerializer.load(this, filename);

                // If the serialization has been cancelled or was unsuccessful, move on.
                if (playlistSerializer.isFailed()) persistStatus(LoadState.ERROR_LOADING);
                if (playlistSerializer.isCancelled() || playlistSerializer.isFailed())
                    return null;

                logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;

                // Check whether the file is stale.
                long fileAge = now - playlistSerializer.timestamp;
                // With maxAgeMs 86,400,000 and a file written one hour ago, fileAge is 3,600,000,
                // so the playlist is FRESH. A timestamp in the future makes fileAge negative,
                // which counts as STALE unless maxAgeMs is 0 or less, in which case any age is
                // accepted.
                if (maxAgeMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMs)) {

                    playlist = playlistSerializer.getPlaylist(this);
                    logMessage = "playlist ID = " + playlist.getId();
                    logMessage = "Playlist deemed fresh, age: " + fileAge + "ms, loaded: " + filename;
                    persistStatus(LoadState.FRESH);
                } else {
                    logMessage = "Playlist deemed stale, age: " + fileAge + "ms, rejected: " + filename;
                    persistStatus(LoadState.STALE);
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass; it records NOT_FOUND instead of ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                persistStatus(LoadState.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(LoadState.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Writes a playlist to the named file. On success it records SAVED and broadcasts
     * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
     * IOException records ERROR_SAVING and sends an error broadcast without a playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String logMessage = "savePlaylist(), filename: " + filename;
        logMessage = "playlist: " + playlist;

        if (playlist == null || filename == null || "".equals(filename)) {
            persistStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
           return;
        }

        // SAVING must be recorded before the write, because onDestroy skips cancelling the
        // serializer while the status is SAVING.
        persistStatus(LoadState.SAVING);
        logMessage = "Saving playlist to: \"" + filename + "\"";

        // Storing the new serializer in the field lets a cancel on the main thread reach the save
        // that is running.
        playlistSerializer = new PlaylistSerializer(playlist);
        logMessage = "playlist ID = " + playlist.getId();
        logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;

        if (playlistSerializer == null)
            return;

        try {
            playlistSerializer.save(this, filename);
            persistStatus(LoadState.SAVED);
            logMessage = "broadcastSaved(), status: " + status;

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            persistStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory status and the stored one together. commit() writes synchronously, so a
     * static reader in another component sees the new value once this returns.
     */
    private void persistStatus(LoadState newStatus) {
        status = newStatus;

        // The preferences file name must match the one readStatus uses, or the static checks will
        // only ever see UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name and parsed back with LoadState.valueOf in
                // readStatus.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the status current at call time into the intent, so every caller persists the failing
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        String logMessage = "broadcastError(), status: " + status;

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
    }

    //========================================
    // Static methods
    //========================================

    static boolean isExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.EXPANDING;
    }

    /**
     * Also true during EXPANDING, so a caller sees an expand as still loading.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * Also true during EXPANDING; SAVED and every other state return false.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored string that is not a LoadState
     * constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    private static LoadState readStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6526.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
            String logMessage = "got Status from prefs: " + status;
        }
        return status;
    }

    //========================================
    // service methods
    //========================================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the serializer is left alone, so a destroy does not interrupt a
        // file that is half written; a serializer that is loading is marked CANCELLED.
        if (status != LoadState.SAVING) {
            if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
                playlistSerializer.state = TaskStatus.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, if it is pending or running.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            String logMessage = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading returns true while the file is read.
                persistStatus(LoadState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long ageMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)) {
                    persistStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    logMessage = "handleLoading: \"" + filename + "\", " + ageMilliSecs + ", mCancelled: " + cancelled;
                    Playlist playlist = loadSavedPlaylist(filename, ageMilliSecs);

                    // Cancellation takes precedence over any result. It is triggered by the
                    // service flag, by the serializer for this load, or by a cancelled builder
                    // from an earlier expand, and it turns the outcome into CANCELLED_LOADING with
                    // an error broadcast.
                    if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        persistStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        // Reached only when loadSavedPlaylist returned a playlist, which means it
                        // recorded FRESH.
                        logMessage = "broadcastLoaded(), status: " + status;

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist travels as a Parcelable extra, together with the
                            // filename it came from.
                            loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }

                    } else {
                        logMessage = "broadcastNotLoaded(), status: " + status;

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadSavedPlaylist recorded: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isLoading, isSaving and isExpanding all return
                // true until this request ends.
                persistStatus(LoadState.EXPANDING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (playlist == null) {
                    persistStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String playlistId = playlist.getId();
                    // Each id falls back to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // If filename is "", saving is turned off. If filename is null and the flag is
                    // true, saveAfterExpanding is true and savePlaylist later records
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    logMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

                    // A cancel that arrives before building starts records CANCELLED_EXPANDING and
                    // ends the request without touching resources or the builder.
                    if (cancelled) {
                        persistStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;

                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new builder keeps the incoming playlist's id and activity class
                            // name, and it is stored in the field so a cancel on the main thread
                            // can reach it.
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Title, repeat mode and play order are copied from the incoming
                                // playlist, and the tracks come from the four parallel string
                                // arrays.
                                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle())
                                        .setRepeatMode(playlist.getRepeatMode())
                                        .setPlayOrder(playlist.getPlayOrder())
                                        .addTracks(files, titles, descs, trackTypes)
                                        .build();

                                logMessage = "playlist ID = " + playlist.getId()
                                        + ", activityClassName = " + playlist.getActivityClassName();
                                logMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                                logMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null)
                                        + ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any playlist it returned,
                    // giving CANCELLED_EXPANDING.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        persistStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted and broadcast before the optional save, so
                        // listeners receive PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
                        // error.
                        persistStatus(LoadState.EXPANDED);
                        logMessage = "broadcastExpanded(), status: " + status;

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // A missing resources object or a null build result ends here as
                        // ERROR_EXPANDING, with the playlist id in the error broadcast.
                        persistStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist, unless savePlaylist
                // rejects the input first.
                persistStatus(LoadState.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            String logMessage = "onStartCommand() - action: " + action;

            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker, so a cancel is acted on here and does not wait its turn in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // The volatile flag is checked by the worker before an expand starts and after a
                // load returns.
                cancelled = true;

                if (playlistSerializer != null) {
                    playlistSerializer.state = TaskStatus.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf leads to onDestroy, which cancels whatever serializer or builder is
                // still pending or running.
                stopSelf();
            }
        }

        // super queues this intent as well, so a cancel also reaches onHandleIntent later, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
