/*
 * Connects the episode screen to the audio cache service. On connect it stores the service, sets
 * the bound flag, updates status for the current track and restores its saved progress unless the
 * audio service already plays that playlist and track. It then updates download items.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Episode6538CacheConnection implements ServiceConnection {
	final Podcast6538_Episode episode;
	
	Episode6538CacheConnection(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		episode.audioCache = (AudioCacheService) binder.getService();
		episode.cacheBound = true;

		if (episode.audioCache != null) {
			episode.audioCache.playItem("Podcast6538_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.updateStatusFor(item.getId());
					
					if (episode.audioService != null) {
						boolean playingCurrent = episode.playlist.matches(episode.audioService.getPlaylist()) &&
								episode.audioService.getTrackIndex() == episode.trackIndex;
						if (!playingCurrent) {
							episode.restoreProgress(item.getId());
						}
					}
					else {
						episode.restoreProgress(item.getId());
					}
				}
				
				episode.updateDownloadItems();
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// After disconnect the flag is false and the reference null, so code that null-checks the
		// cache, such as the seek listener, skips it.
		episode.cacheBound = false;
		episode.audioCache = null;
	}
}
