/*
 * Runnable that picks the cache state the episode shows. It uses playing or paused from the
 * playback service when that service reports either; otherwise it uses the cache service's stored
 * state for the current file. Menu items are then refreshed in every case.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeStateSyncTask implements Runnable {
    final Podcast6528_Episode.AudioCacheServiceReceiver receiver;

    EpisodeStateSyncTask(Podcast6528_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.showCacheState(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.showCacheState(CacheState.PAUSED);
            } else if (receiver.episode.cacheService != null) {
                CacheState st = receiver.episode.cacheService.getState(receiver.episode.getCurrentFile());
                receiver.episode.showCacheState(st);
            }
        } else if (receiver.episode.cacheService != null) {
            CacheState st = receiver.episode.cacheService.getState(receiver.episode.getCurrentFile());
            receiver.episode.showCacheState(st);
        }
        receiver.episode.updateMenuItems();
    }
}
