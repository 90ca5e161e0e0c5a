/*
 * Binds a Podcast6522 screen to its cache service. On connect it stores the service and the bound
 * flag on the activity, points the list adapter's status display at the cache, and starts a
 * PlaylistCacheSyncTask to reconcile cache entries. On disconnect it clears the bound flag, the
 * adapter listener and the adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Podcast6522 podcast;

    CacheServiceConnection3(final Podcast6522 value) {
        this.podcast = value;
    }

    public final void onServiceConnected(final ComponentName componentName,
        final IBinder serviceBinder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.podcast.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder)
            .getService();
        this.podcast.cacheBound = true;
        this.podcast.cacheService.playItem("Podcast6522_cache.dat");
        // Cache use is switched on in the audio service only when that service already holds the
        // same playlist this screen shows.
        if (this.podcast.audioService != null && this.podcast.playlist != null
            && this.podcast.playlist.matches(this.podcast.audioService.getPlaylist())) {
            this.podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(this.podcast.cacheService);
        }
        // The task starts only after cacheService is set, because the task writes nothing and
        // returns false while that field is null.
        this.podcast.infoTask = new PlaylistCacheSyncTask(this.podcast);
        this.podcast.infoTask.execute();
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast.cacheBound = false;
        this.podcast.adapterListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource((CacheStore) null);
        }
    }
}
