/*
 * Playback-service binding callback for the Podcast6529 screen. With a local playlist, an empty
 * service is handed that playlist, prepared and set to use the cache; a matching service playlist
 * replaces both the local one and the list adapter's. A different, non-empty playlist is left
 * untouched. A cache refresh starts whenever both the playlist and the service exist, and the
 * options menu is invalidated on every connect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Podcast6529ServiceConnection implements ServiceConnection {
    final Podcast6529 podcast;

    Podcast6529ServiceConnection(Podcast6529 podcast) {
        this.podcast = podcast;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();
        podcast.serviceBound = true;
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist servicePl = podcast.audioService.getPlaylist();
            if (servicePl == null || servicePl.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
            } else if (podcast.playlist.matches(servicePl)) {
                // Adopt the service's playlist when it is the same one
                podcast.playlist = servicePl;
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
                // The cast expects the list adapter to be a PlaylistAdapter; a null adapter is
                // skipped.
                PlaylistAdapter pa = (PlaylistAdapter) podcast.getListAdapter();
                if (pa != null) pa.setPlaylist(servicePl);
            }
            podcast.startCacheRefresh();
        }
        podcast.invalidateOptionsMenu();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        podcast.serviceBound = false;
    }
}
