package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Cache service events for the list. STATUS_CHANGE redraws the rows, DOWNLOADED and
 * ALREADY_IN_CACHE may start playback, DELETED shows a toast, and LOADED starts a sync task.
 */
public class Podcast6539$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6539 podcast;

	public Podcast6539$AudioCacheServiceReceiver(Podcast6539 activity) {
		super();
		podcast = activity;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
        	if (adapter != null) {
        		adapter.notifyDataSetChanged();
        	}
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int trackIndex = -1;
                if (podcast.playlist != null) {
                    trackIndex = podcast.playlist.indexOfUri(fromUri);                    
                }
                // Playback starts only when the URI belongs to this playlist and the request
                // carried AUTOPLAY. The service gets this playlist first so TRACK_INDEX refers to
                // it, and the bind lets the screen follow playback.
                if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
                    if (podcast.audioService != null) {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.updateState();
                        podcast.audioService.setUserInitiated(true);
                    }
                    Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY", null, podcast, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
                    podcast.startService(playIntent);  
                    podcast.bindAudioService();
                } 
            }            
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                boolean deleted = false;
                if (podcast.playlist != null) {
                	// The toast appears only for files of this playlist.
                	deleted = podcast.playlist.indexOfUri(fromUri) != -1;
                }
            	if (deleted) {
            		Toast.makeText(podcast, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	} 
            }
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
        	String fromFile = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
            // Only this screen's cache file starts the sync task.
            if (fromFile != null && fromFile.equals("Podcast6539_cache.dat")) {
            	podcast.cacheLoadTask = new CacheSyncTask2(podcast);
        		if (podcast.cacheLoadTask != null) {
	            	podcast.cacheLoadTask.execute();
        		}
            	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	}
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
        }
    }

}
