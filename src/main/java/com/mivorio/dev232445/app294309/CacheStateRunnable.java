/*
 * Sets the status of the episode reached through the given receiver, then updates its menu. Player
 * state comes first: playing or paused is shown as such. Otherwise, or with no player bound, the
 * cache service's state for the current URI is used; with neither service bound the status is left
 * as it was.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateRunnable implements Runnable {
    final Podcast6530_Episode.AudioCacheServiceReceiver receiver;

    CacheStateRunnable(Podcast6530_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver) {
        this.receiver = audioCacheServiceReceiver;
    }

    public void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.setStatus(CacheState.PLAYING);
            } else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.setStatus(CacheState.PAUSED);
            } else if (this.receiver.episode.cacheService != null) {
                this.receiver.episode.setStatus(this.receiver.episode.cacheService.getState(this.receiver.episode.getCurrentUri()));
            }
        } else if (this.receiver.episode.cacheService != null) {
            this.receiver.episode.setStatus(this.receiver.episode.cacheService.getState(this.receiver.episode.getCurrentUri()));
        }
        this.receiver.episode.updateMenuVisibility();
    }
}
