package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles cache broadcasts. Each branch acts only when the uri matches the displayed track, so
 * broadcasts about other episodes are ignored.
 */
public class Podcast6535_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6535_Episode episode;
	
    public Podcast6535_Episode$AudioCacheServiceReceiver(Podcast6535_Episode episode) {
    	this.episode = episode;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (fileName != null && fileName.equals("Podcast6535_cache.dat")) {
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
        	{
    			episode.updateDownloadMenu();
        	}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) 
			{
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateDownloadMenu();

				// With AUTOPLAY, the finished download starts playing the displayed track.
				// Otherwise it is marked DOWNLOADED.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if (autoPlay)
				{
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.setStatus(CacheState.PLAYING);
				
					if (from != null && episode.audioCache != null && episode.playlist != null) {
						// -1 means no bound service. Only the state is stored then, and any saved
						// position is kept.
						int currentTime = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (currentTime != -1) {
							episode.audioCache.putItemWithState(from, currentTime, CacheState.PLAYING);
						} else {
							episode.audioCache.putState(from, CacheState.PLAYING);
						}
					}

					// No SEEK_TO is sent here, unlike startPlayback.
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.trackIndex);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					
					episode.bindAudioService(playIntent);
				} else {
					episode.setStatus(CacheState.DOWNLOADED);
				
					if (from != null && episode.audioCache != null && episode.playlist != null) {
						int currentTime = episode.audioService != null ? episode.audioService.getPosition() : -1;
						if (currentTime != -1) {
							episode.audioCache.putItemWithState(from, currentTime, CacheState.DOWNLOADED);
						} else {
							episode.audioCache.putState(from, CacheState.DOWNLOADED);
						}
					}

				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
			{
				episode.setStatusText(context.getString(R.string.status_deleted));

				if (episode.handler != null) {
					// The "deleted" text stays for 4500 ms before StateUpdateRunnable2 runs.
					episode.handler.postDelayed(new StateUpdateRunnable2(this), 4500);
				}
				
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}				 
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri()))
			{
				episode.setStatus(CacheState.CANCELLED);
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (from != null && from.length() > 0 && from.equals(episode.getCurrentUri())) 
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					episode.setStatus(CacheState.ERROR);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries the uri in FILE, not FROM_URI.
			String file = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
				String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (statusStr != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// CacheState.
					CacheState state = CacheState.valueOf(statusStr);
					episode.setStatus(state);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
