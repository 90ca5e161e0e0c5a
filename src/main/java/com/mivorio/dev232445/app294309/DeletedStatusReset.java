/*
 * Recomputes the episode's status and refreshes its controls: the playback service's playing or
 * paused state takes precedence, otherwise the cache service's state for the current file is used.
 */
package com.mivorio.dev232445.app294309;

final class DeletedStatusReset implements Runnable {
    final Podcast6542_Episode.AudioCacheServiceReceiver receiver;

    DeletedStatusReset(Podcast6542_Episode.AudioCacheServiceReceiver receiver2) {
        receiver = receiver2;
    }

    @Override
    public final void run() {
        if(receiver.episode.audioService != null) {
            if(receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatus(CacheState.PLAYING);
            } else if(receiver.episode.audioService.isPaused()) {
                receiver.episode.setStatus(CacheState.PAUSED);
            } else if(receiver.episode.audioCacheService != null) {
                receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode.getCurrentFile()));
            }
        } else if(receiver.episode.audioCacheService != null) {
            receiver.episode.setStatus(receiver.episode.audioCacheService.getState(receiver.episode.getCurrentFile()));
        }
        receiver.episode.updateControls();
    }
}
