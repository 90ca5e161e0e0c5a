package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Passes audio cache broadcasts to the episode screen. Broadcasts about any uri other than the
 * shown episode are ignored.
 */
public class Podcast6537_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6537_Episode activity;
	
	public Podcast6537_Episode$AudioCacheServiceReceiver(Podcast6537_Episode activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		// LOADED concerns a cache file, and only this podcast's file refreshes the menus.
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename != null && filename.equals("Podcast6537_cache.dat"))
				activity.updateMenuItems();
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {									
				if (fromUri.equals(activity.getCurrentUri()))					
					activity.updateMenuItems();
			}			
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {									
				if (fromUri.equals(activity.getCurrentUri())) {							
					if (activity.downloadProgress == null)
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);

					if (activity.downloadProgress != null)
						activity.downloadProgress.setVisibility(View.GONE);															

					activity.updateMenuItems();
					
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
					
					// With autoplay, playback starts at once with no SEEK_TO extra. First the
					// PLAYING state is stored, with the service's position if it is bound.
					if (autoplay) {
						Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
						
						activity.showPlayerState(CacheState.PLAYING);
						
						if (fromUri != null && activity.audioCacheService != null && activity.playlist != null) {												
							// -1 marks an unbound audio service, in which case the state is stored
							// without a position.
							int state = (activity.audioService != null ? activity.audioService.getPosition() : -1);
							if (state != -1)
								activity.audioCacheService.putItemWithState(fromUri, (int)state, CacheState.PLAYING);
							else
								activity.audioCacheService.putState(fromUri, CacheState.PLAYING);							
						}
						
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", activity.trackIndex);
						playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
						
						activity.startPlayback(playIntent);
					} else {
						activity.showPlayerState(CacheState.DOWNLOADED);
						
						if (fromUri != null && activity.audioCacheService != null && activity.playlist != null) {												
							int state = (activity.audioService != null ? activity.audioService.getPosition() : -1);
							if (state != -1) {
								activity.audioCacheService.putItemWithState(fromUri, (int)state, CacheState.DOWNLOADED);
							} else {
								activity.audioCacheService.putState(fromUri, CacheState.DOWNLOADED);							
							}							
						}
					}// Autoplay
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {						
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {																	
				if (fromUri.equals(activity.getCurrentUri())) {
					activity.setStatus(context.getString(R.string.status_deleted));
					
					if (activity.handler != null) { 
						// The deleted status stays visible until the task posted here runs, 4500
						// ms later.
						activity.handler.postDelayed(new ReceiverStateUpdater(this), 4500);
					}
					
					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();					
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {						
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {																	
				if (fromUri.equals(activity.getCurrentUri())) {
					activity.showPlayerState(CacheState.CANCELLED);										
					activity.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {						
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {																	
				if (fromUri.equals(activity.getCurrentUri())) {
					String msg = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
						activity.setStatus("Error: " + msg);
					else
						activity.showPlayerState(CacheState.ERROR);											
					activity.updateMenuItems();
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {						
			String fromUri = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (fromUri != null && fromUri.length() > 0) {																	
				if (fromUri.equals(activity.getCurrentUri())) {
					String status = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
					if (status != null) {
						// valueOf throws IllegalArgumentException for a status that is not a
						// CacheState name.
						CacheState state = CacheState.valueOf(status);
						activity.showPlayerState(state);
						activity.updateMenuItems();
					}
				}
			}
		}			
	}
}
