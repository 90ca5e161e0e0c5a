/*
 * Binds the playlist screen to the audio service and reconciles playlists on connect. An empty
 * service receives this screen's playlist, a matching one replaces the copy held by the screen and
 * the list adapter, and any other playlist is left as it is. In the first two cases the service is
 * prepared and told to use the cache. The playlist is then saved and the menu refreshed.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistAudioConnection implements ServiceConnection
{
    final Podcast6535 podcast;

    PlaylistAudioConnection(final Podcast6535 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.podcast.audioBound = true;
        // Without a playlist or a service only the menu is refreshed, and nothing is saved.
        if (this.podcast.playlist == null || this.podcast.audioService == null) {
            this.podcast.invalidateOptionsMenu();
            return;
        }
        final Playlist servicePlaylist = this.podcast.audioService.getPlaylist();
        // An empty service takes this playlist and plays downloaded copies from the cache.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            this.podcast.audioService.setPlaylist(this.podcast.playlist);
            this.podcast.audioService.prepare();
            this.podcast.audioService.setUseCache(true);
        }
        else if (this.podcast.playlist.matches(servicePlaylist)) {
            // The screen and its adapter switch to the service's instance, so the list shows that
            // instance's state.
            this.podcast.playlist = servicePlaylist;
            this.podcast.audioService.prepare();
            this.podcast.audioService.setUseCache(true);
            final PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
            }
        }
        this.podcast.savePlaylist();
        this.podcast.invalidateOptionsMenu();
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        // Only the bound flag is cleared; audioService keeps its last value.
        this.podcast.audioBound = false;
    }
}
