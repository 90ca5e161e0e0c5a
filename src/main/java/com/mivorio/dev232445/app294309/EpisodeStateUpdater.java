/*
 * Sets the episode screen's status from live playback first and from the cache second. Playing or
 * paused in the audio service takes precedence; otherwise the cache state for the current file URL
 * is used. The options menu is refreshed in every case.
 */
package com.mivorio.dev232445.app294309;

final class EpisodeStateUpdater implements Runnable
{
    final Podcast6534_Episode.AudioCacheServiceReceiver receiver;

    EpisodeStateUpdater(final Podcast6534_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (this.receiver.episode.audioService != null) {
            if (this.receiver.episode.audioService.isPlaying()) {
                this.receiver.episode.setStatus(CacheState.PLAYING);
            }
            else if (this.receiver.episode.audioService.isPaused()) {
                this.receiver.episode.setStatus(CacheState.PAUSED);
            }
            else if (this.receiver.episode.audioCacheService != null) {
                this.receiver.episode.setStatus(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentFileUrl()));
            }
        }
        else if (this.receiver.episode.audioCacheService != null) {
            this.receiver.episode.setStatus(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentFileUrl()));
        }
        this.receiver.episode.updateOptionsMenu();
    }
}
