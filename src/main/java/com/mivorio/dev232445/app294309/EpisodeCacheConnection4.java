/*
 * Stores the cache service on the episode screen when it binds and calls playItem with
 * "Podcast6531_cache.dat". It then refreshes the cache status of the shown track, restores its
 * progress from the cache where needed and updates the menu. Disconnecting clears both the
 * reference and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection4
implements ServiceConnection {
    final Podcast6531_Episode episode;

    EpisodeCacheConnection4(Podcast6531_Episode podcast6531_Episode) {
        this.episode = podcast6531_Episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to ServiceBinder, and audioCacheBound becomes true even when
        // getService returns null.
        this.episode.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
        this.episode.audioCacheBound = true;
        if (this.episode.audioCacheService != null) {
            this.episode.audioCacheService.playItem("Podcast6531_cache.dat");
            if (this.episode.playlist != null) {
                AudioItem audioItem = this.episode.playlist.getItem(this.episode.trackIndex);
                if (audioItem != null) {
                    this.episode.updateCacheStatus(audioItem.getUri());
                    if (this.episode.audioService != null) {
                        boolean samePlaylist = this.episode.playlist.matches(this.episode.audioService.getPlaylist());
                        // The cached position is only used when the service is not on this track
                        if (!samePlaylist || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                            this.episode.updateProgressFromCache(audioItem.getUri());
                        }
                    } else {
                        // With no audio service bound yet, the cached position is the only source
                        // for the progress display.
                        this.episode.updateProgressFromCache(audioItem.getUri());
                    }
                }
                // The menu is refreshed whenever the screen has a playlist, even if the item at
                // trackIndex is null.
                this.episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.episode.audioCacheBound = false;
        this.episode.audioCacheService = null;
    }
}
