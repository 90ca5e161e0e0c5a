/*
 * Connects the episode screen to the cache service. Once bound, it passes the screen's .dat name
 * to playItem and refreshes the status, saved position and download menu for the item at
 * trackIndex. That refresh needs a playlist to be set. On disconnect the reference is dropped, so
 * later code sees audioCache as null.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection6 implements ServiceConnection {

	final Podcast6535_Episode episode;

	EpisodeCacheConnection6(Podcast6535_Episode activity) {
		episode = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		episode.audioCache = (AudioCacheService) ((ServiceBinder) service)
				.getService();
		episode.cacheBound = true;

		if (episode.audioCache != null) {
			episode.audioCache
					.playItem("Podcast6535_cache.dat");

			// If there's a playlist, update the item's cache status and
			// saved position.
			if (episode.playlist != null) {
				AudioItem item = episode.playlist
						.getItem(episode.trackIndex);

				if (item != null) {
					// Update UI controls to match status.
					episode.updateStatusFor(item.getUri());

					// isCurrent is true only when the service plays this same playlist at this
					// track index; in that case the saved position isn't loaded over the one being
					// played.
					boolean isCurrent = (episode.audioService != null &&
							episode.playlist.matches(episode.audioService
									.getPlaylist()) && episode.audioService
							.getTrackIndex() == episode.trackIndex);

					// Get the saved playback position.
					if (!isCurrent) {
						episode.updateProgressFor(item.getUri());
					}
				}

				episode.updateDownloadMenu();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		episode.cacheBound = false;
		episode.audioCache = null;
	}
}
