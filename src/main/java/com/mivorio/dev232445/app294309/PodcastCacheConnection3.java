package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Wires the cache service into this screen and its list adapter. The disconnect handler undoes
 * both.
 */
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

		Podcast6538.defaultMode();
		if (podcast.audioService != null && podcast.playlist != null) {
			// Auto-play is enabled only when the service holds this screen's playlist.
			if (podcast.playlist.isSame(podcast.audioService.getPlaylist())) {
				podcast.audioService.setUseCache(true);
			}
		}

		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null) {
			// The adapter reads item status from the cache service until disconnect sets this to
			// null.
			adapter.setStatusSource(podcast.audioCacheService);
		}

		Podcast6538.updateControls(podcast);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		podcast.audioCacheBound = false;
		Podcast6538.clearCacheState(podcast);

		Podcast6538.defaultMode();
		PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}
	}
}
