/*
 * Links the episode screen to the audio cache service. On connect it stores the service, marks it
 * bound and opens the Podcast6530_cache.dat item. It then refreshes the status, download progress
 * and menu for the track at trackIndex. On disconnect both the flag and the reference are cleared.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection2 implements ServiceConnection {
    final Podcast6530_Episode episode;

    AudioCacheServiceConnection2(Podcast6530_Episode podcast6530_Episode) {
        this.episode = podcast6530_Episode;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.episode.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.episode.cacheBound = true;
        if (this.episode.cacheService != null) {
            this.episode.cacheService.playItem("Podcast6530_cache.dat");
            if (this.episode.playlist != null) {
                AudioItem b = this.episode.playlist.getItem(this.episode.trackIndex);
                if (b != null) {
                    this.episode.updateStatus(b.getUri());
                    if (this.episode.audioService != null) {
                        // Download progress is refreshed only when the player is not already on
                        // this exact track, meaning its playlist differs or its index is not
                        // trackIndex; with no player bound it is refreshed too.
                        boolean z = this.episode.playlist.matches(this.episode.audioService.getPlaylist()) && this.episode.audioService.getTrackIndex() == this.episode.trackIndex;
                        if (!z) {
                            this.episode.updateDownloadProgress(b.getUri());
                        }
                    } else {
                        this.episode.updateDownloadProgress(b.getUri());
                    }
                }
                this.episode.updateMenuVisibility();
            }
        }
    }

    public void onServiceDisconnected(ComponentName componentName) {
        this.episode.cacheBound = false;
        this.episode.cacheService = null;
    }
}
