/*
 * Binds the podcast list screen to the audio service and aligns the service's playlist with the
 * screen's. A matching service playlist is adopted, prepared and used with the cache. An empty
 * service is given the screen's playlist, prepared and used with the cache. A different non-empty
 * playlist is left alone. In all three cases the cache refresh starts.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection7 implements ServiceConnection  {

    final Podcast6533 podcast;

    PlaylistServiceConnection7(Podcast6533 component) {
        podcast = component;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.audioServiceBound = true;
        if ((podcast.playlist != null) && (podcast.audioService != null)) {
            Playlist playlist = podcast.audioService.getPlaylist();
            if ((playlist != null) && (playlist.size() != 0)) {
                // On a match the screen adopts the service's instance and the adapter is pointed
                // at it, so screen, adapter and service share one playlist object.
                if (podcast.playlist.matches(playlist)) {
                    podcast.playlist = playlist;
                    podcast.audioService.prepare();
                    AudioService audioService = podcast.audioService;
                    boolean playMode = true;
                    audioService.setUseCache(playMode);
                    PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                // A missing or empty service playlist is replaced by the screen's, prepared, and
                // set to use the cache.
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                AudioService audioService = podcast.audioService;
                boolean playMode = true;
                audioService.setUseCache(playMode);
            }
            // The refresh starts even when the service is playing some other playlist.
            podcast.startCacheRefresh();
        }
        // The options menu is invalidated even when no playlist was reconciled.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its old reference.
        podcast.audioServiceBound = false;
    }

}
