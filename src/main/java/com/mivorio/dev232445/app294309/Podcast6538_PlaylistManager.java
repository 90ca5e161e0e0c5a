/*
 * Runs playlist work requested by intents on the service's worker thread: loading a saved playlist
 * from a file, building an expanded playlist from string-array resources, and saving a playlist to
 * a file. onHandleIntent dispatches on the intent action, calls loadSavedPlaylist, savePlaylist or
 * a PlaylistBuilder, and reports each outcome by a broadcast carrying the default category. Each
 * load, expand and save step records its stage through setStatus, both in mStatus and in a private
 * preferences file, so the static isLoading, isSaving and isExpanding helpers can read it from any
 * ContextWrapper. A cancel intent is acted on in onStartCommand on the main thread, which sets
 * mCancelled and cancels the current serializer and builder; the worker checks these after its
 * work returns.
 */
package com.mivorio.dev232445.app294309;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results by broadcast.
 */
public class Podcast6538_PlaylistManager extends IntentService {

    /**
     * Request actions read by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
     * so a cancel does not wait behind queued requests.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.action.CANCEL";

    /**
     * Result broadcast actions; every broadcast also adds Intent.CATEGORY_DEFAULT, so a receiver
     * must match the action and that category.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_PLAYLIST and EXTRA_FILENAME are used both in requests and in the result broadcasts.
     */
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";

    private static final String EXTRA_FILENAME = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Ids of the four string arrays used by an expand request; an absent extra reads as 0, which
     * is not a valid resource id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file whose STATUS key holds the name of the last LoadState, read back by
     * getStatus.
     */
    private static final String PREF_FILE = "com.mivorio.dev232445.app294309.Podcast6538.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Defaults
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hrs

    // Data members
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Both references are written on the worker thread and read or cancelled from onStartCommand
     * and onDestroy on the main thread; volatile lets those threads see the latest object.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * Set only by a cancel intent and never cleared here, so once set, every later load or expand
     * handled by this same instance reports a cancelled status.
     */
    private volatile boolean mCancelled;
    /**
     * Mirrors the last status written to preferences; its name is copied into EXTRA_STATUS by
     * error and not-loaded broadcasts, and onDestroy reads it to spare a running save.
     */
    private volatile LoadState mStatus = LoadState.UNKNOWN;



