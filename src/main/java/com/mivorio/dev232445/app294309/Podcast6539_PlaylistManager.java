/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is reported twice: as a LoadState written to a private preferences file, and as a
 * broadcast intent. onHandleIntent dispatches on the intent action. LOAD reads a saved file
 * through PlaylistSerializer and checks its age; EXPAND builds a full playlist from four
 * string-array resources through PlaylistBuilder and may then save it; SAVE writes a parcelled
 * playlist. A cancel request is seen first in onStartCommand and reaches the worker through the
 * volatile cancelled flag and the shared serializer and builder fields.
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

public class Podcast6539_PlaylistManager extends IntentService
{
  //Loads, expands and saves playlists in the background.
  //The current status is kept in shared preferences so that other components can query it.
 
  private volatile LoadState status = LoadState.UNKNOWN;
  
  /**
   * Set only by a CANCEL request and never reset in this class, so every later LOAD or EXPAND
   * handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Holds the task in progress so onStartCommand and onDestroy can cancel it from the main thread;
   * each load or save replaces the serializer and each expand replaces the builder, so cancelling
   * only ever reaches the most recent task.
   */
  private volatile PlaylistSerializer playlistSerializer;
  private volatile PlaylistBuilder playlistBuilder;
  
	public Podcast6539_PlaylistManager()
	{
		// IntentService uses this string as the name of its worker thread.
		super("Podcast6539_PlaylistManager");
	}
	
