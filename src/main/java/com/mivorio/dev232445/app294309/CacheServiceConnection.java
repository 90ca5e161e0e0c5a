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
			Podcast6520.access$4000();
			if (activity.audioService != null && activity.playlist != null
					&& activity.playlist.isEquivalent(activity.audioService.getPlaylist())) {
				activity.audioService.setUseCache(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(activity.audioCacheService);
			}
			Podcast6520.access$5900(activity);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			activity.audioCacheBound = false;
			Podcast6520.access$6400(activity);
			Podcast6520.access$4000();
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setStatusSource(null);
			}
		}
	}
