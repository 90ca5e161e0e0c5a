/*
 * Updates the episode screen's player state. Playing or paused from the audio service take
 * priority; otherwise the cache service's state for the current URI is shown. Menu items refresh
 * afterwards, even when neither service is available and no state is shown.
 */
package com.mivorio.dev232445.app294309;

final class ReceiverStateUpdater implements Runnable {
	final Podcast6537_Episode.AudioCacheServiceReceiver receiver;

	ReceiverStateUpdater(Podcast6537_Episode.AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		if (receiver.activity.audioService != null) {
			if (receiver.activity.audioService.isPlaying()) {
				receiver.activity.showPlayerState(CacheState.PLAYING);
			}
			else if (receiver.activity.audioService.isPaused()) {
				receiver.activity.showPlayerState(CacheState.PAUSED);
			}
			else if (receiver.activity.audioCacheService != null) {
				receiver.activity.showPlayerState(receiver.activity.audioCacheService.getState(
						receiver.activity.getCurrentUri()));
			}
		}
		else if (receiver.activity.audioCacheService != null) {
			receiver.activity.showPlayerState(receiver.activity.audioCacheService.getState(
					receiver.activity.getCurrentUri()));
		}
		receiver.activity.updateMenuItems();
	}
}
