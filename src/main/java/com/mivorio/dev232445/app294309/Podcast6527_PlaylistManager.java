/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the Intent action and announcing each outcome with a broadcast whose
 * action names the result. Loading reads a saved file through a PlaylistSerializer and accepts it
 * only if its stored timestamp is young enough. Expanding fills a Playlist from four string-array
 * resources through a PlaylistBuilder and can then save it under a given file name. Each step
 * writes its LoadState into shared preferences, which the static queries read back without a
 * running instance. A CANCEL request is seen in onStartCommand on the main thread and flags the
 * serializer and builder that the worker thread may be using.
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
 * An {@link IntentService} subclass that loads, expands and saves Playlists on its
 * worker thread and reports the results with Intent broadcasts.
 *
 * The current status is also kept in shared preferences, so that it can be queried
 * with isExpanding(), isLoading() and isSaving().
 */
public class Podcast6527_PlaylistManager extends IntentService {
    /**
     * Last state set by setStatus; volatile because the worker thread writes it while main-thread
     * callbacks may read it.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Set only by a CANCEL request; the load and expand branches check it after or before their
     * work to report CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so it always refers to the most recent serializer, which is
     * the one onStartCommand and onDestroy mark as cancelled.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Replaced on every expand; a builder left cancelled from an earlier expand also makes a later
     * load report CANCELLED_LOADING.
     */
    private volatile PlaylistBuilder builder;

    private static final String TAG = "PlaylistManager";