    public Podcast6538_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super("Podcast6538_PlaylistManager");
    }

    /*
     * Helpers
     */

    // Loads the playlist saved under the given filename and returns it, or null if it is missing or stale.
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis)
    {
        // Returns null when the file is missing, unreadable, failed, cancelled or stale; the
        // status it sets tells the caller which. A cancelled load that did not fail leaves the
        // status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
        Playlist retval = null;

        // Storing the new serializer in the field is what lets onStartCommand and onDestroy reach
        // and cancel this load.
        mPlaylistSerializer = new PlaylistSerializer();

        if (mPlaylistSerializer != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                mPlaylistSerializer.load(Podcast6538_PlaylistManager.this, filename);

                if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.isFailed())
                {
                    // Detect and deal with stale playlists
                    long playlistAge = timeNow - mPlaylistSerializer.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a playlist saved 25 hours ago has
                    // age 90,000,000 and is STALE; a timestamp in the future gives a negative age
                    // and is also STALE, while a maxAgeMillis of 0 or less turns the check off.
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
                    {
                        setStatus(LoadState.STALE);
                    }
                    else
                    {
                        retval = mPlaylistSerializer.getPlaylist(Podcast6538_PlaylistManager.this);
                        setStatus(LoadState.FRESH);
                    }
                }
                else if (mPlaylistSerializer.isFailed())
                {
                    setStatus(LoadState.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file maps to NOT_FOUND, kept apart from ERROR_LOADING, which covers
                // any other IOException.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return retval;
    }

    // Saves the given playlist under the given filename and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast carrying that filename, which may be null.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(LoadState.SAVING);

            mPlaylistSerializer = new PlaylistSerializer(playlist);

            if (mPlaylistSerializer != null)
            {
                try
                {
                    // On success the status becomes SAVED before the saved broadcast, and the
                    // return skips the error path below; any IOException falls through to it.
                    mPlaylistSerializer.save(Podcast6538_PlaylistManager.this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /*
     * Stuff to do with Playlist status
     */
    private void setStatus(LoadState status)
    {
        // The field is set first for this instance; commit() writes synchronously, so the stored
        // status is updated before any broadcast that follows this call.
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast carries only the filename, not the playlist.
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation occurred; filename and
        // playlist id are added only when non-null, so receivers must allow either to be absent.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /*
     * Public helpers - static
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These helpers read the persisted status, not mStatus, so they need no service instance
        // and keep reporting the last stage after the service stops; EXPANDING counts as both
        // loading and saving.
        LoadState status = getStatus(contextWrapper);
        return (status == LoadState.EXPANDING);
    }
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        LoadState status = getStatus(contextWrapper);
        return ((status == LoadState.LOADING) || (status == LoadState.EXPANDING));
    }
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        LoadState status = getStatus(contextWrapper);
        return ((status == LoadState.SAVING) || (status == LoadState.EXPANDING));
    }

    /*
     * Static
     */
    private static LoadState getStatus(ContextWrapper contextWrapper)
    {
        // Stays UNKNOWN when no status has ever been written to the file.
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            // The stored value is an enum constant name. Renaming a LoadState constant
            // makes valueOf throw for a value stored under the old name.
            status = LoadState.valueOf(prefs.getString(PREF_STATUS, LoadState.UNKNOWN.name()));
        }
        return status;
    }

    /*
     * Service - overrides
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        /*
        * Cancel the current serializer and builder if they are busy,
        * but leave the serializer alone while it is saving.
        */
        if ((mStatus != LoadState.SAVING) && (mPlaylistSerializer != null))
        {
            if (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())
            {
                mPlaylistSerializer.state = TaskStatus.CANCELLED;
            }
        }
        // Unlike the serializer, the builder is cancelled whenever it is pending or running,
        // whatever the current status.
        if ((mPlaylistBuilder != null) && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning()))
        {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Intents are handled one at a time in arrival order; each branch first records
            // LOADING, EXPANDING or SAVING.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to 24 hours; a caller passes 0 to accept a
                // playlist of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation is judged after the load returns, from the flag, the
                    // serializer, or a builder left over from an earlier expand request, so a
                    // builder cancelled during an earlier expand also makes this load report
                    // CANCELLED_LOADING.
                    if (mCancelled || ((mPlaylistSerializer != null) && (mPlaylistSerializer.isCancelled())) || ((mPlaylistBuilder != null) && (mPlaylistBuilder.isCancelled())))
                    {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent successIntent = new Intent();
                                successIntent.setAction(ACTION_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                successIntent.putExtra(EXTRA_PLAYLIST, playlist);
                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(successIntent);
                            }
                        }
                        else
                        {
                            // The status name in this broadcast says why no playlist came back,
                            // such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent failureIntent = new Intent();
                            failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failureIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            failureIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(failureIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename never reaches the serializer and is reported as
                    // ERROR_LOADING.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadState.EXPANDING);
                // Only the id, title, description and activity class name of the incoming playlist
                // are carried over; its tracks come from the four string-array resources.
                Parcelable parcelable = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (parcelable != null)
                {
                    playlist = (Playlist)parcelable;
                    playlistId = playlist.getId();

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (mCancelled)
                    {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Replacing the builder field lets a cancel intent reach the builder
                            // for this request.
                            mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (mPlaylistBuilder != null)
                            {
                                mPlaylistBuilder.setTitle(playlist.getTitle()).setDescription(playlist.getDescription());
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeCodes = res.getStringArray(trackTypesResId);
                                mPlaylistBuilder.addTracks(files, titles, descriptions, trackTypeCodes);
                                expandedPlaylist = mPlaylistBuilder.build();
                            }
                        }
                    }

                    // A builder cancelled while building gives CANCELLED_EXPANDING even if build()
                    // returned a playlist.
                    if ((mPlaylistBuilder == null) || (!mPlaylistBuilder.isCancelled()))
                    {
                        if (expandedPlaylist != null)
                        {
                            // The expanded broadcast goes out before any save, so receivers get
                            // the playlist before the SAVED or ERROR_SAVING outcome, and
                            // savePlaylist then overwrites the EXPANDED status.
                            setStatus(LoadState.EXPANDED);
                            if (expandedPlaylist != null)
                            {
                                Intent successIntent = new Intent();
                                successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                successIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                                sendBroadcast(successIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(LoadState.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // A missing playlist extra leaves playlist null, which savePlaylist reports as
                // ERROR_SAVING with the given filename.
                setStatus(LoadState.SAVING);
                Parcelable parcelable = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist playlist = null;
                if (parcelable != null)
                {
                    playlist = (Playlist)parcelable;
                }
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread for every start, before IntentService queues the intent, so
        // a cancel takes effect while the worker is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The serializer is marked cancelled through its state field and the builder
                // through cancel(); the worker sees these through isCancelled after its current
                // step.
                mCancelled = true;
                if (mPlaylistSerializer != null)
                {
                    mPlaylistSerializer.state = TaskStatus.CANCELLED;
                }
                if ((mPlaylistBuilder != null))
                {
                    mPlaylistBuilder.cancel();
                }
                // stopSelf() without a start id asks the service to stop regardless of other
                // queued starts, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
