/*
 * Binds the audio cache service into a Podcast6533_Episode. On connect it stores the service,
 * marks it bound and calls playItem with a fixed file name. When the episode has a playlist with
 * an item at trackIndex, that item's state is refreshed. Its progress is refreshed as well unless
 * the audio service is already on the same playlist and track. Download items are then updated.
 * Disconnect clears the flag and the field.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
	final Podcast6533_Episode episode;
	
	CacheServiceConnection9(final Podcast6533_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		final ServiceBinder binder = (ServiceBinder) service;
		episode.cacheService = (AudioCacheService) binder.getService();
		episode.cacheBound = true;
		if(episode.cacheService != null) {
			episode.cacheService.playItem("Podcast6533_cache.dat");
			if(episode.playlist != null) {
				final AudioItem current = episode.playlist.getItem(episode.trackIndex);
				if(current != null) {
					// We'll always update cache status
					episode.refreshState(current.getUri());
					// Start caching only when the service is not already playing this item
					if(episode.audioService != null) {
						// Active needs both a matching playlist and the same track index; a
						// matching playlist on another track still counts as inactive.
						final boolean active = episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.trackIndex;
						if(!active) {
							episode.refreshProgress(current.getUri());
						}
					} else {
						episode.refreshProgress(current.getUri());
					}
				}
				episode.updateDownloadItems();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		episode.cacheBound = false;
		episode.cacheService = null;
	}
}
