/*
 * Sets the episode's displayed status and then refreshes its menu. A live playing or paused state
 * from the playback service comes first. Otherwise the state recorded in the cache for the current
 * file is used.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeStateRunnable implements Runnable {
	private final Podcast6540_Episode.AudioCacheServiceReceiver receiver;

	EpisodeStateRunnable(Podcast6540_Episode.AudioCacheServiceReceiver _receiver) {
		receiver = _receiver;
	}

	@Override
	public final void run() {
		// Playing is checked before paused, and a service in neither state defers to the cache
		// rather than clearing the status.
		if (receiver.episode.audioService != null) {
			if (receiver.episode.audioService.isPlaying()) {
				receiver.episode.setStatus(CacheState.PLAYING);
			}
			else if (receiver.episode.audioService.isPaused()) {
				receiver.episode.setStatus(CacheState.PAUSED);
			}
			else {
				// Fall back to the state recorded in the cache
				if (receiver.episode.audioCache != null) {
					CacheState sstate = receiver.episode.audioCache.getState(receiver.episode.getCurrentFileUrl());
					receiver.episode.setStatus(sstate);
				}
			}
		}
		// Fall back to the state recorded in the cache
		else if (receiver.episode.audioCache != null) {
			CacheState sstate = receiver.episode.audioCache.getState(receiver.episode.getCurrentFileUrl());
			receiver.episode.setStatus(sstate);
		}

		// Runs even when neither service is present and the status is left as it was.
		receiver.episode.updateMenuItems();
	}
}
