/*
 * Refreshes the Podcast6538 episode screen's status text and download menu items. A playing or
 * paused service sets the status directly. Otherwise the cache's state for getCurrentFile is used.
 * With neither a service nor a cache, only the download items are refreshed.
 */
package com.mivorio.dev232445.app294309;

final class PlaybackStateUpdater implements Runnable {
    final Podcast6538_Episode.AudioCacheServiceReceiver receiver;

    PlaybackStateUpdater(final Podcast6538_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.updateStatusText(CacheState.PLAYING);
            }
            else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.updateStatusText(CacheState.PAUSED);
            }
            else if (this.receiver.episode.audioCache != null) {
                this.receiver.episode.updateStatusText(this.receiver.episode.audioCache.getState(this.receiver.episode.getCurrentFile()));
            }
        }
        else if (this.receiver.episode.audioCache != null) {
            this.receiver.episode.updateStatusText(this.receiver.episode.audioCache.getState(this.receiver.episode.getCurrentFile()));
        }
        // The download items update on every path, including when no status was set.
        this.receiver.episode.updateDownloadItems();
    }
}
