/*
 * Runs as a queued background service that loads a serialized playlist from a file, builds a
 * playlist from four string-array resources, and saves playlists, with the job chosen by the
 * action of the incoming intent. onHandleIntent dispatches LOAD, EXPAND and SAVE on the service's
 * worker thread. onStartCommand reacts to CANCEL as soon as it arrives by setting a flag and
 * cancelling the current serializer and builder. Each step records its LoadState through
 * setStatus, which also writes it to private SharedPreferences so the static isLoading, isSaving
 * and isExpanding checks can read it from other components. Results and failures go out as
 * broadcasts that carry the filename, status name, playlist or playlist ID as extras.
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
 * Handles loading and saving of serialized playlists, and the building of playlists from string arrays.
 */
public class Podcast6537_PlaylistManager extends IntentService
{
	// --------------------------------------------------------------------------------
	// Private Constants
	// --------------------------------------------------------------------------------
    private static final String TAG = "PlaylistManager";
	
	// --------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------
	private static final int BROADCAST_LOADED = 0; // Loading completed
	private static final int BROADCAST_NOT_LOADED = 1; // Loading failed
	private static final int BROADCAST_EXPANDED = 2; // Expansion completed
	private static final int BROADCAST_SAVED = 3; // Saving completed
	
	// --------------------------------------------------------------------------------
	// Instance Variables
	// --------------------------------------------------------------------------------
	private volatile boolean cancelled;
	/**
	 * Holds the latest step of the current job. It is volatile because onHandleIntent writes it on
	 * the worker thread while onDestroy reads it on the main thread.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * A new serializer replaces this one for every load or save, so cancelling from onStartCommand
	 * or onDestroy reaches only the most recent one.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Only EXPAND sets this, and it is kept afterwards; later LOAD jobs also check whether it was
	 * cancelled.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	
	// --------------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------------
	public Podcast6537_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Podcast6537_PlaylistManager");
	}
	
	// --------------------------------------------------------------------------------
    // loadSavedPlaylist()
	// --------------------------------------------------------------------------------
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis)
    {
		Playlist loadedPlaylist = null;
		// A fresh serializer is made for each call and stored in the field, so a CANCEL arriving
		// on the main thread can mark it cancelled mid-load.
		playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null)
        {
    		long currentTimeMillis, playlistAgeMillis;
			try
			{
				// The time is taken before loading, so the age is measured from when the read
				// began.
				currentTimeMillis = System.currentTimeMillis();
	            playlistSerializer.load(this, filename);
				// A cancelled but not failed load leaves the status at LOADING here;
				// onHandleIntent then sets CANCELLED_LOADING.
				if (playlistSerializer.isCancelled() || playlistSerializer.isFailed())
				{
					// Task cancelled or failed, nothing to load
					if (playlistSerializer.isFailed()) setStatus(LoadState.ERROR_LOADING);
				}
				else
				{
		    		playlistAgeMillis    = currentTimeMillis - playlistSerializer.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age,
					// where the saved timestamp is later than now, counts as stale. Example with
					// the default 86400000: a playlist saved 10 hours earlier has an age of
					// 36000000 and is FRESH; one saved 25 hours earlier has an age of 90000000 and
					// is STALE.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
		        		// A stale playlist is never converted, so null is returned and the caller
		        		// broadcasts PLAYLIST_NOT_LOADED with STALE in the status extra.
		        		setStatus(LoadState.STALE);
					}
					else
					{
			        	loadedPlaylist = playlistSerializer.getPlaylist(this);
		        		setStatus(LoadState.FRESH);
					}
				}
			}
 			catch (FileNotFoundException e)
 			{
 				// A missing file gets no broadcast here; NOT_FOUND reaches receivers later through
 				// the not-loaded broadcast.
 				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
        		setStatus(LoadState.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
        		setStatus(LoadState.ERROR_LOADING);
			}
        }
    	// The result is null for every outcome except FRESH.
    	return loadedPlaylist;
    }

	// --------------------------------------------------------------------------------
    // savePlaylist()
	// --------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A missing playlist, or a null or empty filename, is rejected before any serializer is
    	// created. With a null filename, the ERROR broadcast has no filename extra.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(LoadState.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{
	        // This is set again here because EXPAND reaches this method with status EXPANDED, and
	        // onDestroy relies on SAVING to leave a running save alone.
	        setStatus(LoadState.SAVING);
			playlistSerializer = new PlaylistSerializer(playlist);
	        if (playlistSerializer != null)
	        {
				try
				{
		            playlistSerializer.save(this, filename);
	        		setStatus(LoadState.SAVED);
	    			broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
	 				setStatus(LoadState.ERROR_SAVING);
	 				broadcastError(filename, null);
				}
	        }
    	}
    }
    
    /**
     * Sends PLAYLIST_SAVED with only the filename extra.
     */
    private void broadcastSaved(String filename)
    {
	    broadcastIntent(BROADCAST_SAVED, filename);
    }
    
