/*
 * Wires the podcast list screen to the cache service once it binds. It calls playItem with the
 * cache file name and turns on caching in the audio service when that service is on this screen's
 * playlist. It then makes the cache the list adapter's status source and starts a
 * Podcast6525CacheLoadTask. On disconnect it clears the bound flag, the state listener and the
 * adapter's status source.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast6525 list screen to the cache service and makes it the list adapter's status
 * source.
 */
final class AudioCacheServiceConnection implements ServiceConnection {

    final Podcast6525 podcast;

    AudioCacheServiceConnection(Podcast6525 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        podcast.cacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        podcast.audioCacheBound = true;
        podcast.cacheService.playItem("Podcast6525_cache.dat");
        // Caching in the audio service is turned on only when it plays this screen's playlist.
        if(podcast.audioService != null && podcast.playlist != null && podcast.playlist.matches(podcast.audioService.getPlaylist()))
            podcast.audioService.setUseCache(true);
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        // A screen with no adapter yet gets no status source here.
        if(adapter != null)
            adapter.setStatusSource(podcast.cacheService);
        podcast.cacheLoadTask = new Podcast6525CacheLoadTask(podcast);
        // A new task is made on every connection, since an AsyncTask runs only once.
        podcast.cacheLoadTask.execute(new Void[0]);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        podcast.audioCacheBound = false;
        podcast.stateListener = null;
        PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
        if(adapter != null)
            adapter.setStatusSource(null);
    }
}
