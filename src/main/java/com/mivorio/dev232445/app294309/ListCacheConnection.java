/*
 * Service connection linking a Podcast6537 list screen to the AudioCacheService. On connect it
 * stores the service and calls playItem with this screen's cache file name. It enables cache use
 * in the audio service when that service is on this playlist, makes the cache service the
 * adapter's status source, and starts a CacheRefreshTask4. Disconnect clears the bound flag,
 * adapterListener and the adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ListCacheConnection implements ServiceConnection {
    final Podcast6537 podcast;

    ListCacheConnection(Podcast6537 podcast6537) {
        this.podcast = podcast6537;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheService.playItem("Podcast6537_cache.dat");
        // Cache use is switched on only when the audio service exists and holds a playlist
        // matching this screen's.
        if (!(this.podcast.audioService == null || this.podcast.playlist == null || !this.podcast.playlist.matches(this.podcast.audioService.getPlaylist()))) {
            this.podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(this.podcast.audioCacheService);
        }
        // The refresh starts after the adapter has its status source, so a notifyDataSetChanged it
        // triggers redraws from cache data.
        this.podcast.loadCacheTask = new CacheRefreshTask4(this.podcast);
        this.podcast.loadCacheTask.execute();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.audioCacheBound = false;
        this.podcast.adapterListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
        }
    }
}
