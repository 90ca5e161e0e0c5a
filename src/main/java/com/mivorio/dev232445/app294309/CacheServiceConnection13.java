/*
 * Connects the episode screen to the audio cache service and, on connect, refreshes the cache
 * status and saved position of the track shown. The bound flag is set even when the returned
 * service is null, and disconnect clears both.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection13 implements ServiceConnection {
   final Podcast6541_Episode episode;

   CacheServiceConnection13(Podcast6541_Episode episode) {
      this.episode = episode;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      this.episode.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();
      this.episode.cacheBound = true;
      if (this.episode.audioCacheService != null) {
         this.episode.audioCacheService.playItem("Podcast6541_cache.dat");
         if (this.episode.playlist != null) {
            AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
            if (item != null) {
               this.episode.updateStatusFor(item.getUri());
               if (this.episode.audioService != null) {
                  boolean sameAsPlaylist = this.episode.playlist.matches(this.episode.audioService.getPlaylist());
                  // samePath is true only when the service holds this playlist and sits on
                  // currentTrack; in that case the service's live position is kept instead of the
                  // cached one.
                  boolean samePath = sameAsPlaylist && this.episode.audioService.getTrackIndex() == this.episode.currentTrack;
                  if (!samePath) {
                     this.episode.restoreCachedPosition(item.getUri());
                  }
               } else {
                  // With no audio service bound, the cached position of the item is always
                  // restored.
                  this.episode.restoreCachedPosition(item.getUri());
               }
            }

            this.episode.updateMenuVisibility();
         }
      }

   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      this.episode.cacheBound = false;
      this.episode.audioCacheService = null;
   }
}