  /**
   * Returns a playlist only when the serializer neither failed nor was cancelled and the file is
   * fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
   * LOADING left unchanged if the serializer was cancelled. Example: with the one-day default of
   * 86400000 ms and a saved timestamp 90000000 ms old, age exceeds the limit, so the result is
   * STALE and null.
   */
  private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs)
  {
    String methodName = "loadSavedPlaylist";
    String apostrophe = "\"";
    String comma = ", ";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + ": " + apostrophe + filename + apostrophe + comma + maxAgeMillisecs);

    Playlist playlist = null;

    if (BuildConfig.DEBUG)
      Log.d("readPlaylist()", "Checking for playlist: " + filename);
    
    playlistSerializer = new PlaylistSerializer();
    if (playlistSerializer != null)
    {
      try
      {
    	// The clock is read before loading, so the time spent reading the file does not add to the
    	// measured age.
    	long currTimeMillis = System.currentTimeMillis();

    	playlistSerializer.load(this, filename);
        // When the serializer reports that it was cancelled or has failed, null is returned and
        // the status is changed here only on failure, to ERROR_LOADING.
        if (!(playlistSerializer.isCancelled()) && !(playlistSerializer.isFailed()))
        {
          if (BuildConfig.DEBUG)
            Log.v(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);
          
          // A timestamp later than the current time gives a negative age, which the check below
          // also treats as stale.
          long age = currTimeMillis - playlistSerializer.timestamp;
          // A non-positive max age disables the staleness check
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            String stmt = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
            if (BuildConfig.DEBUG)
              Log.d(TAG, methodName + ": " + stmt);
              
            setStatus(LoadState.STALE);
          }
          else
          {
        	playlist = playlistSerializer.getPlaylist(this);
            if (BuildConfig.DEBUG)
              Log.v(TAG, "playlist ID = " + playlist.getId());
            
            String stmt = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
            if (BuildConfig.DEBUG)
              Log.d(TAG, methodName + ": " + stmt);

            setStatus(LoadState.FRESH);
          }
        }
        else if (playlistSerializer.isFailed())
        {
          setStatus(LoadState.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // The NOT_FOUND status reaches the LOAD requester through the status extra of the
        // not-loaded broadcast.
        Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
        
        setStatus(LoadState.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        setStatus(LoadState.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Success sets SAVED, broadcasts and returns early. A null playlist, a null or empty filename,
   * or an IOException all fall through to ERROR_SAVING and an error broadcast that carries the
   * filename.
   */
  private void savePlaylist20(Playlist playlist, String filename)
  {
    String methodName = "savePlaylist";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", filename: " + filename);

    if (BuildConfig.DEBUG)
      Log.v(TAG, "playlist: " + playlist);

    if (playlist != null && filename != null && !"".equals(filename))
    {
      // Set here as well as in the SAVE branch because the EXPAND path calls this method directly,
      // right after setting EXPANDED.
      setStatus(LoadState.SAVING);
      
      String apostrophe = "\"";
      
      String stmt = "Saving playlist to: " + apostrophe + filename + apostrophe;
      if (BuildConfig.DEBUG)
        Log.d(TAG, methodName + ": " + stmt);

      // Storing the new serializer in the shared field lets a CANCEL reach this save, but
      // onDestroy leaves it running while the status is SAVING.
      playlistSerializer = new PlaylistSerializer(playlist);
      
      if (BuildConfig.DEBUG)
        Log.v(TAG, "playlist ID = " + playlist.getId());
      
      if (BuildConfig.DEBUG)
        Log.v(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);

      if (playlistSerializer == null)
        return;
      
      {
        try
        {
          playlistSerializer.save(this, filename);
          
          setStatus(LoadState.SAVED);
          
          broadcastSaved(filename);
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    setStatus(LoadState.ERROR_SAVING);
    broadcastError20(filename, null);
  }
  
  /**
   * Keeps the in-memory field and the stored value in step. commit() writes synchronously, so a
   * component calling getStatus sees the new state as soon as this returns.
   */
  private void setStatus(LoadState status)
  {
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_KEY_STATUS, this.status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends nothing for a null playlist; onHandleIntent only calls this with a non-null result.
   */
  private void broadcastLoaded(Playlist playlist, String filename)
  {
    String methodName = "broadcastLoaded";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", status: " + status);
    
    if (playlist != null)
    {
      Intent bcast = new Intent();
      bcast.setAction(LOADED_BROADCAST);
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra(PLAYLIST_EXTRA_KEY, playlist);
      bcast.putExtra(FILENAME_EXTRA_KEY, filename);
      sendBroadcast(bcast);
    }
  }

  /**
   * The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
   * ERROR_LOADING, as set by loadSavedPlaylist.
   */
  private void broadcastNotLoaded(String filename)
  {
    String methodName = "broadcastNotLoaded";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", status: " + status);

      Intent bcast = new Intent();
      bcast.setAction(NOT_LOADED_BROADCAST);
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra(STATUS_EXTRA_KEY, status.name());
      bcast.putExtra(FILENAME_EXTRA_KEY, filename);
      sendBroadcast(bcast);
  }

  /**
   * Carries the playlist id as a separate extra alongside the full playlist.
   */
  private void broadcastExpanded(Playlist playlist)
  {
	String methodName = "broadcastExpanded";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", status: " + status);

    if (playlist != null)
    {
      Intent bcast = new Intent();
      bcast.setAction(EXPANDED_BROADCAST);
      bcast.addCategory(Intent.CATEGORY_DEFAULT);
      bcast.putExtra(PLAYLIST_EXTRA_KEY, playlist);
      bcast.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.getId());
      sendBroadcast(bcast);
    }
  }

  /**
   * Called only after a successful save, once SAVED has been stored.
   */
  private void broadcastSaved(String filename)
  {
	String methodName = "broadcastSaved";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", status: " + status);

    Intent bcast = new Intent();
    bcast.setAction(SAVED_BROADCAST);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(FILENAME_EXTRA_KEY, filename);
    sendBroadcast(bcast);
  }
  
  /**
   * Reads the stored status, so it works from any component holding a context, whether or not the
   * service is running.
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    return getStatus(ctx) == LoadState.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here, and isSaving below also counts it as saving.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
	LoadState status = getStatus(ctx);
    return status == LoadState.LOADING || status == LoadState.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper ctx)
  {
	LoadState status = getStatus(ctx);
    return status == LoadState.SAVING || status == LoadState.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when no status has ever been stored. The default passed to getString is never
   * used, because the key is checked first.
   */
  private static LoadState getStatus(ContextWrapper ctx)
  {
	  LoadState status = LoadState.UNKNOWN;
    
    SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      if (sharedPrefs.contains(PREF_KEY_STATUS))
      {
        // The stored string must be the name of a LoadState constant; setStatus() only ever
        // writes such names.
        status = LoadState.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, LoadState.UNKNOWN.name()));
        if (BuildConfig.DEBUG)
          Log.d("Podcast6539_PlaylistManager", "got Status from prefs: " + status);
      }
    }
    
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Runs on the main thread before the request is queued, so a CANCEL takes effect while a long
   * task is still running on the worker. The intent is still passed to super, which queues it, and
   * onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (BuildConfig.DEBUG)
        Log.d(TAG, "onStartCommand() - action: " + action);
      
      if (CANCEL_ACTION.equals(action))
      {
        cancelled = true;
        if (playlistSerializer != null)
          playlistSerializer.state = TaskStatus.CANCELLED;
        if (playlistBuilder != null)
          playlistBuilder.cancel();
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. A pending or running load or expansion is cancelled
    // when the service is destroyed.
    if (status != LoadState.SAVING && 
    		playlistSerializer != null && 
    		(playlistSerializer.isPending() || playlistSerializer.isRunning()))
      playlistSerializer.state = TaskStatus.CANCELLED;
    
    if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
      playlistBuilder.cancel();
    
    super.onDestroy();
  }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on its worker thread, one intent at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (BuildConfig.DEBUG)
				Log.d(TAG, "onHandleIntent() - action: " + action);
			
			if (LOAD_ACTION.equals(action))
			{
				// Set first so isLoading reports true for the whole read.
				setStatus(LoadState.LOADING);

  		    String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
  		    // The default maximum age is 86400000 ms, which is 24 hours; a caller can pass zero or
  		    // a negative value to skip the age check.
  		    long maxAgeMSecs = intent.getLongExtra(MAX_AGE_MSECS_EXTRA_KEY, 86400000L);

  		    if (filename != null && !"".equals(filename))
  		    {
	  	      String apostrophe = "\"";
	  	      String comma = ", ";
  		      if (BuildConfig.DEBUG)
  		        Log.d(TAG, "handleLoading: " + apostrophe + filename + apostrophe + comma + maxAgeMSecs + comma + "mCancelled: " + cancelled);
  		      
  		      Playlist playlist = loadSavedPlaylist(filename, maxAgeMSecs);
  		      
  		      // Cancellation is checked before the result, so a playlist that loaded successfully
  		      // is discarded if CANCEL arrived during the read.
  		      if (cancelled || 
    		          (playlistSerializer != null && playlistSerializer.isCancelled()) || 
    		          (playlistBuilder != null && playlistBuilder.isCancelled()))
    		      {
    		        setStatus(LoadState.CANCELLED_LOADING);
    		        broadcastError20(filename, null);
    		      }
    		      else if (playlist != null)
    		        broadcastLoaded(playlist, filename);
    		      else
    		        broadcastNotLoaded(filename);
	  		}
	  		else
	  		{
	  		// A null or empty filename is reported as a load error without touching the
	  		// serializer.
	  		setStatus(LoadState.ERROR_LOADING);
	  		    broadcastError20(filename, null);
		    }
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(LoadState.EXPANDING);

				// From here the status moves from EXPANDING to CANCELLED_EXPANDING, EXPANDED or
				// ERROR_EXPANDING, and then to SAVING and SAVED or ERROR_SAVING when saving is
				// requested.
				Playlist playlist = intent.getParcelableExtra(PLAYLIST_EXTRA_KEY);
        if (playlist != null)
        {
          final String playlistId = playlist.getId();
          
          // Each of the four ids must name a string array resource; 0, the default when an extra
          // is absent, is not a valid resource id.
          final int filesResId = intent.getIntExtra(FILES_RESOURCE_ID_EXTRA_KEY, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID_EXTRA_KEY, 0);
          final int descrsResId = intent.getIntExtra(DESCRS_RESOURCE_ID_EXTRA_KEY, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID_EXTRA_KEY, 0);
          String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
          boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_KEY, false);
          // An empty filename turns saving off here. A null filename passes this test and is then
          // rejected by savePlaylist20 with ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && saveAfterExpanding;

          final String apostrophe = "\"";
  		  final String comma = ", ";
          if (BuildConfig.DEBUG)
            Log.d(TAG, "handleExpanding: " + apostrophe + filename + apostrophe + comma + "mCancelled: " + cancelled);

          Playlist expandedPlaylist = null;
          // Checked before any resources are read, so nothing is built after a CANCEL.
          if (cancelled)
          {
  		    setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError20(null, playlist.getId());
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
              if (playlistBuilder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descrs = resources.getStringArray(descrsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // The built playlist keeps the incoming playlist's title and current index, and
                // takes its tracks from the four resource arrays.
                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).setCurrentIndex(playlist.getCurrentIndex()).addTracks(files, titles, descrs, trackTypes).build();
                if (BuildConfig.DEBUG)
                {
                  Log.v(TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                  
                  Log.v(TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
                  
                  Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                }
              }
            }
          }
          
          // A builder cancelled during build() takes precedence over any result it returned.
          if (playlistBuilder != null && playlistBuilder.isCancelled())
          {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError20(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(LoadState.EXPANDED);
            
            broadcastExpanded(expandedPlaylist);
            
            // The expanded broadcast goes out before saving, so receivers get the playlist even if
            // the save then fails.
            if (saveAfterExpanding)
              savePlaylist20(expandedPlaylist, filename);
          }
          else
          {
            setStatus(LoadState.ERROR_EXPANDING);
            broadcastError20(null, playlistId);
          }
        }
        else
        {
          // With no playlist extra there is no id to report, so the error broadcast carries
          // neither a filename nor an id.
          setStatus(LoadState.ERROR_EXPANDING);
          
          broadcastError20(null, null);
        }
		}
		else if (SAVE_ACTION.equals(action))
		{
			// savePlaylist20 sets SAVING again and handles a missing playlist or filename.
			setStatus(LoadState.SAVING);

			Playlist playlist = intent.getParcelableExtra(PLAYLIST_EXTRA_KEY);
			String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
			savePlaylist20(playlist, filename);
		}
		else if (CANCEL_ACTION.equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
    }
	}
	
	/**
	 * Intent actions accepted by this service; CANCEL is acted on in onStartCommand, and the
	 * others in onHandleIntent.
	 */
	static final String CANCEL_ACTION =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.CANCEL";
	static final String LOAD_ACTION =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.LOAD";
	static final String SAVE_ACTION =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.SAVE";
	static final String EXPAND_ACTION =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.action.EXPAND";

	/**
	 * Actions of the broadcasts sent by the broadcast helpers below, each with the default
	 * category.
	 */
	static final String LOADED_BROADCAST =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String NOT_LOADED_BROADCAST =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String EXPANDED_BROADCAST =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String SAVED_BROADCAST =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by the request intents and the outgoing broadcasts.
	 */
	static final String STATUS_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS";
	
	public static final String SAVE_AFTER_EXPANDING_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String FILENAME_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME";
	static final String MAX_AGE_MSECS_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST";
	static final String PLAYLIST_ID_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String FILES_RESOURCE_ID_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RESOURCE_ID_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRS_RESOURCE_ID_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RESOURCE_ID_EXTRA_KEY =
			"com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file and key shared by setStatus and getStatus; the stored value is a LoadState
	 * name.
	 */
	private static final String PREF_FILE_NAME =
			"com.mivorio.dev232445.app294309.Podcast6539.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	private static final String TAG = "Podcast6539_PlaylistManager";

  /**
   * Always carries the current status name. The filename and playlist id extras are added only
   * when non-null, so receivers must treat both as optional.
   */
  private void broadcastError20(String filename, String playlistId)
  {
	String methodName = "broadcastError";
    if (BuildConfig.DEBUG)
      Log.d(TAG, methodName + "()" + ", status: " + status);

    Intent bcast = new Intent();
    bcast.setAction(ERROR_BROADCAST);
    bcast.addCategory(Intent.CATEGORY_DEFAULT);
    bcast.putExtra(STATUS_EXTRA_KEY, status.name());
    if (filename != null)
      bcast.putExtra(FILENAME_EXTRA_KEY, filename);
    if (playlistId != null)
      bcast.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
    sendBroadcast(bcast);
  }
}
