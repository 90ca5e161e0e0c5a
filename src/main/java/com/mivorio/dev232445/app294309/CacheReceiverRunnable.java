/*
 * Refreshes an episode screen's status text from the player and cache services, then updates its
 * download menus. When the player is playing or paused, that state wins over the cache state for
 * the current URL. If neither service is bound, the text is left unchanged.
 */
package com.mivorio.dev232445.app294309;

final class CacheReceiverRunnable
        implements Runnable {
    final Podcast6527_Episode.AudioCacheServiceReceiver receiver;

    CacheReceiverRunnable(Podcast6527_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.setStatusText(CacheState.PLAYING);
            } else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.setStatusText(CacheState.PAUSED);
            } else if (this.receiver.episode.audioCacheService != null) {
                // Reached when the player is bound but neither playing nor paused, so the cache's
                // stored state for this URL is shown.
                this.receiver.episode.setStatusText(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUrl()));
            }
        } else if (this.receiver.episode.audioCacheService != null) {
            this.receiver.episode.setStatusText(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUrl()));
        }
        this.receiver.episode.updateDownloadMenus();
    }
}
