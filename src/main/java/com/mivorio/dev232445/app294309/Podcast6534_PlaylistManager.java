/*
 * Runs playlist work for the app on a background worker. It loads a saved playlist from a file and
 * checks its age, builds a full playlist from four string-array resources, and saves a playlist to
 * a file. LOAD, EXPAND and SAVE intents are queued and handled one at a time in onHandleIntent,
 * while a CANCEL intent acts at once in onStartCommand by flagging the current serializer and
 * builder. Each step records its state through setStatus, which keeps it in memory and in shared
 * preferences, and results go out as broadcasts carrying that state's name. Other components read
 * the stored state through the static isLoading, isSaving and isExpanding helpers.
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
 * As an IntentService, queued intents run one after another on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the shared fields below are volatile so
 * each thread sees the other's writes.
 */
public class Podcast6534_PlaylistManager extends IntentService
{
    private volatile LoadState status = LoadState.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared in this instance, so after it is set every later
     * LOAD or EXPAND handled by the same instance reports a cancelled state.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; kept in a field so the main thread can mark it cancelled
     * while the worker is using it.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Builder of the current or most recent expansion, held in a field for the same cross-thread
     * cancel.
     */
    private volatile PlaylistBuilder builder;

    public Podcast6534_PlaylistManager()
    {
        super( "Podcast6534_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand( final Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            String str = "onStartCommand() - action: " + action;

            if
                ( "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // Cancel is handled here because queued intents wait behind the running job, while
                // this runs on the main thread straight away, so the worker sees the flag and the
                // cancelled serializer and builder while it is still busy.
                cancelled = true;

                if ( serializer != null )
                {
                    serializer.state = TaskStatus.CANCELLED;
                }

                if ( builder != null )
                    builder.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still handed to the superclass and queued, and its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the serializer is left alone so that a save under way is not marked
        // cancelled when the service is destroyed; a load in progress is cancelled.
        if
            (  status != LoadState.SAVING
            && serializer != null
            && ( serializer.isPending() || serializer.isRunning() )
            )
        {
            serializer.state = TaskStatus.CANCELLED;
        }

        if ( builder != null && ( builder.isPending() || builder.isRunning() ) )
            builder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            String str = "onHandleIntent() - action: " + action;

            if
                ( "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.LOAD".equals( action ) )
            {
                // Recorded before the file name is checked, so isLoading reports true from here
                // until the load resolves.
                setStatus( LoadState.LOADING );

                String fileName = intent.getStringExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME" );
                // Defaults to 86,400,000 ms (one day) when the extra is absent; zero or a negative
                // value turns the age check off in loadSavedPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );

                if ( fileName != null && !( "".equals( fileName ) ) )
                {
                    str = "handleLoading: \"" + fileName + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;

                    Playlist playlist = loadSavedPlaylist( fileName, maxAgeMillis );

                    // Cancellation wins over any result: a playlist that did load is dropped if
                    // CANCEL arrived meanwhile. loadSavedPlaylist leaves the status unchanged for
                    // a cancelled serializer, so the status is set here.
                    if
                        (  cancelled
                        || ( serializer != null && serializer.isCancelled() )
                        || ( builder != null && builder.isCancelled() )
                        )
                    {
                        setStatus( LoadState.CANCELLED_LOADING );
                        broadcastError16( fileName, null );
                    }
                    else if ( playlist != null )
                    {
                        str = "broadcastLoaded(), status: " + status;

                        if ( playlist != null )
                        {
                            Intent loadedBroadcastIntent = new Intent();
                            loadedBroadcastIntent.setAction(
                                "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );
                            loadedBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            loadedBroadcastIntent.putExtra(
                                "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist
                            );
                            loadedBroadcastIntent.putExtra(
                                "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName
                            );
                            sendBroadcast( loadedBroadcastIntent );
                        }
                    }
                    else
                    {
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING. Receivers get this value
                        // in the STATUS extra.
                        str = "broadcastNotLoaded(), status: " + status;

                        Intent notLoadedBroadcastIntent = new Intent();
                        notLoadedBroadcastIntent.setAction(
                            "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        notLoadedBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        notLoadedBroadcastIntent.putExtra(
                            "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name()
                        );
                        notLoadedBroadcastIntent.putExtra(
                            "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName
                        );
                        sendBroadcast( notLoadedBroadcastIntent );
                    }

                }
                else
                {
                    setStatus( LoadState.ERROR_LOADING );
                    broadcastError16( fileName, null );
                }

            }
            else if
                ( "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.EXPAND".equals( action ) )
            {
                // While this state is stored, isExpanding, isLoading and isSaving all report true.
                setStatus( LoadState.EXPANDING );

                Playlist playlist = (Playlist)intent.getParcelableExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST" );
                Playlist expandedPlaylist = null;

                if ( playlist != null )
                {
                    String playlistId = playlist.getId();

                    // All four ids must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find; an absent extra reads
                    // as 0.
                    int filesResId = intent.getIntExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int typesResId = intent.getIntExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

                    String fileName = intent.getStringExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME" );
                    // Saving needs both a non-empty file name and the flag. A null name passes
                    // this test and then fails in savePlaylist16 as ERROR_SAVING with an error
                    // broadcast.
                    boolean saveWhenExpanded = (
                        !( "".equals( fileName ) )
                        && intent.getBooleanExtra(
                            "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                        )
                    );

                    str = "handleExpanding: \"" + fileName + "\", mCancelled: " + cancelled;

                    // A cancel that arrived before expansion ends the request without building;
                    // the error carries the playlist id and no file name.
                    if ( cancelled )
                    {
                        setStatus( LoadState.CANCELLED_EXPANDING );
                        broadcastError16( null, playlist.getId() );
                        return;
                    }
                    else if ( playlist != null )
                    {
                        final Resources resources = getResources();

                        if ( resources != null )
                        {
                            // Stored in the field before building so that a CANCEL or onDestroy on
                            // the main thread can cancel it mid-build.
                            builder = new PlaylistBuilder( playlist.getId(), playlist.getActivityClassName() );

                            if ( builder != null )
                            {
                                final String[] files = resources.getStringArray( filesResId );
                                final String[] titles = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descriptionsResId );
                                final String[] types = resources.getStringArray( typesResId );

                                // build the playlist
                                expandedPlaylist = builder
                                    .setTitle( playlist.getTitle() )
                                    .addTracks( files, titles, descriptions, types )
                                    .build()
                                ;

                                str = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();

                                str = "mPlaylistBuilder ID = " + builder.getId();

                                str = "expandedPlaylist ID = " + ( expandedPlaylist != null ? expandedPlaylist.getId() : null ) + ", activityClassName = " + playlist.getActivityClassName();
                            }
                        }
                    }

                    // Checked before the result, so a build cut short by a cancel is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ( builder != null && builder.isCancelled() )
                    {
                        setStatus( LoadState.CANCELLED_EXPANDING );
                        broadcastError16( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        setStatus( LoadState.EXPANDED );

                        str = "broadcastExpanded(), status: " + status;

                        if ( expandedPlaylist != null )
                        {
                            Intent expandedBroadcastIntent = new Intent();
                            expandedBroadcastIntent.setAction(
                                "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            expandedBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            expandedBroadcastIntent.putExtra(
                                "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", expandedPlaylist
                            );
                            expandedBroadcastIntent.putExtra(
                                "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId()
                            );
                            sendBroadcast( expandedBroadcastIntent );
                        }

                        // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                        // first, and the stored state moves from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if ( saveWhenExpanded )
                            savePlaylist16( expandedPlaylist, fileName );
                    }
                    else
                    {
                        setStatus( LoadState.ERROR_EXPANDING );
                        broadcastError16( null, playlistId );
                    }
                }
                else
                {
                    // Without a playlist extra, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus( LoadState.ERROR_EXPANDING );
                    broadcastError16( null, null );
                }

            }
            else if
                (
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.SAVE".equals( action )
                )
            {
                // Setting SAVING also stops onDestroy from cancelling the serializer that
                // savePlaylist16 creates.
                setStatus( LoadState.SAVING );

                Playlist playlist = (Playlist)intent.getParcelableExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST" );
                String fileName = intent.getStringExtra( "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME" );

                savePlaylist16( playlist, fileName );
            }
            else if
                (
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.action.CANCEL".equals( action )
                )
            {
                // cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * Returns null unless the file loads and is fresh. Every outcome is recorded through setStatus
     * except a serializer that is cancelled.
     */
    private Playlist loadSavedPlaylist( String fileName, long maxAgeMillis )
    {
        String str = "loadSavedPlaylist: \"" + fileName + "\", " + maxAgeMillis;

        Playlist playlist = null;

        str = "Checking for playlist: " + fileName;

        // Stored in the field before loading so that a CANCEL can mark it while load runs.
        serializer = new PlaylistSerializer();
        if ( serializer != null )
        {
            try
            {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long loadTime = System.currentTimeMillis();

                serializer.load( this, fileName );
                if ( ! serializer.isCancelled() && ! serializer.isFailed() )
                {
                    str = "mPlaylistSerializer ID = " + serializer.id;

                    final long ageMillis = loadTime - serializer.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // loadTime, the age is 90,000,000 and the playlist is stale; a timestamp later
                    // than loadTime gives a negative age, which is also not fresh.
                    boolean isFresh = ageMillis >= 0 && ageMillis <= maxAgeMillis;

                    // With maxAgeMillis of zero or less, any age is accepted, including a negative
                    // one.
                    if ( maxAgeMillis > 0 && ! isFresh )
                    {
                        str = "Playlist deemed stale, age: " + ageMillis + "ms, rejected: " + fileName;

                        setStatus( LoadState.STALE );
                    }
                    else
                    {
                        // A playlist is produced only on this path; every other path returns null.
                        playlist = serializer.getPlaylist( this );
                        str = "playlist ID = " + playlist.getId();

                        str = "Playlist deemed fresh, age: " + ageMillis + "ms, loaded: " + fileName;

                        setStatus( LoadState.FRESH );
                    }
                }
                else if ( serializer.isFailed() )
                {
                    // A cancelled serializer matches neither branch and leaves the status at
                    // LOADING for the caller's cancel check.
                    setStatus( LoadState.ERROR_LOADING );
                }

            }
            catch ( FileNotFoundException fnfe )
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. This catch
                // must come before the IOException catch because FileNotFoundException is its
                // subclass.
                Log.w( "PlaylistManager", "File not found, VAVAVOOM: " + fileName );

                setStatus( LoadState.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();

                setStatus( LoadState.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the named file and reports the outcome. On success the state is SAVED
     * and a PLAYLIST_SAVED broadcast carries the file name. A null playlist, a null or empty name,
     * or an IOException from save all end as ERROR_SAVING with an error broadcast carrying the
     * file name.
     */
    private void savePlaylist16
        ( final Playlist playlist
        , final String fileName
        )
    {
        String str = "savePlaylist(), filename: " + fileName;

        str = "playlist: " + playlist;

        if ( playlist != null && fileName != null && ! "".equals( fileName ) )
        {
            setStatus( LoadState.SAVING );

            str = "Saving playlist to: \"" + fileName + "\"";

            // Replaces any serializer left from an earlier load, so a CANCEL now targets this
            // save.
            serializer = new PlaylistSerializer( playlist );

            str = "playlist ID = " + playlist.getId();
            str = "mPlaylistSerializer ID = " + serializer.id;

            if ( serializer == null ) return;

            try
            {
                if ( false ) throw (IOException)null;

                serializer.save( Podcast6534_PlaylistManager.this, fileName );

                setStatus( LoadState.SAVED );

                str = "broadcastSaved(), status: " + status;

                Intent savedBroadcastIntent = new Intent();
                savedBroadcastIntent.setAction(
                    "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                savedBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                savedBroadcastIntent.putExtra(
                    "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName
                );
                sendBroadcast( savedBroadcastIntent );

                // Returning here skips the shared failure report below.
                return;
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }

        // Reached only after invalid input or a caught IOException.
        setStatus( LoadState.ERROR_SAVING );
        broadcastError16( fileName, null );
    }

    /**
     * Updates the in-memory state and persists its name under STATUS in the service's private
     * preferences (mode 0 is MODE_PRIVATE), where the static helpers can read it from any
     * component.
     */
    private void setStatus( final LoadState newStatus )
    {
        status = newStatus;

        SharedPreferences pref = this.getSharedPreferences(
            "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager", 0
        );
        if ( pref != null )
        {
            SharedPreferences.Editor edit = pref.edit();
            if ( edit != null )
            {
                edit.putString( "STATUS", newStatus.name() );
                // commit writes synchronously, so the stored state is current before any broadcast
                // that follows is sent.
                edit.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so every caller sets the failing state first. The
     * file name and playlist id are added only when non-null, which lets receivers match a load or
     * save by file and an expansion by id.
     */
    private void broadcastError16
        ( final String fileName
        , final String playlistId
        )
    {
        String str = "broadcastError(), status: " + status;

        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(
            "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager.broadcast.ERROR"
        );
        errorBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorBroadcastIntent.putExtra(
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status.name()
        );

        if ( fileName != null )
            errorBroadcastIntent.putExtra(
                "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", fileName
            );
        if ( playlistId != null )
            errorBroadcastIntent.putExtra(
                "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );

        sendBroadcast( errorBroadcastIntent );
    }


    /**
     * Reads the persisted state, so it reflects the last recorded step even after the service has
     * stopped.
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return ( readStatus( context ) == LoadState.EXPANDING );
    }

    static boolean isLoading( final ContextWrapper context )
    {
        final LoadState status = readStatus( context );

        // EXPANDING counts as loading as well.
        return ( status == LoadState.LOADING || status == LoadState.EXPANDING );
    }

    static boolean isSaving( final ContextWrapper context )
    {
        final LoadState status = readStatus( context );

        // EXPANDING counts as saving as well as SAVING.
        return ( status == LoadState.SAVING || status == LoadState.EXPANDING );
    }

    /**
     * Returns UNKNOWN when no state has been stored. A stored name that is not a LoadState
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static LoadState readStatus( final ContextWrapper context )
    {
        LoadState status = LoadState.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(
            "com.mivorio.dev232445.app294309.Podcast6534.PlaylistManager", 0
        );
        if ( pref != null )
        {
            if ( pref.contains( "STATUS" ) )
            {
                status = LoadState.valueOf(
                    pref.getString( "STATUS", LoadState.UNKNOWN.name() )
                );

                String str = "got Status from prefs: " + status;
            }
        }

        return status;
    }

}
