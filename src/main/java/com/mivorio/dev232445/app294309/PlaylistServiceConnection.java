/*
 * Binds the podcast list screen to the audio service and reconciles playlists. An empty service
 * gets the podcast's playlist, and a matching one is adopted by the podcast and its adapter; both
 * of these branches prepare the service and turn on cache use. A different service playlist is
 * left in place, but the sync task still starts and the menu is rebuilt.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection implements ServiceConnection {

    final Podcast6521 podcast;

    PlaylistServiceConnection(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        podcast.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        podcast.serviceBound = true;

        // With no playlist or no service, only the menu is refreshed and no sync task starts.
        if (podcast.playlist == null || podcast.audioService == null) {
            podcast.invalidateOptionsMenu();
            return;
        }

        Playlist playlist = podcast.audioService.getPlaylist();
        if (playlist == null || playlist.size() == 0) {
            podcast.audioService.setPlaylist(podcast.playlist);
            podcast.audioService.prepare();
            podcast.audioService.setUseCache(true);
        } else if (podcast.playlist.matches(playlist)) {
            podcast.playlist = playlist;
            podcast.audioService.prepare();
            podcast.audioService.setUseCache(true);

            // The adapter is switched to the service's playlist instance, so the list and the
            // podcast use the same object.
            PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Assigns a new EpisodeCacheSyncTask to podcast.cacheTask on each connection; any earlier
        // task is not cancelled here.
        podcast.cacheTask = new EpisodeCacheSyncTask(podcast);
        podcast.cacheTask.execute();
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its reference.
        podcast.serviceBound = false;
    }
}
