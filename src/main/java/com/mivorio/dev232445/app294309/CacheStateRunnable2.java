package com.mivorio.dev232445.app294309;

/**
 * Sets the episode's shown cache state. Playback state from the audio service comes first;
 * otherwise the cache record is used.
 */
final class CacheStateRunnable2 implements Runnable {

    final Podcast6532_Episode.AudioCacheServiceReceiver receiver;

    CacheStateRunnable2(Podcast6532_Episode.AudioCacheServiceReceiver parent) {
        receiver = parent;
    }

    @Override
    public final void run() {
        if (receiver.episode.audioService != null) {
            CacheState cacheState;
            // Live playback wins over the stored record. Playing always shows PLAYING here, never
            // STREAMING.
            if (receiver.episode.audioService.isPlaying()) {
                cacheState = CacheState.PLAYING;
                Podcast6532_Episode.setCacheState(receiver.episode, cacheState);
            } else if (receiver.episode.audioService.isPaused()) {
                cacheState = CacheState.PAUSED;
                Podcast6532_Episode.setCacheState(receiver.episode, cacheState);
            } else {
                // If the service is stopped and no cache service is bound, the previous state
                // stays.
                if (receiver.episode.cacheService != null) {
                    String itemId = receiver.episode.getItemId();
                    cacheState = receiver.episode.cacheService.getState(itemId);
                    Podcast6532_Episode.setCacheState(receiver.episode, cacheState);
                }
            }
        } else {
            // Views redraw even when neither service supplied a state.
            if (receiver.episode.cacheService != null) {
                String itemId = receiver.episode.getItemId();
                CacheState cacheState = receiver.episode.cacheService.getState(itemId);
                Podcast6532_Episode.setCacheState(receiver.episode, cacheState);
            }
        }
        receiver.episode.refreshViews();
    }

}
