/*
 * Refreshes the episode's status display: playing and paused states come from the audio service.
 * Any other state, or a missing service, falls back to the cache service's stored state for the
 * current uri. Menu items are updated on every run, even when neither service is bound.
 */
package com.mivorio.dev232445.app294309;

final class PlaybackStateSyncTask implements Runnable {

    final Podcast6520_Episode.AudioCacheServiceReceiver receiver;

    PlaybackStateSyncTask(Podcast6520_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.updateStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.updateStatus(CacheState.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                receiver.episode.updateStatus(receiver.episode.audioCache.getState(receiver.episode.getCurrentUri()));
            }
        } else if (receiver.episode.audioCache != null) {
            receiver.episode.updateStatus(receiver.episode.audioCache.getState(receiver.episode.getCurrentUri()));
        }

        receiver.episode.updateMenuItems();
    }
}
