/*
 * Picks the status by priority: the player playing, then the player paused, then the cache's state
 * for the episode's current URI. A bound player therefore outranks the cache, and each check first
 * tests its service for null.
 */
package com.mivorio.dev232445.app294309;

/**
 * Replaces the "deleted" status of the episode screen with its current state: the player's when it
 * plays or pauses, else the cache's state of the episode.
 */
final class StatusClearer implements Runnable {
    final Podcast6524_Episode.AudioCacheServiceReceiver receiver;

    StatusClearer(Podcast6524_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Podcast6524_Episode episode = receiver.episode;
        if(episode.audioService != null && episode.audioService.isPlaying()) {
            episode.showStatus(CacheState.PLAYING);
        } else if(episode.audioService != null && episode.audioService.isPaused()) {
            episode.showStatus(CacheState.PAUSED);
        } else if(episode.cacheService != null) {
            episode.showStatus(episode.cacheService.getState(episode.getCurrentUri()));
        }
        // Menu items are refreshed in every case, even when neither service is bound and the
        // status stays as it was.
        episode.updateMenuItems();
    }
}
