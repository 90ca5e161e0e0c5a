/*
 * Binds the podcast list screen to the audio service and keeps the playlists in step. On connect
 * it stores the service and marks it bound. With a playlist, it either installs that playlist into
 * an empty service or adopts the service's matching playlist and rebinds the adapter, turning
 * caching on in both cases. The options menu is invalidated on every connect. Disconnect only
 * clears the bound flag and leaves the service reference set.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection3 implements ServiceConnection {
    final Podcast6524 podcast;

    PlaylistServiceConnection3(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        podcast.serviceBound = true;
        if((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist currentPlaylist = podcast.audioService.getPlaylist();
            if((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                AudioService service = podcast.audioService;
                boolean cacheEnabled = true;
                service.setUseCache(cacheEnabled);
            }
            else if(podcast.playlist.matches(currentPlaylist)) {
                podcast.playlist = currentPlaylist;
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(podcast.playlist);
                }
            }

            // A non-matching, non-empty service playlist is left as it is, but the controls are
            // still refreshed.
            podcast.refreshControls();
        }

        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.serviceBound = false;
    }
}
