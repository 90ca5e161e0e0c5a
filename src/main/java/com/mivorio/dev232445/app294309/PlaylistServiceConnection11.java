/*
 * Connects the playlist screen to the audio service. On connect it either adopts the service's
 * matching playlist or installs its own when the service has none, turns caching on, then starts
 * an ExpandPlaylistTask and refreshes the options menu.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection11 implements ServiceConnection {
   final Podcast6542 podcast;

   PlaylistServiceConnection11(Podcast6542 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      this.podcast.audioService = (AudioService)((ServiceBinder)serviceBinder).getService();
      this.podcast.serviceBound = true;
      if (this.podcast.playlist != null && this.podcast.audioService != null) {
         Playlist newPlaylist = this.podcast.audioService.getPlaylist();
         if (newPlaylist != null && newPlaylist.size() != 0) {
            // A different, non-empty playlist in the service is left untouched, yet the expand
            // task below still runs.
            if (this.podcast.playlist.matches(newPlaylist)) {
               this.podcast.playlist = newPlaylist;
               this.podcast.audioService.prepare();
               this.podcast.audioService.setUseCache(true);
               PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(newPlaylist);
               }
            }
         } else {
            // An empty or absent service playlist is replaced by this screen's and prepared.
            this.podcast.audioService.setPlaylist(this.podcast.playlist);
            this.podcast.audioService.prepare();
            this.podcast.audioService.setUseCache(true);
         }

         this.podcast.expandTask = new ExpandPlaylistTask(this.podcast);
         this.podcast.expandTask.execute();
      }

      // The menu is refreshed even when there is no playlist or service.
      this.podcast.invalidateOptionsMenu();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      this.podcast.serviceBound = false;
   }
}
