/*
 * Service connection linking a Podcast6537 list screen to the AudioService. On connect it stores
 * the service. When the screen has a playlist, it either hands it to an empty service or adopts
 * the service's matching playlist; both paths prepare playback, enable the cache and start a
 * CacheRefreshTask4. The options menu is refreshed in every case, and disconnect only clears
 * serviceBound.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ListServiceConnection implements ServiceConnection {
    final Podcast6537 podcast;

    ListServiceConnection(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.podcast.serviceBound = true;
        if (this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist playlist = this.podcast.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
            } else if (this.podcast.playlist.matches(playlist)) {
                this.podcast.playlist = playlist;
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
                // The adopted instance is also given to the adapter, so list rows read the
                // service's copy.
                PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // This refresh also runs when the service holds a different playlist; that playlist is
            // left untouched and the task then treats no item as current.
            this.podcast.loadCacheTask = new CacheRefreshTask4(this.podcast);
            this.podcast.loadCacheTask.execute();
        }
        this.podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.serviceBound = false;
    }
}
