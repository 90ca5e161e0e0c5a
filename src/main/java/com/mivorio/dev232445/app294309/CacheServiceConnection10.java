/*
 * Binds the playlist screen to the cache service. On connect it stores the service and passes it
 * the screen's .dat name through playItem. It then turns on caching in the audio service when both
 * hold the same playlist, points the list adapter at the cache for item status, and starts a
 * PlaylistRefreshTask4 to reconcile entries. On disconnect it clears the bound flag and the
 * observer and detaches the adapter from the cache.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {

	final Podcast6536 podcast;

	CacheServiceConnection10(Podcast6536 activity) {
		podcast = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		podcast.audioCacheBound = true;

		podcast.audioCacheService
				.playItem("Podcast6536_cache.dat");

		if (podcast.audioService != null && podcast.playlist != null) {
			Playlist playlist = podcast.audioService.getPlaylist();

			if (podcast.playlist.matches(playlist)) {
				podcast.audioService.setUseCache(true);
			}
		}

		PlaylistAdapter adapter = (PlaylistAdapter) podcast
				.getListAdapter();

		if (adapter != null) {
			adapter.setStatusSource(podcast
					.audioCacheService);
		}

		// The refresh is started after the adapter has its status source, so its redraw reads
		// cache states.
		podcast.cacheLoadTask = new PlaylistRefreshTask4(podcast);
		podcast.cacheLoadTask.execute();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		podcast.audioCacheBound = false;
		podcast.playlistObserver = null;

		PlaylistAdapter adapter = (PlaylistAdapter) podcast
				.getListAdapter(); 

		if (adapter != null) {
			adapter.setStatusSource((CacheStore) null);
		}
	}
}
