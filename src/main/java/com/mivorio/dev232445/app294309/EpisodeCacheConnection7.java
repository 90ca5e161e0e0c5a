/*
 * Service connection that stores the bound AudioCacheService on a Podcast6536_Episode and syncs
 * the screen with the cache for the track at trackIndex. On connect it records the binding and
 * calls playItem with this screen's cache file name. It then refreshes that track's cache status,
 * loads the file's saved progress when the audio service isn't on that track, and updates the
 * download menu items. Disconnect clears the reference and the cacheBound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection7 implements ServiceConnection {
    final Podcast6536_Episode episode;

    EpisodeCacheConnection7(Podcast6536_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        boolean updateProgress = true;
        this.episode.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.episode.cacheBound = true;
        if (this.episode.audioCacheService != null) {
            this.episode.audioCacheService.playItem("Podcast6536_cache.dat");
            if (this.episode.playlist != null) {
                AudioItem audioItem = this.episode.playlist.getItem(this.episode.trackIndex);
                if (audioItem != null) {
                    this.episode.updateCacheStatus(audioItem.getUri());
                    if (this.episode.audioService != null) {
                        boolean samePlaylist = this.episode.playlist.matches(this.episode.audioService.getPlaylist());
                        // Saved progress is loaded only when the service is on a different
                        // playlist or track. For example, with the service at track 1 and
                        // trackIndex 2, the file's progress is loaded; at track 2 of the same
                        // playlist it is not.
                        if (!samePlaylist || this.episode.audioService.getTrackIndex() != this.episode.trackIndex) {
                            updateProgress = false;
                        }
                        if (!updateProgress) {
                            this.episode.updateProgressForFile(audioItem.getUri());
                        }
                    } else {
                        // With no audio service bound, saved progress is loaded unconditionally.
                        this.episode.updateProgressForFile(audioItem.getUri());
                    }
                }
                // The menu is refreshed even when no item exists at trackIndex.
                this.episode.updateDownloadMenuItems();
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.episode.cacheBound = false;
        this.episode.audioCacheService = null;
    }
}
