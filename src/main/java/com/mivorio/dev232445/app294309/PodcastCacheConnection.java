/*
 * Cache-service binding callback for Podcast6528. On connect it stores the service and has it play
 * the fixed cache item. It enables cache use on the playback service when the playlists match,
 * points the list adapter's status source at the cache service, and loads the cache. On disconnect
 * it clears the bound flag and playlistListener and detaches the adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection implements ServiceConnection {
    final Podcast6528 podcast;

    PodcastCacheConnection(Podcast6528 podcast) {
        this.podcast = podcast;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.playItem("Podcast6528_cache.dat");
        // The playback service is marked active only when this screen's playlist matches the
        // service's playlist.
        if (podcast.audioService != null && podcast.playlist != null
                && podcast.playlist.matches(podcast.audioService.getPlaylist())) {
            podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter pa = (PlaylistAdapter) podcast.getListAdapter();
        // The adapter reads item status from the cache service from here on, until the disconnect
        // below sets the source back to null.
        if (pa != null) pa.setStatusSource(podcast.audioCacheService);
        podcast.loadCache();
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheBound = false;
        podcast.playlistListener = null;
        PlaylistAdapter pa = (PlaylistAdapter) podcast.getListAdapter();
        if (pa != null) pa.setStatusSource((CacheStore) null);
    }
}
