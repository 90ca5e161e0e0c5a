/*
 * Recomputes the status shown for an episode, then always refreshes its download menu. A playing
 * or paused audio service takes priority. Otherwise the cache service's state for the current file
 * is used. With neither applying, the status is left unchanged.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateRefresher implements Runnable {
    final Podcast6523_Episode.AudioCacheServiceReceiver receiver;

    CacheStateRefresher(Podcast6523_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatus(CacheState.PLAYING);
            }
            else if(receiver.episode.audioService.isPaused()) {
                receiver.episode.setStatus(CacheState.PAUSED);
            }
            else if(receiver.episode.audioCacheService != null) {
                receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode.getCurrentFile()));
            }
        }
        else if(receiver.episode.audioCacheService != null) {
            receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode.getCurrentFile()));
        }

        receiver.episode.updateDownloadMenu();
    }
}
