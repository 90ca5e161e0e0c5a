/*
 * Refreshes the episode screen's status text and menu from the services reached through the
 * receiver's episode. A playing service shows PLAYING and a paused one shows PAUSED. Otherwise the
 * cache service's state for the current URL is shown, and the text is left as it was when no cache
 * service is bound.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeCacheStateUpdater
implements Runnable {
    final Podcast6531_Episode.AudioCacheServiceReceiver receiver;

    EpisodeCacheStateUpdater(Podcast6531_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.updateStatusText(CacheState.PLAYING);
            } else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.updateStatusText(CacheState.PAUSED);
            } else if (this.receiver.episode.audioCacheService != null) {
                this.receiver.episode.updateStatusText(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentItemUrl()));
            }
        } else if (this.receiver.episode.audioCacheService != null) {
            this.receiver.episode.updateStatusText(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentItemUrl()));
        }
        // Menu items are updated on every run, even when no status text was set.
        this.receiver.episode.updateMenuItems();
    }
}
