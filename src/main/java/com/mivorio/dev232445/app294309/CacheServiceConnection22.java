/*
 * Handles binding to the audio cache service for a Podcast6534 activity. On connect it stores the
 * service, marks it bound and calls playItem with a fixed file name. Cache use is enabled on the
 * audio service when that service holds a matching playlist. The list adapter's status source is
 * pointed at the cache service, and the cache load starts. On disconnect the bound flag and
 * playbackCallback are cleared and the adapter's status source is detached.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection22 implements ServiceConnection {
	final Podcast6534 activity;
	
	CacheServiceConnection22(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		final ServiceBinder cacheBinder = (ServiceBinder) service;
		activity.audioCacheService = (AudioCacheService) cacheBinder.getService();
		activity.audioCacheBound = true;
		activity.audioCacheService.playItem("Podcast6534_cache.dat");

		// When the service is playing our playlist, update it
		if(activity.audioService != null && activity.playlist != null 
				&& activity.playlist.matches(activity.audioService.getPlaylist())) {
			activity.audioService.setUseCache(true);
		}
		
		final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		if(adapter != null) {
			adapter.setStatusSource(activity.audioCacheService);
		}
		activity.startCacheLoad();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// On disconnect, the bound flag, the cache store field and the adapter's status source are
		// all cleared.
		activity.audioCacheBound = false;
		activity.playbackCallback = null;
		
		final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
		if(adapter != null) {
			// The cast to CacheStore selects which setStatusSource overload receives null.
			adapter.setStatusSource((CacheStore) null);
		}
	}
	
}
