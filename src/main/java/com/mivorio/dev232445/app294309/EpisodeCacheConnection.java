/*
 * Binds a Podcast6523 episode screen to the audio cache service. On connect it stores the service,
 * marks it bound and opens the episode's cache data item. When a playlist is loaded, it then
 * refreshes the cache state of the selected track and updates the download menu. Disconnect clears
 * the bound flag and the service reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection implements ServiceConnection {
    final Podcast6523_Episode episode;

    EpisodeCacheConnection(Podcast6523_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        episode.cacheBound = true;
        if (episode.audioCacheService != null) {
            episode.audioCacheService.playItem("Podcast6523_cache.dat");
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null) {
                    episode.refreshCacheState(item.getUri());
                    // Saved progress is restored from the cache only when there is no audio
                    // service, or when the service is not on this playlist at the selected track.
                    // This keeps a track that is playing live from being overwritten by stored
                    // progress.
                    if (episode.audioService == null) {
                        episode.restoreCacheProgress(item.getUri());
                    } else {
                        boolean isCurrent = !episode.playlist.matches(episode.audioService.getPlaylist()) || (episode.audioService.getTrackIndex() != episode.currentTrack) ? false : true;
                        if (!isCurrent) {
                            episode.restoreCacheProgress(item.getUri());
                        }
                    }
                }

                episode.updateDownloadMenu();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.audioCacheService = null;
    }
}
