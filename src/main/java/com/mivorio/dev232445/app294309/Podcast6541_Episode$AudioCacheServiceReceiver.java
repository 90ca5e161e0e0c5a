package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles cache service broadcasts. Each branch acts only when the broadcast's URI is the episode
 * currently shown.
 */
public class Podcast6541_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6541_Episode episode;

	public Podcast6541_Episode$AudioCacheServiceReceiver(Podcast6541_Episode episode) {
		this.episode = episode;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String broadcastAction = intent.getAction();
		if("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(broadcastAction)) {
			final String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if(file != null && file.equals("Podcast6541_cache.dat")) {
				episode.updateMenuVisibility();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(broadcastAction)) {
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				episode.updateMenuVisibility();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(broadcastAction) 
				|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(broadcastAction)) {
			// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden and
			// the menu refreshed.
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				if(episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if(episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuVisibility();
				
				// If the download was started by the 'Download and Play' button, play automatically after download
				if(intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false)) {
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					
					// Show status as playing for the downloaded item
					episode.showCacheState(CacheState.PLAYING);
					if(episode.audioCacheService != null && episode.playlist != null) {
						// -1 means the audio service is unbound. In that case only the state is
						// stored and any saved position is left as it was.
						int seekPosition = -1;
						if(episode.audioService != null) {
							seekPosition = episode.audioService.getCurrentPosition();
						}
						
			    		// Use the same seek position when putting the state in cache as well
			    		if(seekPosition != -1) {
			    			episode.audioCacheService.putItemWithState(uriString, seekPosition, CacheState.PLAYING);
			    		} else {
			    			episode.audioCacheService.putState(uriString, CacheState.PLAYING);
			    		}
					}
			        
					// Play the currently selected track
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					
					int playerType = 2;
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", playerType);
					episode.startAndBindAudio(playIntent);
				} else {
					// Show status as downloaded for the downloaded item
					episode.showCacheState(CacheState.DOWNLOADED);
					
					if(episode.audioCacheService != null && episode.playlist != null) {
						int seekPosition = -1;
						if(episode.audioService != null) {
							seekPosition = episode.audioService.getCurrentPosition();
						}
						
			    		// Use the same seek position when putting the state in cache as well
			    		if(seekPosition != -1) {
			    			episode.audioCacheService.putItemWithState(uriString, seekPosition, CacheState.DOWNLOADED);
			    		} else {
			    			episode.audioCacheService.putState(uriString, CacheState.DOWNLOADED);
			    		}
					}
				}
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(broadcastAction)) {
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				episode.setStatusText(context.getString(R.string.status_deleted));
	    		if(episode.handler != null) {
	    			// The deleted status stays for 4.5 seconds before CacheStateUpdater runs.
	    			episode.handler.postDelayed(new CacheStateUpdater(this), 4500);
	    		}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(broadcastAction)) {
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				episode.showCacheState(CacheState.CANCELLED);
				episode.updateMenuVisibility();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(broadcastAction)) {
			final String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			
			if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())){
				final String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if(errorMessage != null && errorMessage.length() > 0){
					episode.setStatusText("Error: " + errorMessage);
				}else {
					episode.showCacheState(CacheState.ERROR);
				}
				episode.updateMenuVisibility();
			}
		} else if("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(broadcastAction)) {
	    	// This action carries its URI in the FILE extra rather than FROM_URI.
	    	String uriString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
	    	if(uriString != null && uriString.length() > 0 && uriString.equals(episode.getCurrentUri())) {
	        	String stateString = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
	        	if(stateString != null) {
	        		// Enum.valueOf throws IllegalArgumentException, so the status must be a
	        		// CacheState name.
	        		final CacheState state = CacheState.valueOf(stateString);
	        		episode.showCacheState(state);
	        		episode.updateMenuVisibility();
	        	}
	    	}
	    }
	}
};
