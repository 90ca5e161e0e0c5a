/*
 * On connect, stores the audio cache service and marks it bound. It turns on cache use in the
 * audio service when that service holds this podcast's playlist, points the list adapter at the
 * cache for item status and refreshes controls. On disconnect it clears cache state and detaches
 * the adapter.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection3 implements ServiceConnection {
	final Podcast6538 podcast;

	PodcastCacheConnection3(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		podcast.audioCacheBound = true;

		podcast.audioCacheService.playItem("Podcast6538_cache.dat");

		if (podcast.audioService != null && podcast.playlist != null) {
			if (podcast.playlist.matches(podcast.audioService.getPlaylist())) {
				podcast.audioService.setUseCache(true);
			}
		}

		// The adapter is cast to PlaylistAdapter, so the list must be using that adapter type.
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(podcast.audioCacheService);
		}

		podcast.updateControls();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		podcast.audioCacheBound = false;
		podcast.clearCacheState();

		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}
	}
}
