/*
 * Runs playlist loading, building and saving on the IntentService worker thread, one request at a
 * time, and reports outcomes through broadcasts. onHandleIntent picks the work by action. A load
 * reads a serialized playlist through PlaylistSerializer and rejects it if it is older than a
 * maximum age. An expand fills a stub playlist with tracks from four string-array resources
 * through PlaylistBuilder and may then save it, and a save serializes a supplied playlist to a
 * file. Each step records a LoadState both in a field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding queries can answer from any context. Cancel requests
 * are caught in onStartCommand on the main thread, which sets a shared volatile flag, cancels the
 * current serializer and builder, and stops the service.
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
 * <p/>
 * Asynchronous loading and saving of Playlists.
 * </p><h3>To load a saved <code>Playlist</code></h3>
 * <pre>
 * Intent intent = new Intent( Podcast6541_PlaylistManager.ACTION_LOAD );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_FILENAME , "saved_playlist.dat" );
 * context.startService( intent );
 * </pre>
 * <h3>To build a new <code>Playlist</code></h3>
 * <pre>
 * Intent intent = new Intent( Podcast6541_PlaylistManager.ACTION_EXPAND );
 * intent.putExtra(
 * Podcast6541_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, b );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_PLAYLIST, playlist );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_FILES_RES_ID, filesResId );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
 * descriptionsResId );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
 * trackTypesResId );
 * intent.putExtra( Podcast6541_PlaylistManager.EXTRA_FILENAME, "new_playlist.dat" );
 * context.startService( intent );
 * </pre>
 * <p/>
 * You can abort either sort of <code>Playlist</code> generation by calling startService()
 * with an Intent specifying ACTION_CANCEL.
 * </p><p>
 * <p/>
 * At all stages, listen out for the following:
 * <p/>
 * <ul>
 * <li><b><code>BROADCAST_PLAYLIST_LOADED</code></b>: Receive this and incorporate the new data immediately</li>
 * <li><b><code>BROADCAST_PLAYLIST_EXPANDED</code></b>: Receive this and incorporate the new data immediately</li>
 * <li><b><code>BROADCAST_PLAYLIST_NOT_LOADED</code></b>: Receive this and send feedback to the user</li>
 * <li><b><code>BROADCAST_PLAYLIST_SAVED</code></b>: Receive this and send feedback to the user</li>
 * <li><b><code>BROADCAST_ERROR</code></b>: Receive this and send feedback to the user</li>
 * </ul>
 * </p><p>
 * If there is an error status, check EXTRA_STATUS to determine its cause.
 *
 */
public class Podcast6541_PlaylistManager extends IntentService {

    /**
     * CLASS is the tag passed to Log.w, and DEBUG_TAG is the prefix each method extends into its
     * own local tag.
     */
    private final static String CLASS = "PlaylistManager";
    private final static String DEBUG_TAG = "Podcast6541 " + CLASS + " - ";


    //Actions that can be handled by PlaylistManager

    /**
     * ACTION_LOAD
     */
    public final static String ACTION_LOAD =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.LOAD";

    /**
     * ACTION_EXPAND
     */
    public final static String ACTION_EXPAND =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.EXPAND";

    /**
     * ACTION_SAVE
     */
    public final static String ACTION_SAVE =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.SAVE";

    /**
     * ACTION_CANCEL
     */
    public final static String ACTION_CANCEL =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_PLAYLIST
     */
    public final static String EXTRA_PLAYLIST =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";

    /**
     * EXTRA_FILENAME
     */
    public final static String EXTRA_FILENAME =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";

    /**
     * EXTRA_PLAYLIST_ID
     */
    public final static String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * EXTRA_MAX_AGE_MILLISECS
     */
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * EXTRA_STATUS
     */
    public final static String EXTRA_STATUS =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";

