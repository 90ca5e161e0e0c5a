/*
 * Binds the episode screen to the audio cache service. On connection it stores the service and
 * calls playItem with the cache file name. If a playlist is loaded, it refreshes the shown track's
 * status and restores that track's position from the cache, unless the player is already on that
 * exact track. It then updates the options menu. On disconnect it drops both the service reference
 * and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection5 implements ServiceConnection {
    final Podcast6539_Episode podcast6539_Episode;

    EpisodeCacheServiceConnection5(final Podcast6539_Episode podcast6539_Episode) {
        this.podcast6539_Episode = podcast6539_Episode;
    }

    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.podcast6539_Episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast6539_Episode.cacheBound = true;
        if (this.podcast6539_Episode.audioCache != null) {
            this.podcast6539_Episode.audioCache.playItem("Podcast6539_cache.dat");
            if (this.podcast6539_Episode.playlist != null) {
                // trackIndex selects the track this screen shows; a null item skips the status and
                // position steps.
                final AudioItem item = this.podcast6539_Episode.playlist.getItem(this.podcast6539_Episode.trackIndex);
                if (item != null) {
                    this.podcast6539_Episode.refreshStatus(item.getUri());
                    if (this.podcast6539_Episode.audioService != null) {
                        boolean isCurrentTrack = false;
                        // The service's live position wins only when it plays this same playlist
                        // at this same index. Otherwise the cached position is shown.
                        if (this.podcast6539_Episode.playlist != null && this.podcast6539_Episode.playlist.matches(this.podcast6539_Episode.audioService.getPlaylist()) && this.podcast6539_Episode.audioService.getTrackIndex() == this.podcast6539_Episode.trackIndex) {
                            isCurrentTrack = true;
                        }
                        if (!isCurrentTrack) {
                            this.podcast6539_Episode.updateProgressFromCache(item.getUri());
                        }
                    } else {
                        this.podcast6539_Episode.updateProgressFromCache(item.getUri());
                    }
                }
                // This runs whenever a playlist is loaded, even when the shown item is null.
                this.podcast6539_Episode.updateOptionsMenuItems();
            }
        }
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.podcast6539_Episode.cacheBound = false;
        this.podcast6539_Episode.audioCache = null;
    }
}
