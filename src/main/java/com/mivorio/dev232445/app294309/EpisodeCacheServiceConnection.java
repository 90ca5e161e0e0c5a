/*
 * Binds a Podcast6521_Episode screen to the cache service. On connect it refreshes the shown
 * track's status, restores that track's cached position unless the audio service is on the same
 * track, and updates the menu. On disconnect it clears the service and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection implements ServiceConnection {
    final Podcast6521_Episode episode;

    EpisodeCacheServiceConnection(final Podcast6521_Episode value) {
        this.episode = value;
    }

    public final void onServiceConnected(final ComponentName componentName,
        final IBinder serviceBinder) {
        this.episode.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
        this.episode.cacheBound = true;
        // If getService yields null, only the bound flag is set and nothing is refreshed.
        if (this.episode.cacheService != null) {
            this.episode.cacheService.playItem("Podcast6521_cache.dat");
            if (this.episode.playlist != null) {
                // trackIndex selects the episode's own track; a null item skips the status and
                // position steps, but the menu is still updated.
                AudioItem track = this.episode.playlist.getItem(this.episode.trackIndex);
                if (track != null) {
                    this.episode.refreshStatus(track.getUri());
                    boolean playing = false;
                    if (this.episode.audioService != null) {
                        // The track counts as playing only if the service holds the same playlist
                        // and sits on the same index; in that case the live position is kept
                        // instead of the cached one.
                        if (this.episode.playlist.matches(
                            this.episode.audioService.getPlaylist())
                            && this.episode.audioService.getTrackIndex() == this.episode.trackIndex) {
                            playing = true;
                        }
                    } else {
                        playing = false;
                    }
                    if (!playing) {
                        this.episode.updateCachedPosition(track.getUri());
                    }
                }
                this.episode.updateMenuItems();
            }
        }
    }

    public final void onServiceDisconnected(final ComponentName componentName) {
        this.episode.cacheBound = false;
        this.episode.cacheService = null;
    }
}
