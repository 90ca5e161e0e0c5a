package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AudioCacheLoaderReceiver This receiver listens for the results of loading
 * the cache so that the service can take over the loaded cache
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Results for any file other than the one being loaded are ignored, so a stale load
			// cannot replace the cache.
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				service.loadedFile = filename;
				// The loaded map replaces the service's cache outright.
				service.cache = (AudioCacheMap) intent
						.getParcelableExtra("com.mivorio.dev232445.app294309.extra.AUDIO_CACHE");
				if (filename.equals(service.pendingFile))
					service.pendingFile = "";
				// The new map needs its own listener. The forwarder added in onCreate belongs to
				// the replaced map.
				service.cache
						.addListener(new CacheStateReceiverForwarder(this));
				service.broadcastLoaded(filename);
				// Cleared last, so the same file can be loaded again later.
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.CANCELLED"
				.equals(action)) {
			String filename = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.loadingFile)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
