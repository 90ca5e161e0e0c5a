/*
 * Binds a Podcast6522 playlist screen to the audio service. It stores the service, then hands over
 * or adopts the playlist and enables cache use, starts a PlaylistCacheSyncTask, and refreshes the
 * options menu.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection2 implements ServiceConnection {
    final Podcast6522 podcast;

    PlaylistServiceConnection2(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void onServiceConnected(final ComponentName componentName,
        final IBinder serviceBinder) {
        this.podcast.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
        this.podcast.serviceBound = true;
        if (this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist playlist = this.podcast.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by this screen's playlist, prepared,
            // and set to use the cache.
            if (playlist == null || playlist.size() == 0) {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
            } else if (this.podcast.playlist.matches(playlist)) {
                this.podcast.playlist = playlist;
                this.podcast.audioService.prepare();
                this.podcast.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The sync task runs even when the service holds some other playlist, which is left
            // untouched.
            this.podcast.infoTask = new PlaylistCacheSyncTask(this.podcast);
            this.podcast.infoTask.execute();
        }
        // The menu is refreshed even when no playlist or service is present.
        this.podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast.serviceBound = false;
    }
}
