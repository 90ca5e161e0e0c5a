/*
 * Connects the Podcast6542 screen to the audio cache service. On connect it stores the service on
 * the screen, marks it bound and passes the cache item name to playItem. It then turns on cache
 * use in the player when both share a playlist, points the list adapter at the service and starts
 * an ExpandPlaylistTask. On disconnect it clears the bound flag, the cache store and the adapter's
 * status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Podcast6542CacheConnection implements ServiceConnection {
   final Podcast6542 podcast;

   Podcast6542CacheConnection(Podcast6542 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The cast holds only when the bound service returns a ServiceBinder wrapping an
      // AudioCacheService; any other binder throws ClassCastException here.
      this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).getService();
      this.podcast.audioCacheBound = true;
      this.podcast.audioCacheService.playItem("Podcast6542_cache.dat");
      // When the player is on this same playlist, keeping positions in the cache is switched on.
      if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.matches(this.podcast.audioService.getPlaylist())) {
         this.podcast.audioService.setUseCache(true);
      }

      // Once connected, the adapter reads item status from the cache service.
      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if (adapter != null) {
         adapter.setStatusSource(this.podcast.audioCacheService);
      }

      this.podcast.expandTask = new ExpandPlaylistTask(this.podcast);
      this.podcast.expandTask.execute();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      this.podcast.audioCacheBound = false;
      // On disconnect the cache store is dropped and the adapter loses its status source, so it no
      // longer reads from the dropped service.
      this.podcast.cacheStore = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if (adapter != null) {
         adapter.setStatusSource((CacheStore)null);
      }

   }
}
