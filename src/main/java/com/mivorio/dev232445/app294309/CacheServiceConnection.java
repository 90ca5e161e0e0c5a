/*
 * Handles binding to the audio cache service. On connect it stores the service on the activity,
 * marks it bound, asks it to play a fixed cache file name, passes it to the list adapter as status
 * source and starts a cleanup task. On disconnect it clears the bound flag, the adapter listener
 * and the adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
		
		final Podcast6520 activity;
		
		CacheServiceConnection (Podcast6520 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void onServiceConnected (ComponentName name, IBinder service) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			activity.audioCacheBound = true;
			activity.audioCacheService.playItem("Podcast6520_cache.dat");
			// Caching is switched on only when both the audio service and the activity playlist
			// exist and the activity's playlist matches the one the service holds.
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.matches(activity.audioService.getPlaylist())) {
				activity.audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(activity.audioCacheService);
			}
			activity.cacheLoadTask = new CacheCleanupTask(activity);
			activity.cacheLoadTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			activity.audioCacheBound = false;
			activity.adapterListener = null;
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(null);
			}
		}
	}
