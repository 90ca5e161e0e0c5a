/*
 * Stores the cache service on the playlist screen when it binds and calls playItem with
 * "Podcast6532_cache.dat". It turns on cache use in the audio service when the service plays this
 * screen's playlist, makes the list adapter read row status from the cache service and starts an
 * EpisodeRefreshTask. Disconnecting clears the bound flag, the listener and the adapter's status
 * source, but keeps the audioCacheService field.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection2
implements ServiceConnection {
    final Podcast6532 podcast;

    PodcastCacheConnection2(Podcast6532 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.podcast.cacheServiceBound = true;
        this.podcast.audioCacheService.playItem("Podcast6532_cache.dat");
        // Cache use is enabled only when an audio service is already bound and its playlist
        // matches this screen's.
        if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.matches(this.podcast.audioService.getPlaylist())) {
            this.podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setStatusSource(this.podcast.audioCacheService);
        }
        // A new task instance is made on each bind because an AsyncTask can execute only once.
        this.podcast.cacheLoadTask = new EpisodeRefreshTask(this.podcast);
        this.podcast.cacheLoadTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.podcast.cacheServiceBound = false;
        this.podcast.listAdapterListener = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setStatusSource(null);
        }
    }
}
