/*
 * Refreshes the episode screen's status text and options menu from the receiver's episode. A
 * playing or paused service sets the status directly. Otherwise the cache's state for the current
 * URL is used. With neither a service nor a cache, only the menu is refreshed.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeStateUpdater2 implements Runnable {
    final Podcast6539_Episode.AudioCacheServiceReceiver receiver;

    EpisodeStateUpdater2(final Podcast6539_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.setStatusText(CacheState.PLAYING);
            } else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.setStatusText(CacheState.PAUSED);
            } else if (this.receiver.episode.audioCache != null) {
                this.receiver.episode.setStatusText(this.receiver.episode.audioCache.getState(this.receiver.episode.getCurrentUrl()));
            }
        } else if (this.receiver.episode.audioCache != null) {
            this.receiver.episode.setStatusText(this.receiver.episode.audioCache.getState(this.receiver.episode.getCurrentUrl()));
        }
        // The menu update runs on every path, including when no status was set.
        this.receiver.episode.updateOptionsMenuItems();
    }
}
