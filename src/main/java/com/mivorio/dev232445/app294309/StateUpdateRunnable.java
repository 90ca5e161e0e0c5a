package com.mivorio.dev232445.app294309;

final class StateUpdateRunnable implements Runnable {
	final Podcast6533_Episode.AudioCacheServiceReceiver receiver;
	
	StateUpdateRunnable(final Podcast6533_Episode.AudioCacheServiceReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		// Priority is playing, then paused, then the cache service's state for this episode's key.
		if(receiver.episode.audioService != null) {
			if(receiver.episode.audioService.isPlaying()) {
				Podcast6533_Episode.setCacheState(receiver.episode, CacheState.PLAYING);
			} else if(receiver.episode.audioService.isPaused()) {
				Podcast6533_Episode.setCacheState(receiver.episode, CacheState.PAUSED);
			} else if(receiver.episode.audioCacheService != null) {
				Podcast6533_Episode.setCacheState(receiver.episode, receiver.episode.audioCacheService.getState(receiver.episode.getCacheKey()));
			}
		} else if(receiver.episode.audioCacheService != null) {
			Podcast6533_Episode.setCacheState(receiver.episode, receiver.episode.audioCacheService.getState(receiver.episode.getCacheKey()));
		}
		// Views refresh even when neither service is bound and the state is unchanged.
		receiver.episode.refreshViews();
	}
}
