/*
 * Binds the episode screen to the audio cache service and refreshes the track's cache display on
 * connect. It stores the service, calls playItem with this screen's cache file name and, when
 * there is a playlist, updates the download status of the item at currentTrack. Cached progress is
 * shown only when the audio service is absent or is not already on that track, so a live position
 * is not overwritten. Disconnecting clears the service and the flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection5 implements ServiceConnection
{
    final Podcast6534_Episode episode;

    EpisodeCacheConnection5(final Podcast6534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.episode.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        // cacheConnected is set to true even when getService returns null.
        this.episode.cacheConnected = true;
        if (this.episode.audioCacheService != null) {
            this.episode.audioCacheService.playItem("Podcast6534_cache.dat");
            if (this.episode.playlist != null) {
                final AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
                if (item != null) {
                    this.episode.updateDownloadStatus(item.getUri());
                    if (this.episode.audioService != null) {
                        // loaded becomes true only when the service holds a matching playlist and
                        // its track index equals currentTrack; for example, a matching playlist at
                        // index 2 with currentTrack 3 still shows cached progress.
                        boolean loaded = false;
                        if (this.episode.playlist.matches(this.episode.audioService.getPlaylist())) {
                            loaded = false;
                            if (this.episode.audioService.getTrackIndex() == this.episode.currentTrack) {
                                loaded = true;
                            }
                        }
                        if (!loaded) {
                            this.episode.updateCachedProgress(item.getUri());
                        }
                    }
                    else {
                        this.episode.updateCachedProgress(item.getUri());
                    }
                }
                this.episode.updateOptionsMenu();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.episode.cacheConnected = false;
        this.episode.audioCacheService = null;
    }
}
