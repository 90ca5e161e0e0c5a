/*
 * Binds the stream list screen to the audio cache service and stores the service on connection. It
 * calls playItem with the screen's cache file name, turns on cache use in the audio service when
 * both hold the same playlist, and makes the cache the adapter's status source. It then starts a
 * cache sync task. On disconnection, the adapter's status source and adapterCallback are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamCacheServiceConnection implements ServiceConnection {

    final Podcast6521 podcast;

    StreamCacheServiceConnection(Podcast6521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.playItem("Podcast6521_cache.dat");

        if (podcast.audioService != null && podcast.playlist != null) {
            if (podcast.playlist.matches(podcast.audioService.getPlaylist())) {
                podcast.audioService.setUseCache(true);
            }
        }

        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
                adapter.setStatusSource(podcast.audioCacheService);
        }

        // A new sync task is created and assigned to podcast.cacheTask on every connection.
        podcast.cacheTask = new EpisodeCacheSyncTask(podcast);
        podcast.cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheBound = false;
        podcast.adapterCallback = null;
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            // The cast fixes which parameter type the null argument is passed as.
            adapter.setStatusSource((CacheStore) null);
        }
    }
}
