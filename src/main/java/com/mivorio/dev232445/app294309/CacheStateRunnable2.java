/*
 * Sets the episode's status for its current item and then refreshes the download menu. Live state
 * from the audio service wins: playing gives PLAYING and paused gives PAUSED. Otherwise, or with
 * no audio service, the state stored in the cache service under getCurrentUrl is used.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateRunnable2 implements Runnable {

    final Podcast6532_Episode.AudioCacheServiceReceiver receiver;

    CacheStateRunnable2(Podcast6532_Episode.AudioCacheServiceReceiver parent) {
        receiver = parent;
    }

    @Override
    public final void run() {
        if (receiver.episode.audioService != null) {
            CacheState cacheState;
            if (receiver.episode.audioService.isPlaying()) {
                cacheState = CacheState.PLAYING;
                receiver.episode.setStatus(cacheState);
            } else if (receiver.episode.audioService.isPaused()) {
                cacheState = CacheState.PAUSED;
                receiver.episode.setStatus(cacheState);
            } else {
                // If the audio service is idle and no cache service is bound, the status stays as
                // it was, though the menu is still updated.
                if (receiver.episode.audioCacheService != null) {
                    String itemId = receiver.episode.getCurrentUrl();
                    cacheState = receiver.episode.audioCacheService.getState(itemId);
                    receiver.episode.setStatus(cacheState);
                }
            }
        } else {
            if (receiver.episode.audioCacheService != null) {
                String itemId = receiver.episode.getCurrentUrl();
                CacheState cacheState = receiver.episode.audioCacheService.getState(itemId);
                receiver.episode.setStatus(cacheState);
            }
        }
        receiver.episode.updateDownloadMenu();
    }

}
