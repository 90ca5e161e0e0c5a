/*
 * Sets the episode status through the receiver's episode: PLAYING or PAUSED from the audio
 * service, otherwise the cache service's state for the current item id. The status is left
 * unchanged when neither service gives an answer. Download items are updated on every run.
 */
package com.mivorio.dev232445.app294309;

final class StateUpdateRunnable implements Runnable {
	final Podcast6533_Episode.AudioCacheServiceReceiver receiver;
	
	StateUpdateRunnable(final Podcast6533_Episode.AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		if(receiver.episode.audioService != null) {
			if(receiver.episode.audioService.isPlaying()) {
				receiver.episode.setStatus(CacheState.PLAYING);
			} else if(receiver.episode.audioService.isPaused()) {
				receiver.episode.setStatus(CacheState.PAUSED);
			} else if(receiver.episode.cacheService != null) {
				receiver.episode.setStatus(receiver.episode.cacheService.getState(receiver.episode.getCurrentItemId()));
			}
		} else if(receiver.episode.cacheService != null) {
			receiver.episode.setStatus(receiver.episode.cacheService.getState(receiver.episode.getCurrentItemId()));
		}
		receiver.episode.updateDownloadItems();
	}
}
