package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast6536_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast6536_Episode episode;

    public Podcast6536_Episode$AudioCacheServiceReceiver(Podcast6536_Episode episode)
    {
      this.episode = episode;
    }
    
    /**
     * Every branch except LOADED acts only when the broadcast URI equals the shown track's URL, so
     * events for other episodes are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
  	  String action = intent.getAction();
  	  if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
  		  String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
  		  // Only the file this activity saves in onStop refreshes the menu.
  		  if (filename != null && filename.equals("Podcast6536_cache.dat")) {
  			  episode.updateDownloadMenuItems();
  		  }
      }
      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    	  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
    	  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
          {
    		  episode.updateDownloadMenuItems();
          }
      }
  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
  		  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
          {
  			  if (episode.downloadProgress == null) {
				  episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
			  }
			  if (episode.downloadProgress != null) {
			      episode.downloadProgress.setVisibility(View.GONE);
			  }
	          episode.updateDownloadMenuItems();
	          boolean playWhenReady = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
	          // With AUTOPLAY the state becomes PLAYING, stored with the position when the audio
	          // service is bound, and a PLAY intent goes out through startAndBindService. Without
	          // it, DOWNLOADED is recorded the same way.
	          if (playWhenReady) {
	        	  Intent i = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
	    		  Podcast6536_Episode.access$3200(episode, CacheState.PLAYING);
	    		  if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
	        		  int pos = -1;
	        		  if (episode.audioService != null) {
	        			  pos = episode.audioService.getPosition();
	        		  }
	    			  if (pos != -1) {
	    				  episode.audioCacheService.putItemWithState(fromUri, pos, CacheState.PLAYING);
	    			  }
	    			  else {
	    				  episode.audioCacheService.putState(fromUri, CacheState.PLAYING);
	    			  }
	    		  }
		    	  i.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
                  i.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
	    		  Podcast6536_Episode.access$3000(episode, i);
	          }
	          else  {
	        	  Podcast6536_Episode.access$3200(episode, CacheState.DOWNLOADED);
	    		  if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
	        		  int pos = -1;
	        		  if (episode.audioService != null) {
	        			  pos = episode.audioService.getPosition();
	        		  }
	    			  if (pos != -1) {
	    				  episode.audioCacheService.putItemWithState(fromUri, pos, CacheState.DOWNLOADED);
	    			  }
	    			  else {
	    				  episode.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);
	    			  }
	    		  }
	          }
          }
  	  }
  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action))
      {
		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
    	  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
    		  episode.setStatusText(context.getString(R.string.status_deleted));
    		  if (episode.handler != null) {
    			  // The deleted message stays for 4500 ms before DeletedStatusTask runs.
    			  episode.handler.postDelayed(new DeletedStatusTask(this), 4500L);
    		  }
	          Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		  }
  	  }
  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
	      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
	      {
	          Podcast6536_Episode.access$3200(episode, CacheState.CANCELLED);
	          episode.updateDownloadMenuItems();
		  }
  	  }
  	  else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action))
      {
  		  String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
  		  if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl()))
          {
  			  String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				// A non-empty message is shown as given; otherwise the ERROR state's display
				// string is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				}
				else {
					Podcast6536_Episode.access$3200(episode, CacheState.ERROR);
				}
		        episode.updateDownloadMenuItems();
          }
  	  }
      else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    	  String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	      if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentUrl()))
          {
    		  String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
		      if (status != null) {
	              // valueOf throws on a name that is not a CacheState constant.
	              CacheState state = CacheState.valueOf(status);
	              Podcast6536_Episode.access$3200(episode, state);
		          episode.updateDownloadMenuItems();
		      }
          }
      }
    }
  }
