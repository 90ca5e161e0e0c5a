package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AudioCacheSaverReceiver This receiver listens for the results of saving
 * the cache so that a pending cache can be loaded afterwards
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent
					.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			// Results for any file other than the one being saved are ignored.
			if (filename != null
					&& filename.equals(service.savingFile)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// A pending switch goes ahead after a successful save. CANCELLED and ERROR below
				// do the same, so a failed save never blocks loading the next cache.
				if (service.pendingFile != null
						&& service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.CANCELLED"
				.equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.savingFile)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null
						&& service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.mivorio.dev232445.app294309.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev232445.app294309.extra.FILENAME");
			if (filename != null
					&& filename.equals(service.savingFile)) {
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null
						&& service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
