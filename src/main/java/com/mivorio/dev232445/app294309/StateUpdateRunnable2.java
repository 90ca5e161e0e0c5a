/*
 * Sets the episode's status from live playback when the audio service reports playing or paused,
 * and otherwise from the cache state of the current URI, then refreshes the download menu. When
 * neither source applies, the status is left as is but the menu is still updated.
 */
package com.mivorio.dev232445.app294309;

final class StateUpdateRunnable2 implements Runnable {

	final Podcast6535_Episode.AudioCacheServiceReceiver receiver;

	StateUpdateRunnable2(Podcast6535_Episode.AudioCacheServiceReceiver rece) {
		receiver = rece;
	}

	@Override
	public final void run() {
		// Prefer the playback state while the audio service is connected.
		if (receiver.episode.audioService != null) {
			if (receiver.episode.audioService.isPlaying()) {
				receiver.episode.setStatus(
						CacheState.PLAYING);
			} else if (receiver.episode.audioService.isPaused()) {
				receiver.episode.setStatus(
						CacheState.PAUSED);
			} else if (receiver.episode.audioCache != null) {
				receiver.episode.setStatus(
						receiver.episode.audioCache.getState(receiver.episode
								.getCurrentUri()));
			}
		} else if (receiver.episode.audioCache != null) {
			receiver.episode.setStatus(
					receiver.episode.audioCache.getState(receiver.episode
							.getCurrentUri()));
		}

		// Update download button status.
		receiver.episode.updateDownloadMenu();
	}
}
