/*
 * Connects the podcast list screen to the audio cache service. On connect it stores the service,
 * opens the podcast's cache data item and points the list adapter at the cache for item status,
 * then refreshes the controls. Disconnect resets the cache state and detaches the adapter's status
 * source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Podcast6524 podcast;

    CacheServiceConnection4(Podcast6524 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.playItem("Podcast6524_cache.dat");
        // Caching is turned on only when an audio service exists and its playlist matches this
        // screen's playlist.
        if((podcast.audioService != null) && (podcast.playlist != null) && (podcast.playlist.matches(podcast.audioService.getPlaylist()))) {
            podcast.audioService.setUseCache(true);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if(adapter != null) {
            adapter.setStatusSource(podcast.audioCacheService);
        }

        podcast.refreshControls();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheBound = false;
        podcast.resetCacheState();
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if(adapter != null) {
            adapter.setStatusSource(((CacheStore) null));
        }
    }
}