    /**
     * EXTRA_FILES_RES_ID
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";

    /**
     * EXTRA_TITLES_RES_ID
     */
    public final static String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * EXTRA_DESCRIPTIONS_RES_ID
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXTRA_TRACK_TYPES_RES_ID
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA_SAVE_AFTER_EXPANDING
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    //Broadcast actions sent by PlaylistManager

    /**
     * BROADCAST_PLAYLIST_LOADED
     */
    public final static String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * BROADCAST_PLAYLIST_NOT_LOADED
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * BROADCAST_PLAYLIST_EXPANDED
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * BROADCAST_PLAYLIST_SAVED
     */
    public final static String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * BROADCAST_ERROR
     */
    public final static String BROADCAST_ERROR =
            "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager.broadcast.ERROR";

    // Current status of PlaylistManager
    private volatile LoadState status;


    /**
     * Shared between the worker thread running onHandleIntent and the main thread running
     * onStartCommand and onDestroy, hence volatile. Each load or save replaces it with a new
     * serializer, so a cancel reaches only the most recent one.
     */
    volatile private PlaylistSerializer playlistSerializer;
    /**
     * Replaced on each expansion and cancelled from the main thread, either by a cancel request or
     * by onDestroy.
     */
    volatile private PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request in onStartCommand and never cleared in this class. Once set,
     * every later load and expansion handled by this instance ends as cancelled; saves do not
     * check it.
     */
    volatile private boolean cancelled;


    /**
     * The name passed to IntentService names its worker thread. The initial UNKNOWN is kept only
     * in memory, so the shared preferences keep whatever status the last setStatus wrote, even one
     * from an earlier instance of the service.
     */
    public Podcast6541_PlaylistManager() {
        super( "Podcast6541_PlaylistManager" );
        status = LoadState.UNKNOWN;
    }


