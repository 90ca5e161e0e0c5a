/*
 * Runnable that refreshes the episode screen's status from the bound services. Playback state from
 * the audio service takes priority, and the cache service's stored state for the current file is
 * the fallback. The download menu items are refreshed last on every run.
 */
package com.mivorio.dev232445.app294309;

final class AudioCacheStateRefresher implements Runnable {
    final Podcast6526_Episode.AudioCacheServiceReceiver receiver;

    AudioCacheStateRefresher(Podcast6526_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // If the audio service is idle and no cache service is bound, the status is left as it
        // was.
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying()) {
                receiver.episode.showStatus(CacheState.PLAYING);
            } else if(receiver.episode.audioService.isPaused()) {
                receiver.episode.showStatus(CacheState.PAUSED);
            } else if(receiver.episode.cacheService != null) {
                receiver.episode.showStatus(receiver.episode.cacheService.getState(receiver.episode.getCurrentFile()));
            }
        } else if(receiver.episode.cacheService != null) {
            receiver.episode.showStatus(receiver.episode.cacheService.getState(receiver.episode.getCurrentFile()));
        }

        receiver.episode.updateDownloadMenuItems();
    }
}
