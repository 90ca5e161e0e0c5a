/*
 * Binds the playlist screen to the audio cache service. On connect it stores the service, sets
 * audioCacheBound and calls playItem with this screen's cache file name. It enables caching on the
 * playback service if that service holds this playlist, makes the cache the adapter's status
 * source, and starts a cache refresh. On disconnect it clears the flag and adapterListener and
 * detaches the adapter's status source, but keeps the service reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistCacheServiceConnection implements ServiceConnection {
    final Podcast6523 podcast;

    PlaylistCacheServiceConnection(Podcast6523 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        PlaylistCacheServiceConnection.this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        PlaylistCacheServiceConnection.this.podcast.audioCacheBound = true;
        PlaylistCacheServiceConnection.this.podcast.audioCacheService.playItem("Podcast6523_cache.dat");
        // Caching is switched on only when the playback service is already bound and holds a
        // matching playlist. Otherwise the playback connection does it when it binds.
        if(PlaylistCacheServiceConnection.this.podcast.audioService != null && PlaylistCacheServiceConnection.this.podcast.playlist != null && PlaylistCacheServiceConnection.this.podcast.playlist.matches(PlaylistCacheServiceConnection.this.podcast.audioService.getPlaylist()))
            PlaylistCacheServiceConnection.this.podcast.audioService.setUseCache(true);
        PlaylistAdapter adapter = (PlaylistAdapter)PlaylistCacheServiceConnection.this.podcast.getListAdapter();
        if(adapter != null)
            adapter.setStatusSource(PlaylistCacheServiceConnection.this.podcast.audioCacheService);
        // Both service connections call refreshCache, so a refresh runs again once the second
        // service is bound.
        PlaylistCacheServiceConnection.this.podcast.refreshCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        PlaylistCacheServiceConnection.this.podcast.audioCacheBound = false;
        PlaylistCacheServiceConnection.this.podcast.adapterListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter)PlaylistCacheServiceConnection.this.podcast.getListAdapter();
        if(adapter != null)
            adapter.setStatusSource(null);
    }
}
