package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {
    final Podcast6531 podcast;

    CacheServiceConnection7(Podcast6531 podcast6531) {
        this.podcast = podcast6531;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.podcast.audioCacheBound = true;
        // Receives this screen's own cache file name. Each screen passes a different name.
        this.podcast.audioCacheService.playItem("Podcast6531_cache.dat");
        // Keeping positions in the cache is switched on only when the player holds this same playlist.
        if (!(this.podcast.audioService == null || this.podcast.playlist == null || !this.podcast.playlist.matches(this.podcast.audioService.getPlaylist()))) {
            this.podcast.audioService.setUseCache(true);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (playlistAdapter != null) {
            // The adapter reads item status from the cache service until a disconnect sets its
            // source back to null.
            playlistAdapter.setStatusSource(this.podcast.audioCacheService);
        }
        this.podcast.loadTask = new CacheCleanupTask2(this.podcast);
        this.podcast.loadTask.execute();
    }

    public void onServiceDisconnected(ComponentName componentName) {
        this.podcast.audioCacheBound = false;
        // On disconnect the cache store listener is dropped and the adapter stops reading from the
        // lost service.
        this.podcast.listListener = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setStatusSource((CacheStore) null);
        }
    }
}
