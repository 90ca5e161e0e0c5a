/*
 * Runnable that refreshes the status display of the episode held by an AudioCacheServiceReceiver.
 * A live PLAYING or PAUSED from the audio service takes precedence. Otherwise the cache service's
 * stored state for the current URL is shown, and with neither available the status is left
 * unchanged.
 */
package com.mivorio.dev232445.app294309;

final class StateUpdater implements Runnable {
    final Podcast6536_Episode.AudioCacheServiceReceiver receiver;

    StateUpdater(Podcast6536_Episode.AudioCacheServiceReceiver audioCacheServiceReceiver) {
        this.receiver = audioCacheServiceReceiver;
    }

    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                Podcast6536_Episode.showStatus(this.receiver.episode, CacheState.PLAYING);
            } else if (this.receiver.episode.audioService.isPaused()) {
                Podcast6536_Episode.showStatus(this.receiver.episode, CacheState.PAUSED);
            } else if (this.receiver.episode.audioCacheService != null) {
                // A bound service that is neither playing nor paused falls back to the cache
                // record.
                Podcast6536_Episode.showStatus(this.receiver.episode, this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUrl()));
            }
        } else if (this.receiver.episode.audioCacheService != null) {
            Podcast6536_Episode.showStatus(this.receiver.episode, this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUrl()));
        }
        // The download menu items are updated on every run, even when no status was shown.
        this.receiver.episode.updateDownloadMenuItems();
    }
}
