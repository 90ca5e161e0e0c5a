/*
 * Binds the playlist screen to the audio cache service. On connection it stores the service and
 * marks it bound. It calls playItem with the cache file name and hands the cache to the list
 * adapter as its status source. It then starts a CacheSyncTask2 to reconcile cache entries with
 * the playlist. On disconnect it clears the bound flag and the playlist listener, and unhooks the
 * adapter.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection11 implements ServiceConnection
{
    final Podcast6539 podcast6539;
    
    CacheServiceConnection11(final Podcast6539 podcast6539) {
        this.podcast6539 = podcast6539;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        // The binder is cast to ServiceBinder without a check, so a binder of another type throws
        // ClassCastException here.
        this.podcast6539.audioCache = (AudioCacheService) ((ServiceBinder)binder).getService();
        this.podcast6539.audioCacheBound = true;
        this.podcast6539.audioCache.playItem("Podcast6539_cache.dat");
        // Keeping positions in the cache is switched on only when the audio service is bound and
        // already holds this screen's playlist.
        if (this.podcast6539.audioService != null && this.podcast6539.playlist != null && this.podcast6539.playlist.matches(this.podcast6539.audioService.getPlaylist())) {
            this.podcast6539.audioService.setUseCache(true);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast6539.getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setStatusSource(this.podcast6539.audioCache);
        }
        // The sync task starts only after the adapter has its status source, so the redraw in
        // onPostExecute reads cache data.
        this.podcast6539.cacheLoadTask = new CacheSyncTask2(this.podcast6539);
        this.podcast6539.cacheLoadTask.execute();
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast6539.audioCacheBound = false;
        this.podcast6539.playlistListener = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast6539.getListAdapter();
        if (playlistAdapter != null) {
            // Passing null detaches the adapter from the cache whose connection is gone.
            playlistAdapter.setStatusSource((CacheStore) null);
        }
    }
}
