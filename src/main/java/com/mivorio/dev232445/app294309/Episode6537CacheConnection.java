/*
 * Connects the episode screen to the audio cache service. On connect it stores the service, marks
 * it bound and refreshes the state for the current track. It then restores that track's saved
 * progress unless the audio service is already playing it, and updates menu items. On disconnect
 * it clears both fields.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Episode6537CacheConnection implements ServiceConnection {
	final Podcast6537_Episode episode;
	
	Episode6537CacheConnection(Podcast6537_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		episode.audioCacheService = (AudioCacheService) binder.getService();
		episode.cacheServiceBound = true;

		if (episode.audioCacheService != null) {
			episode.audioCacheService.playItem("Podcast6537_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.refreshState(item.getId());
					
					if (episode.audioService != null) {
						// Progress is restored only when the audio service is not on this playlist
						// at this track index, so a live position is not overwritten by a saved
						// one.
						boolean playingCurrent = episode.playlist.matches(episode.audioService.getPlaylist()) &&
								episode.audioService.getTrackIndex() == episode.trackIndex;
						if (!playingCurrent) {
							episode.refreshProgress(item.getId());
						}
					}
					else {
						episode.refreshProgress(item.getId());
					}
				}
				
				episode.updateMenuItems();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.cacheServiceBound = false;
		episode.audioCacheService = null;
	}
}
