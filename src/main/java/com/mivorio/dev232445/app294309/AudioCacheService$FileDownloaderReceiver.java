package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * FileDownloaderReceiver This receiver listens for download broadcasts so
 * that it can update the state of the item in the cache
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			// Only URLs present in the current cache are updated, so broadcasts for items no
			// longer in the cache are dropped. cache is not null here, because onDestroy
			// unregisters this receiver before clearing it.
			if (path != null
					&& path.length() > 0
					&& service.cache.contains(path)) {
				// TO_PATH is null when the extra is absent, and it is passed on as is.
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.TO_PATH");
				service.cache.putState(path, CacheState.DOWNLOADING);
				service.broadcastDownloading(path, filename);
			}
		}
		if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (path != null
					&& path.length() > 0
					&& service.cache.contains(path)) {
				String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.TO_PATH");
				// true is stored under the key here. deleteItem stores false for the same key when
				// the file is gone.
				service.cache.putBoolean(path, true);
				service.cache.putState(path, CacheState.DOWNLOADED);
				boolean playonDownload = intent
						.getBooleanExtra("com.mivorio.dev232445.app294309.extra.AUTOPLAY", false);
				service.broadcastDownloaded(path, filename, playonDownload);
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (path != null
					&& path.length() > 0
					&& service.cache.contains(path)) {
				// CANCELLED only updates the state; no broadcast of its own is sent from here.
				service.cache.putState(path, CacheState.CANCELLED);
			}
		} else if ("com.mivorio.dev232445.app294309.FileDownloader.broadcast.ERROR".equals(action)) {
			String path = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FROM_URI");
			if (path != null
					&& path.length() > 0
					&& service.cache.contains(path)) {
				service.cache.putState(path, CacheState.ERROR);
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev232445.app294309.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					service.broadcastFileError(errorMessage);
				} else {
					// Without a message, the generic ERROR broadcast is sent with an empty FILE
					// extra.
					service.broadcastError();
				}
			}
		}
	}

}
