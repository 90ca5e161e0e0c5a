/*
 * Refreshes the episode screen's cache status indicator on behalf of a receiver, then updates menu
 * visibility. Playback state takes precedence: playing or paused is shown directly, and only
 * otherwise is the per-URI state from the cache service used.
 */
package com.mivorio.dev232445.app294309;

final class CacheStateUpdater implements Runnable {
   final Podcast6541_Episode.AudioCacheServiceReceiver receiver;

   CacheStateUpdater(Podcast6541_Episode.AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
   }

   @Override
   public final void run() {
      if (this.receiver.episode.audioService != null) {
         if (this.receiver.episode.audioService.isPlaying()) {
            this.receiver.episode.showCacheState(CacheState.PLAYING);
         } else if (this.receiver.episode.audioService.isPaused()) {
            this.receiver.episode.showCacheState(CacheState.PAUSED);
         } else if (this.receiver.episode.audioCacheService != null) {
            // Neither playing nor paused, e.g. stopped, falls through to the cached state of the
            // current URI.
            this.receiver.episode.showCacheState(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUri()));
         }
      } else if (this.receiver.episode.audioCacheService != null) {
         this.receiver.episode.showCacheState(this.receiver.episode.audioCacheService.getState(this.receiver.episode.getCurrentUri()));
      }

      this.receiver.episode.updateMenuVisibility();
   }
}
