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
		episode.audioCacheService = (AudioCacheService) binder.getService();
		// The bound flag is set even when getService returns null.
		episode.cacheServiceBound = true;
		if(episode.audioCacheService != null) {
			episode.audioCacheService.playItem("Podcast6533_cache.dat");
			if(episode.playlist != null) {
				final AudioItem current = episode.playlist.getItem(episode.itemIndex);
				if(current != null) {
					// We'll always update cache status
					episode.updateCacheStatus(current.getUrl());
					// Start caching only when the service is not already playing this item
					if(episode.audioService != null) {
						// This is the same playlist-and-index test the seek listener uses.
						final boolean active = episode.playlist.isSameAs(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.itemIndex;
						if(!active) {
							episode.startCaching(current.getUrl());
						}
					} else {
						// With no audio service bound, caching always starts.
						episode.startCaching(current.getUrl());
					}
				}
				// Views are refreshed only when a playlist exists.
				episode.refreshViews();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		episode.cacheServiceBound = false;
		episode.audioCacheService = null;
	}
}