	// --------------------------------------------------------------------------------
    // broadcastError()
	// --------------------------------------------------------------------------------
    private void broadcastError(String filename, String playListId)
    {
		// Sends the shared ERROR action. The status extra carries the current LoadState name, such
		// as ERROR_SAVING or CANCELLED_EXPANDING, which is how receivers tell failures apart.
		broadcastIntent(status.name(), filename, playListId);
    }
    
	// --------------------------------------------------------------------------------
    // setStatus()
	// --------------------------------------------------------------------------------
	private void setStatus(LoadState newStatus)
	{
		// The field serves this instance; the preference copy lets other components read the state
		// through readStatus.
		status = newStatus;
		SharedPreferences appStatePrefs = getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager", Context.MODE_PRIVATE);
		if (appStatePrefs != null)
		{
			SharedPreferences.Editor prefsEditor = appStatePrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the stored status is current before the
				// following broadcast goes out.
				prefsEditor.commit();
			}
		}		
	}
	
	// --------------------------------------------------------------------------------
    // broadcastIntent()
	// --------------------------------------------------------------------------------
    private void broadcastIntent(String status, String itemName, String playlistId)
    {
    	Intent intent = null;
		intent = new Intent();
    	// Every call through this overload uses the ERROR action, whatever the status argument
    	// holds; the status string goes into the STATUS extra.
    	intent.setAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	if (status != null)
    	{
    		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", status);
    	}
    	if (itemName != null)
    	{
    		intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", itemName);
    	}
    	if (playlistId != null)
    	{
        	intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(intent);
    }
    
	// --------------------------------------------------------------------------------
    // broadcastIntent()
	// --------------------------------------------------------------------------------
    private void broadcastIntent(int status, String filename, Playlist playlist)
    {
    	Intent intent = null;
		intent = new Intent();
    	// Maps the integer code to an action. A code outside the four constants leaves the intent
    	// with no action.
    	switch (status)
    	{
    		case BROADCAST_LOADED :
    	    	intent.setAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			break;
    		case BROADCAST_NOT_LOADED :
    	    	intent.setAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			break;
    		case BROADCAST_EXPANDED :
    	    	intent.setAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    			break;
    		case BROADCAST_SAVED :
    	    	intent.setAction("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			break;
    	}
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		if (status == BROADCAST_NOT_LOADED)
		{
        	intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS", this.status.name());
		}
		if (playlist != null)
		{
	    	// The playlist is stored as a Parcelable, the same way EXPAND and SAVE read it back
	    	// with getParcelableExtra.
	    	intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST", playlist);
	    	// Only the expanded broadcast carries the playlist ID
	    	if (status == BROADCAST_EXPANDED)
	    	{
				intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	    	}
		}
    	if (filename != null)
    	{
            intent.putExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME", filename);
    	}
        sendBroadcast(intent);
    }
    
	// --------------------------------------------------------------------------------
    // broadcastIntent()
	// --------------------------------------------------------------------------------
    private void broadcastIntent(int status, String filename)
    {
    	broadcastIntent(status, filename, null);
    }
    
	// --------------------------------------------------------------------------------
    // broadcastIntent()
	// --------------------------------------------------------------------------------
    private void broadcastIntent(int status, Playlist playlist)
    {
    	broadcastIntent(status, null, playlist);
    }
    
    // --------------------------------------------------------------------------------
    // readStatus() - Reads in the Status from SharedPreferences
    // --------------------------------------------------------------------------------
    private static LoadState readStatus(ContextWrapper contextWrapper)
    {
    	LoadState status = LoadState.UNKNOWN;
		// Reads the same preference file and key that setStatus writes, so the result is the last
		// status the service committed.
		SharedPreferences appStatePrefs = contextWrapper.getSharedPreferences("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager", Context.MODE_PRIVATE);
		if (appStatePrefs != null && appStatePrefs.contains("STATUS"))
		{
			// The stored name must match a LoadState constant, since valueOf accepts only those
			// names. Without a STATUS key the result stays UNKNOWN.
			status = LoadState.valueOf(appStatePrefs.getString("STATUS", LoadState.UNKNOWN.name()));
		}
		return status;
    }
    
    // --------------------------------------------------------------------------------
    // isExpanding() - Is playlist expanding?
    // --------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	// This is true from the start of an EXPAND job until it records its final status.
    	return readStatus(contextWrapper) == LoadState.EXPANDING;
    }
    
    // --------------------------------------------------------------------------------
    // isLoading() - Is playlist expanding, or loading?
    // --------------------------------------------------------------------------------
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	LoadState status = readStatus(contextWrapper);
    	return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }
    
    // --------------------------------------------------------------------------------
    // isSaving() - Is playlist expanding, or saving?
    // --------------------------------------------------------------------------------
    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	LoadState status = readStatus(contextWrapper);
    	// EXPANDING counts as saving because an EXPAND job may end by saving its result.
    	return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }
    
    // --------------------------------------------------------------------------------
    // onCreate()
    // --------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    // --------------------------------------------------------------------------------
    // onDestroy()
    // --------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
    	// A running serializer is left alone while saving so the file write can finish; a load in
    	// progress is marked cancelled.
    	if (status != LoadState.SAVING)
    	{
	    	if (playlistSerializer != null && (playlistSerializer.isRunning() || playlistSerializer.isPending()))
	    	{
	        	playlistSerializer.state = TaskStatus.CANCELLED;
	    	}
    	}
    	// The builder is cancelled whatever the status.
    	if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
    	{
    		playlistBuilder.cancel();
    	}
        super.onDestroy();
    }
    
    // --------------------------------------------------------------------------------
    // onStartCommand()
    // --------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while a job is still running on the worker thread instead of waiting its
			// turn.
			if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.CANCEL".equals(action))
			{
				// LOAD checks this flag after reading the file, and EXPAND checks it before
				// building.
				cancelled = true;
            	if (playlistSerializer != null)
            	{
                	playlistSerializer.state = TaskStatus.CANCELLED;
            	}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// Asks the service to stop. The intent is still passed to super, so it is queued
				// and reaches onHandleIntent, where CANCEL does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	 
    // --------------------------------------------------------------------------------
    // onHandleIntent()
    // --------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.LOAD".equals(action))
            {
				setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
                // When the intent has no max age, it defaults to 86400000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        		if (filename == null || "".equals(filename))
        		{
            		setStatus(LoadState.ERROR_LOADING);
            		broadcastError(filename, null);
        		}
        		else
        		{
        			Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a successful load: even a loaded playlist is dropped,
					// and CANCELLED_LOADING is broadcast.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						broadcastIntent(BROADCAST_LOADED, filename, loadedPlaylist);
					}
					else
					{
						// The status stays as loadSavedPlaylist left it (STALE, NOT_FOUND or
						// ERROR_LOADING), and broadcastIntent copies it into the status extra.
						broadcastIntent(BROADCAST_NOT_LOADED, filename, null);
					}
        		}
            }
            else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.EXPAND".equals(action))
            {
	        	setStatus(LoadState.EXPANDING);
	        	Playlist playlistWithExpandedItems = null;
	        	final Playlist unexpandedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	        	String playlistId = null;
	        	if (unexpandedPlaylist != null)
	        	{
	        		playlistId			= unexpandedPlaylist.getId();
					// Each ID names a string-array resource read below; the four arrays go to
					// addTracks together.
					int filesResId                      = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId                     = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId               = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId                  = intent.getIntExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename                     = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
	                // Saving needs the flag and a filename that is not empty. A null filename
	                // passes this test, and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfterExpanding           = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	    			// A CANCEL that arrived earlier skips the resource reads entirely.
	    			if (cancelled)
	    			{
	    				setStatus(LoadState.CANCELLED_EXPANDING);
	    				broadcastError(null, unexpandedPlaylist.getId());
	    				return;
	    			}
	    			else if(unexpandedPlaylist != null)
    				{
	    				Resources resources = getResources();
	    				if (resources != null)
	    				{
		        			// The builder is stored in the field before building, so a CANCEL or
		        			// onDestroy on the main thread can cancel it mid-build.
		        			playlistBuilder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());
		        			if (playlistBuilder != null)
		        			{
		    					String[] files                      = resources.getStringArray(filesResId);
		    					String[] titles                     = resources.getStringArray(titlesResId);
		    					String[] descriptions               = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes                  = resources.getStringArray(trackTypesResId);
			    				// The built playlist takes the ID, activity class name and title
			    				// of the incoming one, while its tracks come from the resource
			    				// arrays.
			    				playlistWithExpandedItems = playlistBuilder.setTitle(unexpandedPlaylist.getTitle())
				    				.addTracks(files, titles, descriptions, trackTypes)
				    				.build();
		        			}
	    				}
    				}
	    			// This is checked after build because cancel() from the main thread can stop
	    			// the builder partway.
	    			if (playlistBuilder != null && playlistBuilder.isCancelled())
	    			{
	    				setStatus(LoadState.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    			else if (playlistWithExpandedItems != null)
	    			{
						setStatus(LoadState.EXPANDED);
			    		// The expanded broadcast goes out before any save, so receivers get the
			    		// playlist even if saving then fails.
			    		broadcastIntent(BROADCAST_EXPANDED, playlistWithExpandedItems);
			    		if (saveAfterExpanding)
			    		{
			    			// The status moves on to SAVING and then to SAVED or ERROR_SAVING,
			    			// each with its own broadcast.
			    			savePlaylist(playlistWithExpandedItems, filename);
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
	        		// With no playlist in the intent, the error broadcast carries neither a
	        		// filename nor an ID.
	        		setStatus(LoadState.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
            }
            else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.SAVE".equals(action))
            {
            	// This is set here and again inside savePlaylist; a null playlist or filename ends
            	// in ERROR_SAVING.
            	setStatus(LoadState.SAVING);
	        	Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
	            String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.FILENAME");
	            savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.action.CANCEL".equals(action))
            {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
    
}