    /**
     * setStatus
     * <p/>
     * Stores the status in memory and in the shared preferences.
     *
     * @param status
     */
    private void setStatus( LoadState status ) {
        // The field supplies EXTRA_STATUS for the broadcasts and drives onDestroy, while the
        // preference is what the static queries read.
        this.status = status;

        // This preferences file name must match the one in getStatus. commit() writes
        // synchronously, so a status query made after this method returns sees the new value.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager",
                Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status and returns UNKNOWN when no key is stored. setStatus writes the
     * string as LoadState.name(), so valueOf maps it back to the same constant.
     */
    private static LoadState getStatus( ContextWrapper context ) {
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "static LoadState getStatus(context) - ";

        LoadState status = LoadState.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences( "com.mivorio.dev232445.app294309.Podcast6541.PlaylistManager",
                        Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            String statusName = prefs
                    .getString( "STATUS", LoadState.UNKNOWN.name() );
            status = LoadState.valueOf( statusName );

            String DEBUG_TAG_DETAIL = DEBUG_TAG + "got Status from prefs: " + status;
        }
        return status;
    }


    /**
     * isLoading
     *
     * @return true if the loading or expansion process is under way
     */
    static boolean isLoading( ContextWrapper context ) {
        LoadState status = getStatus( context );
        return ( status == LoadState.LOADING || status == LoadState.EXPANDING );
    }


    /**
     * method isSaving
     *
     * @return true if the saving or expansion process is under way
     */
    static boolean isSaving( ContextWrapper context ) {
        LoadState status = getStatus( context );
        // EXPANDING counts here as well as in isLoading, so during an expansion both queries
        // return true. A save that follows an expansion then switches the status to SAVING.
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }


    /**
     * method isExpanding
     *
     * @return true if the expansion process is under way
     */
    static boolean isExpanding( ContextWrapper context ) {
        LoadState status = getStatus( context );
        return status == LoadState.EXPANDING;
    }



    /**
     * method loadSavedPlaylist
     * <p/>
     * Load new Playlist or update Playlist from file.
     *
     * @return a reference to a Playlist object.
     */
    private Playlist loadSavedPlaylist( String filename, long maxAgeMillisecs ) {
        // Returns a playlist only when the serializer finished without being cancelled or failing
        // and the saved copy is fresh; that path sets FRESH. Every other path returns null, and
        // the status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
        // serializer reports cancelled. Each call replaces the playlistSerializer field, which
        // onHandleIntent inspects afterwards for cancellation.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "loadSavedPlaylist() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "\"" + filename + "\", " + maxAgeMillisecs;

        Playlist playlist = null;

        DEBUG_TAG_DETAIL = "Checking for playlist: " + filename;

        // Load the saved playlist if it's younger than maxAgeMillisecs
        playlistSerializer = new PlaylistSerializer();
        if ( playlistSerializer != null ) {

            try {
                // The time is taken before load(), so the time spent reading the file is not added
                // to the computed age.
                final long CURRENT_TIME_MILLISEC = System.currentTimeMillis();

                // Fills the serializer from the file; its id, its timestamp and getPlaylist are
                // only used when it reports neither cancelled nor failed.
                playlistSerializer.load( this, filename );

                // If the serializer reports aborted or completed, nothing is returned and the
                // status is left as the caller set it (LOADING), or ERROR_LOADING on failure.
                if ( ! playlistSerializer.isCancelled() && ! playlistSerializer.isFailed() ) {
                    DEBUG_TAG_DETAIL = "mPlaylistSerializer ID = " + playlistSerializer.id;

                    final long SERIALIZED_PLAYLIST_AGE_MILLISEC =
                            CURRENT_TIME_MILLISEC - playlistSerializer.timestamp;
                    // A maximum age of zero or less turns the check off. Otherwise a timestamp in
                    // the future (negative age) or an age above the limit counts as stale. With
                    // the default 86400000, a copy saved 90000000 ms ago is stale, and one saved
                    // 3600000 ms ago is fresh.
                    if ( maxAgeMillisecs > 0 && ( SERIALIZED_PLAYLIST_AGE_MILLISEC < 0 ||
                                                  SERIALIZED_PLAYLIST_AGE_MILLISEC > maxAgeMillisecs ) ) {
                        DEBUG_TAG_DETAIL = "Playlist deemed stale, age: " + SERIALIZED_PLAYLIST_AGE_MILLISEC +
                                           "ms, rejected: " + filename;
                        setStatus( LoadState.STALE );
                    }
                    else {
                        // Only this branch assigns playlist, so a non-null return always comes
                        // with FRESH.
                        playlist = playlistSerializer.getPlaylist( this );

                        DEBUG_TAG_DETAIL = "playlist ID = " + playlist.getId();

                        DEBUG_TAG_DETAIL = "Playlist deemed fresh, age: " + SERIALIZED_PLAYLIST_AGE_MILLISEC +
                                           "ms, loaded: " + filename;
                        setStatus( LoadState.FRESH );
                    }
                }
                else if ( playlistSerializer.isFailed() ) {
                    setStatus( LoadState.ERROR_LOADING );
                }
            }
            catch ( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first. It gets its own NOT_FOUND status instead of ERROR_LOADING.
                DEBUG_TAG_DETAIL = "File not found, VAVAVOOM: " + filename;
                Log.w( CLASS, DEBUG_TAG_DETAIL );
                setStatus( LoadState.NOT_FOUND );
            }
            catch ( IOException e ) {
                e.printStackTrace();
                setStatus( LoadState.ERROR_LOADING );
            }
        }

        return playlist;
    }


    /**
     * broadcastError
     *
     * @param filename   The name of the file to be loaded.
     * @param playlistId The ID of the playlist concerned.
     */
    private void broadcastError( String filename, String playlistId ) {
        // Reports a failed or cancelled operation, and the receiver reads EXTRA_STATUS to tell
        // which one. That extra comes from the status field, so setStatus must run before this
        // method. The filename and playlist ID are added only when they are not null.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "broadcastError() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "status: " + status;

        // Include the status so the receiver knows what went wrong
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( intent );
    }


    /**
     * broadcastNotLoaded
     *
     * @param filename The name of the file to be loaded.
     */
    private void broadcastNotLoaded( String filename ) {
        // Sent when a load ends without a playlist and was not cancelled. EXTRA_STATUS then holds
        // the STALE, NOT_FOUND or ERROR_LOADING that loadSavedPlaylist set.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "broadcastNotLoaded() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "status: " + status;

        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        intent.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( intent );
    }


    /**
     * broadcastLoaded
     *
     * @param playlist The loaded playlist.
     * @param filename The name of the file to be loaded.
     */
    private void broadcastLoaded( Playlist playlist, String filename ) {
        // Sends nothing for a null playlist. Otherwise the playlist travels as a parcelable extra
        // together with the filename it came from.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "broadcastLoaded() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "status: " + status;

        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_LOADED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_PLAYLIST, playlist );
            intent.putExtra( EXTRA_FILENAME, filename );
            sendBroadcast( intent );
        }
    }


    /**
     * broadcastExpanded
     *
     * @param expandedPlaylist An expanded playlist.
     */
    private void broadcastExpanded( Playlist expandedPlaylist ) {
        // Also sends nothing for null. The playlist ID is added as a separate string extra next to
        // the parcelable playlist.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "broadcastExpanded() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "status: " + status;

        if ( expandedPlaylist != null ) {
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_PLAYLIST, expandedPlaylist );
            intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.getId() );
            sendBroadcast( intent );
        }
    }


    /**
     * broadcastSaved
     *
     * @param filename The name of the saved file.
     */
    private void broadcastSaved( String filename ) {
        // The success broadcast for saves carries only the filename, not the playlist.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "broadcastSaved() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "status: " + status;

        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( intent );
    }


    /**
     * handleExpanding
     *
     * @param intent
     */
    private void handleExpanding( Intent intent ) {
        // Sets EXPANDING first, then requires a playlist stub in EXTRA_PLAYLIST. The stub's ID,
        // activity class name and title seed a PlaylistBuilder, and four resource IDs name
        // parallel string arrays of files, titles, descriptions and track types that are passed to
        // addTracks. Outcomes are checked in order: a builder cancel wins over a built playlist, a
        // built playlist gives EXPANDED and an expanded broadcast, and anything else gives
        // ERROR_EXPANDING.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "handleExpanding() - ";

        setStatus( LoadState.EXPANDING );

        Playlist playlistStub = intent
                .getParcelableExtra( EXTRA_PLAYLIST );
        if ( playlistStub == null ) {
            setStatus( LoadState.ERROR_EXPANDING );
            broadcastError( null, null );
            return;
        }
        String   playlistId   = playlistStub.getId();

        int filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID,        0 );
        int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID,       0 );
        int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        final String FILENAME = intent.getStringExtra( EXTRA_FILENAME );
        // Saving needs the flag and a filename other than the empty string. A null filename passes
        // this test; savePlaylist then rejects it and reports ERROR_SAVING.
        final boolean SAVE_AFTER_EXPANDING =
                ! "".equals( FILENAME ) &&
                intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
        String DEBUG_TAG_DETAIL = DEBUG_TAG + "\"" + FILENAME + "\", " +
                                  "mCancelled: " + cancelled;

        Playlist expandedPlaylist = null;
        // A cancel that arrived before this check ends the request before any resources are read.
        if ( cancelled ) {
            setStatus( LoadState.CANCELLED_EXPANDING );
            broadcastError( null, playlistStub.getId() );
            return;
        }
        else {
            Resources resources = getResources();
            if ( resources != null ) {

                // The builder is stored in the field before building, so a cancel from the main
                // thread can reach it while addTracks and build run.
                playlistBuilder = new PlaylistBuilder( playlistStub.getId(), playlistStub.getActivityClassName() );
                if ( playlistBuilder != null ) {

                    String[] files = resources.getStringArray( filesResId );
                    String[] titles = resources.getStringArray( titlesResId );
                    String[] descriptions = resources.getStringArray( descriptionsResId );
                    String[] trackTypes = resources.getStringArray( trackTypesResId );

                    expandedPlaylist =
                            playlistBuilder.setTitle(
                                    playlistStub.getTitle() ).addTracks(
                                    files, titles, descriptions, trackTypes ).build();

                    DEBUG_TAG_DETAIL = "playlist ID = " + playlistStub.getId() +
                                       ", activityClassName = " + playlistStub.getActivityClassName();

                    DEBUG_TAG_DETAIL = "mPlaylistBuilder ID = " + playlistBuilder.getId();

                    DEBUG_TAG_DETAIL = "expandedPlaylist ID = " + ( expandedPlaylist != null ? expandedPlaylist.getId() : null ) +
                                       ", activityClassName = " + playlistStub.getActivityClassName();

                }
            }
        }

        // This is checked before the result, so a cancel that lands during building yields
        // CANCELLED_EXPANDING even if build() returned a playlist.
        if ( playlistBuilder != null && playlistBuilder.isCancelled() ) {
            setStatus( LoadState.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
        }
        else if ( expandedPlaylist != null ) {
            setStatus( LoadState.EXPANDED );
            broadcastExpanded( expandedPlaylist );
            // The save runs on this same worker thread after the expanded broadcast. Its SAVING
            // status, then SAVED or ERROR_SAVING, replaces EXPANDED as the final status.
            if ( SAVE_AFTER_EXPANDING ) {
                savePlaylist( expandedPlaylist, FILENAME );
            }
        }
        else {
            setStatus( LoadState.ERROR_EXPANDING );
            broadcastError( null, playlistId );
        }
    }


    /**
     * savePlaylist
     *
     * @param playlist       The playlist to serialize
     * @param filename       The filename to use.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // Needs a non-null playlist and a non-null, non-empty filename. If either is missing, or
        // if save() throws IOException, control falls through to ERROR_SAVING and a
        // BROADCAST_ERROR carrying the filename. On success it returns early after setting SAVED
        // and sending the saved broadcast.
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "savePlaylist() - ";

        String DEBUG_TAG_DETAIL = DEBUG_TAG + "filename: " + filename;
        DEBUG_TAG_DETAIL = DEBUG_TAG + "playlist: " + playlist;

        if ( playlist != null &&
                filename != null && ! "".equals( filename ) ) {
            setStatus( LoadState.SAVING );

            DEBUG_TAG_DETAIL = "Saving playlist to: \"" + filename + "\"";

            // The new serializer replaces the field, so a later cancel request acts on this save
            // rather than on an earlier load.
            playlistSerializer = new PlaylistSerializer( playlist );

            DEBUG_TAG_DETAIL = "playlist ID = " + playlist.getId();

            DEBUG_TAG_DETAIL = "mPlaylistSerializer ID = " + playlistSerializer.id;

            if ( playlistSerializer == null ) {
                return;
            }

            try {
                playlistSerializer.save( this, filename );
                setStatus( LoadState.SAVED );
                broadcastSaved( filename );
                return;

            }
            catch ( IOException e ) {
                e.printStackTrace();

            }
        }

        setStatus( LoadState.ERROR_SAVING );
        broadcastError( filename, null );
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // While a save is in progress its serializer is left alone, so destroying the service does
        // not mark the save cancelled. Any other pending or running serializer is marked
        // CANCELLED. The builder is cancelled whenever it is pending or running, whatever the
        // status.
        if ( status != LoadState.SAVING ) {
            if ( playlistSerializer != null ) {
                if ( playlistSerializer.isPending() || playlistSerializer.isRunning() ) {
                    playlistSerializer.state = TaskStatus.CANCELLED;
                }
            }
        }

        if ( playlistBuilder != null ) {
            if ( playlistBuilder.isPending() || playlistBuilder.isRunning() ) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order. A load sets LOADING,
     * rejects a null or empty filename with ERROR_LOADING, then loads and checks for cancellation
     * before broadcasting. An expand goes to handleExpanding, and a save sets SAVING and delegates
     * to savePlaylist.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "onHandleIntent() - ";

        if ( intent != null ) {
            final String ACTION = intent.getAction();

            String DEBUG_TAG_DETAIL = DEBUG_TAG + "action: " + ACTION;

            if ( ACTION_LOAD.equals( ACTION ) ) {
                setStatus( LoadState.LOADING );

                final String FILENAME       = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long MAX_AGE_MILLISEC = intent.getLongExtra(   EXTRA_MAX_AGE_MILLISECS, 86400000L );

                // Nothing is read without a filename. A null filename is left out of the error
                // broadcast, while an empty one is included.
                if ( FILENAME == null || "".equals( FILENAME ) ) {
                    setStatus( LoadState.ERROR_LOADING );
                    broadcastError( FILENAME, null );
                    return;
                }

                DEBUG_TAG_DETAIL = DEBUG_TAG + "\"" + FILENAME + "\", " + MAX_AGE_MILLISEC +
                                   ", mCancelled: " + cancelled;

                Playlist savedPlaylist =
                        loadSavedPlaylist( FILENAME, MAX_AGE_MILLISEC );

                // Any of three signals counts as cancelled: the service flag, the serializer, or a
                // builder left over from an earlier expansion. A cancel wins even over a fresh
                // playlist, replacing FRESH with CANCELLED_LOADING.
                if ( ! cancelled &&
                        ( playlistSerializer == null || ! playlistSerializer.isCancelled() ) &&
                        ( playlistBuilder    == null || ! playlistBuilder.isCancelled() ) ) {
                    if ( savedPlaylist != null ) {
                        broadcastLoaded( savedPlaylist, FILENAME );
                        return;
                    }
                    else {
                        // The status stays as loadSavedPlaylist set it, so receivers can tell a
                        // stale file from a missing or unreadable one through EXTRA_STATUS.
                        broadcastNotLoaded( FILENAME );
                    }
                }
                else {
                    setStatus( LoadState.CANCELLED_LOADING );
                    broadcastError( FILENAME, null );
                }
            }
            else if ( ACTION_EXPAND.equals( ACTION ) ) {
                handleExpanding( intent );
            }
            else if ( ACTION_SAVE.equals( ACTION ) ) {
                setStatus( LoadState.SAVING );

                Playlist playlist    = intent.getParcelableExtra( EXTRA_PLAYLIST );
                String   destDirPath = intent.getStringExtra(     EXTRA_FILENAME );

                savePlaylist( playlist, destDirPath );
            }
            else if ( ACTION_CANCEL.equals( ACTION ) ) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }


    /**
     * Runs on the main thread before IntentService queues the intent, so a cancel takes effect at
     * once instead of waiting behind the job it is meant to stop.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        String DEBUG_TAG = Podcast6541_PlaylistManager.DEBUG_TAG + "onStartCommand() - ";

        if ( intent != null ) {
            final String ACTION = intent.getAction();
            String DEBUG_TAG_DETAIL = DEBUG_TAG + "action: " + ACTION;
            if ( ACTION_CANCEL.equals( ACTION ) ) {
                // The worker thread sees the flag and the cancelled serializer and builder through
                // the volatile fields. stopSelf() then stops the service, which leads to
                // onDestroy.
                cancelled = true;
                if ( playlistSerializer != null ) {
                    playlistSerializer.state = TaskStatus.CANCELLED;
                }
                if ( playlistBuilder != null ) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // super.onStartCommand hands every intent, cancel included, to the IntentService queue
        // that feeds onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    }

}