    public Podcast6527_PlaylistManager() {
        super("Podcast6527_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A serializer still pending or running is marked cancelled on shutdown unless the last
        // state is SAVING, so a save in progress is left to finish.
        if ((status != LoadState.SAVING) && (serializer != null) && (serializer.isPending() || serializer.isRunning())) {
            serializer.state = TaskStatus.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null Intent, in which case nothing is done and no broadcast
        // is sent.
        if (intent != null) {
            String action = intent.getAction();
            String logMessage = "onHandleIntent() - action: " + action;
            if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before any work, so isLoading() is true from here until
                // loadSavedPlaylist replaces it with FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                setStatus(LoadState.LOADING);

                String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day.
                long maxAge = intent.getLongExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty name skips loading and goes straight to ERROR_LOADING.
                if ((fileName != null) && (!"".equals(fileName))) {
                    logMessage = "handleLoading: \"" +  fileName + "\", " + maxAge + ", mCancelled: " + cancelled;
                    Playlist playlist = loadSavedPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load returns, so even a playlist that did
                    // load is dropped and reported as an error if a cancel arrived meanwhile.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null playlist means stale, not found or failed; the NOT_LOADED
                        // broadcast carries the status name so receivers can tell which.
                        if (playlist != null) {
                            broadcastLoaded(playlist, fileName);
                        } else {
                            broadcastNotLoaded(fileName);
                        }
                    }
                } else {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }


            } else
            if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadState.EXPANDING);

                // Without a Playlist extra nothing is built and the branch ends in ERROR_EXPANDING
                // with neither file name nor id in the error broadcast.
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descrsResId = 0;
                int typesResId = 0;
                String fileName = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    filesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descrsResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                    // The empty-name test is false for a null name, so a null name with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    logMessage = "handleExpanding: \"" + fileName + "\", " + "mCancelled: " + cancelled;
                    // A cancel already seen returns before any resources are read, and the status
                    // is set to CANCELLED_EXPANDING.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder is stored in the field before building, so a
                                // CANCEL arriving on the main thread during build() can reach it
                                // through builder.cancel().
                                builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                                if (builder != null) {
                                    // The four resource ids come from int extras that default to 0
                                    // when absent; each is read as a string array and the four
                                    // arrays are passed together to addTracks.
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descrsResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);

                                    // The source playlist's id doubles as the name of the built
                                    // playlist, and its description is copied over.
                                    expandedPlaylist =
                                            builder
                                                    .setName(playlist.getId())
                                                    .setDescription(playlist.getDescription())
                                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                                    .build();

                                    logMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                                    logMessage = "mPlaylistBuilder ID = " + builder.getId();
                                    logMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", " + "activityClassName = " + playlist.getActivityClassName();
                                }
                            }
                        }
                    }
                    // Cancellation of the builder takes priority over a result, so an expanded
                    // playlist built just before cancel() is not broadcast.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(LoadState.EXPANDED);
                            broadcastExpanded(expandedPlaylist);

                            // The EXPANDED broadcast goes out before saving, so receivers get the
                            // playlist even if the save then fails with its own error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist,fileName);
                            }
                        } else {
                            setStatus(LoadState.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else
            if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist; when the input is rejected it is
                // replaced by ERROR_SAVING.
                setStatus(LoadState.SAVING);

                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
                String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist,fileName);

            } else
            if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the Intent is queued, which lets a CANCEL act while the
        // worker thread is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            String logMessage = "onStartCommand() - action: " + action;
            if ("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling marks the shared serializer and builder directly, so the job running
                // on the worker thread sees it through isCancelled().
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskStatus.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service; the CANCEL Intent itself is still passed on to the queue
                // below and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param fileName
     * @param maxAge maximum age in milliseconds, or 0 or less for no limit
     * @return the loaded Playlist, or null
     */
    private Playlist loadSavedPlaylist(String fileName, long maxAge) {
        String logMessage = "loadSavedPlaylist: \"" + fileName + "\", " + maxAge;
        Playlist playlist = null;
        logMessage = "Checking for playlist: " + fileName;
        // A new serializer is stored in the shared field before load(), so a cancel arriving
        // during the read can mark it.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The current time is taken before reading, so the age measures from the request,
                // not from when the read finished.
                long timeStamp = System.currentTimeMillis();
                serializer.load(this, fileName);

                // A cancelled serializer leaves the status at LOADING here; the caller then
                // reports CANCELLED_LOADING.
                if (!(serializer.isCancelled() || serializer.isFailed())) {
                    logMessage = "mPlaylistSerializer ID = " + serializer.id;
                    long age = (timeStamp - serializer.timestamp);
                    // A playlist is fresh when its age is between 0 and maxAge inclusive, or
                    // always when maxAge is 0 or less. With maxAge 86400000 and a stored timestamp
                    // 1000 ms before the request, age is 1000 and it loads; a stored timestamp
                    // later than now gives a negative age and is rejected as stale.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = serializer.getPlaylist(this);
                        logMessage = "playlist ID = " + playlist.getId();
                        logMessage = "Playlist deemed fresh, age: " + age + "ms, loaded: " + fileName;
                        setStatus(LoadState.FRESH);

                    } else {
                        logMessage = "Playlist deemed stale, age: " + age + "ms, rejected: " + fileName;
                        setStatus(LoadState.STALE);
                    }
                } else if (serializer.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, which is set apart from other read
                // errors that give ERROR_LOADING.
                Log.w(TAG, "File not found, VAVAVOOM: " + fileName);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        String logMessage = "savePlaylist(), filename: " + fileName;
        logMessage = "playlist: " + playlist;
        // Only a non-null playlist with a non-empty name is written; every other path falls
        // through to the error status and broadcast at the end.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(LoadState.SAVING);
            logMessage = "Saving playlist to: \"" + fileName + "\"";
            // The serializer is built around the playlist and stored in the shared field, where
            // onDestroy leaves it alone while the status is SAVING.
            serializer = new PlaylistSerializer(playlist);
            logMessage = "playlist ID = " + playlist.getId();
            logMessage = "mPlaylistSerializer ID = " + serializer.id;
            if (serializer == null) {
                return;
            } else {
                try {
                    // On success the method returns at once, so the trailing error handling runs
                    // only for rejected input or an IOException.
                    serializer.save(this, fileName);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        // Reached for rejected input or a failed write; the error broadcast carries the file name,
        // which may be null.
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {
        String logMessage = "broadcastSaved(), status: " + status;
        Intent toBroadcast = new Intent();
        toBroadcast.setAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_SAVED");
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(toBroadcast);
    }

    private void setStatus(LoadState status) {
        this.status = status;
        // Mode 0 is Context.MODE_PRIVATE; the same preference file name is read back by getStatus.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        String logMessage = "broadcastError(), status: " + status;
        Intent toBroadcast = new Intent();
        toBroadcast.setAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.ERROR");
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers must call setStatus before
        // broadcastError for the error to carry the right cause.
        toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(toBroadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadState.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        LoadState status = getStatus(context);
        // EXPANDING counts as loading as well.
        return ((status == LoadState.LOADING) || (status == LoadState.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        LoadState status = getStatus(context);
        // EXPANDING also counts as saving, since an expand request may save its result.
        return ((status == LoadState.SAVING) || (status == LoadState.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * LoadState constant makes valueOf() throw IllegalArgumentException.
     */
    private static LoadState getStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager", 0);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // The default in getString is not used in practice, because contains() has already
            // confirmed the key exists.
            status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
            String logMessage = "got Status from prefs: " + status;

        }
        return status;
    }

    private void broadcastExpanded(Playlist playlist) {
        String logMessage = "broadcastExpanded(), status: " + status;
        // A null playlist sends nothing at all, so receivers get neither an expanded nor an error
        // broadcast in that case.
        if (playlist != null) {
            Intent toBroadcast = new Intent();
            toBroadcast.setAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(toBroadcast);
        }
    }

    private void broadcastLoaded(Playlist playlist, String fileName) {
        String logMessage = "broadcastLoaded(), status: " + status;
        if (playlist != null) {
            Intent toBroadcast = new Intent();
            toBroadcast.setAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
            toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(toBroadcast);
        }
    }

    private void broadcastNotLoaded(String fileName) {
        String logMessage = "broadcastNotLoaded(), status: " + status;
        Intent toBroadcast = new Intent();
        toBroadcast.setAction("com.mivorio.dev232445.app294309.Podcast6527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        toBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart, since all
        // three end here with a null playlist.
        toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name());
        toBroadcast.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(toBroadcast);
    }
}
