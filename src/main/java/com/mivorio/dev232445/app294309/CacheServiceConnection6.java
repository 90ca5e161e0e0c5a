/*
 * Connects the podcast list screen to the audio cache service. On connect it stores the service,
 * loads the cache file and may turn on cache use in the player. It then points the list adapter's
 * status source at the cache and starts a CacheSyncTask to reconcile item states. On disconnect it
 * clears the bound flag, the adapter listener and the adapter's status source, but keeps the
 * service field.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {
    final Podcast6527 podcast;

    CacheServiceConnection6(Podcast6527 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheService.playItem("Podcast6527_cache.dat");
        // The player keeps positions in the cache only when its playlist is this screen's playlist.
        if ((this.podcast.audioService != null) && (this.podcast.playlist != null) && (this.podcast.playlist.matches(this.podcast.audioService.getPlaylist()))) {
            this.podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(this.podcast.audioCacheService);
        }
        // The sync task reads audioCacheService, which is set above, so it has to start after that
        // field is assigned.
        this.podcast.cacheLoadTask = new CacheSyncTask(this.podcast);
        this.podcast.cacheLoadTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.audioCacheBound = false;
        this.podcast.adapterListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
        }
    }
}
