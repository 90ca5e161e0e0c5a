/*
 * Binds the playlist screen to the audio cache. On connect it stores the service, calls playItem
 * with this screen's cache file name, enables cache use where the playlist matches, gives the list
 * adapter the cache as its status source and saves the playlist. Disconnecting clears the bound
 * flag, the stored cache and the adapter's source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistCacheConnection implements ServiceConnection
{
    final Podcast6535 podcast;

    PlaylistCacheConnection(final Podcast6535 podcast) {
        this.podcast = podcast;
    }

    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.podcast.audioCache = (AudioCacheService)((ServiceBinder)binder).getService();
        this.podcast.cacheBound = true;
        this.podcast.audioCache.playItem("Podcast6535_cache.dat");
        // The cache is switched on for the service only when it holds this screen's playlist.
        if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.matches(this.podcast.audioService.getPlaylist())) {
            this.podcast.audioService.setUseCache(true);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(this.podcast.audioCache);
        }
        this.podcast.savePlaylist();
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast.cacheBound = false;
        // The adapter's source is set to null after the store is cleared, so rows stop reading
        // status from the disconnected service.
        Podcast6535.clearCacheStore(this.podcast);
        final PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (adapter != null) {
            adapter.setStatusSource(null);
        }
    }
}
