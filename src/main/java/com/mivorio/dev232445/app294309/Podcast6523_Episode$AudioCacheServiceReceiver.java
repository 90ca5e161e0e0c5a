package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Reacts to cache service broadcasts. Every per-file action is ignored unless FROM_URI (or FILE)
 * equals the shown track's URL, so events for other episodes never touch this screen.
 */
public class Podcast6523_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast6523_Episode episode;

	public Podcast6523_Episode$AudioCacheServiceReceiver(Podcast6523_Episode podcast6523Episode) {
		super();
		episode = podcast6523Episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {

			//Check the filename value to ensure it is for our cache
			String incomingFilename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Other caches may broadcast LOADED too. Only this screen's cache file refreshes the
			// menu.
			if (incomingFilename != null && incomingFilename.equals(Podcast6523_Episode.CACHE_FILENAME)) {
				//Check the state of the cache...
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			//Update the AppCache state as necessary
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			//Update the AppCache state as necessary
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){

				//Hide the progress bar
				Podcast6523_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenu();

				// AUTOPLAY defaults to false. When true, the status is set to PLAYING and a PLAY
				// for the shown track goes through startAudioService, which binds if needed. No
				// SEEK_TO is sent.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					Podcast6523_Episode.showStatus(episode, CacheState.PLAYING);
					Podcast6523_Episode.updateCacheState(episode, fileName, CacheState.PLAYING);

					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					Podcast6523_Episode.sendToAudioService(episode, playIntent);
				} else {
					Podcast6523_Episode.showStatus(episode, CacheState.DOWNLOADED);
					Podcast6523_Episode.updateCacheState(episode, fileName, CacheState.DOWNLOADED);
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			//Check the filename value to update the UI, if needed
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				episode.setStatusText(context.getString(R.string.status_deleted));

				if (episode.handler != null) {
					//Refresh after a 'show' delay
					episode.handler.postDelayed(new CacheStateRefresher(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			//Check the filename value to ensure it is for our current file
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				Podcast6523_Episode.showStatus(episode, CacheState.CANCELLED);
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			//Check the filename value to ensure it is for our current file
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){
				String errorMessage = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText("Error: " + errorMessage);
				} else {
					Podcast6523_Episode.showStatus(episode, CacheState.ERROR);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			//Update the AppCache state as necessary
			String fileName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFile())){

				String newState = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (newState != null) {
					// STATUS must be the exact name of a CacheState constant, or valueOf throws
					// IllegalArgumentException.
					CacheState status = CacheState.valueOf(newState);

					//Set the status
					Podcast6523_Episode.showStatus(episode, status);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
