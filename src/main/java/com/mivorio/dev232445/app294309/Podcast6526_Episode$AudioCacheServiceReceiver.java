package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles AudioCache's broadcast messages. We need to know when a file we're
 * interested in has been loaded into cache so we can enable/disable the menu
 * items.
 */
public class Podcast6526_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast6526_Episode episode;
	public Podcast6526_Episode$AudioCacheServiceReceiver(Podcast6526_Episode ui) {
		this.episode = ui;
	}
	
	/**
	 * Every branch acts only on the file currently on screen, or, for LOADED, only on this
	 * screen's cache file. Other broadcasts are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheName = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (cacheName != null && cacheName.equals("Podcast6526_cache.dat")) {
				episode.updateDownloadMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String item = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (item != null && item.length() > 0 && item.equals(episode.getCurrentFile())) {
				episode.updateDownloadMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DOWNLOADED".equals(action) || 
			"com.mivorio.dev232445.app294309.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenuItems();
				
				// With AUTOPLAY, the finished file is marked PLAYING and played at once; otherwise
				// it is marked DOWNLOADED. In both cases the audio service's position is stored
				// along with the state when that service is bound.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent playIntent = new Intent("com.mivorio.dev232445.app294309.audio.action.PLAY");
					episode.showStatus(CacheState.PLAYING);
					if (fromURI != null && episode.cacheService != null &&
							episode.playlist != null) {
						int seekPosition;
						if (episode.audioService != null) {
							seekPosition = episode.audioService.getPosition();
						} else {
							// -1 stands for no known position, so only the state is written.
							seekPosition = -1;
						}
						if (seekPosition != -1) {
							episode.cacheService.putItemWithState(fromURI, seekPosition, CacheState.PLAYING);
						} else {
							episode.cacheService.putState(fromURI, CacheState.PLAYING);
						}
					}
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev232445.app294309.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					episode.showStatus(CacheState.DOWNLOADED);
					if (fromURI != null && episode.cacheService != null &&
							episode.playlist != null) {
						int seekPosition;
						if (episode.audioService != null) {
							seekPosition = episode.audioService.getPosition();
						} else {
							seekPosition = -1;
						}
						if (seekPosition != -1) {
							episode.cacheService.putItemWithState(fromURI, seekPosition, CacheState.DOWNLOADED);
						} else {
							episode.cacheService.putState(fromURI, CacheState.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.DELETED".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					// The deleted message stays for 4.5 seconds before the status is refreshed.
					episode.handler.postDelayed(new AudioCacheStateRefresher(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				episode.showStatus(CacheState.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.ERROR".equals(action)) {
			String fromURI = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (fromURI != null && fromURI.length() > 0 && fromURI.equals(episode.getCurrentFile())) {
				String err = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (err != null && err.length() > 0) {
					episode.setStatusText("Error: " + err);
				} else {
					episode.showStatus(CacheState.ERROR);
				}
				episode.updateDownloadMenuItems();
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILE");
			if (filename != null && filename.length() > 0 && filename.equals(episode.getCurrentFile())) {
				String stateStr = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.STATUS");
				if (stateStr != null) {
					// STATUS must name a CacheState constant; valueOf throws
					// IllegalArgumentException for any other text.
					CacheState state = CacheState.valueOf(stateStr);
					episode.showStatus(state);
					episode.updateDownloadMenuItems();
				}
			}
		} 
	}
}
