/*
 * Binds a Podcast6524 episode screen to the audio cache service. On connect it stores the service,
 * marks it bound and opens the episode's cache data item. When a playlist is loaded, it refreshes
 * the selected track's status and updates the menu items. Disconnect clears the bound flag and the
 * service reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection3 implements ServiceConnection {
    final Podcast6524_Episode episode;

    EpisodeCacheServiceConnection3(Podcast6524_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        episode.cacheBound = true;
        if(episode.cacheService != null) {
            episode.cacheService.playItem("Podcast6524_cache.dat");
            if(episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if(item != null) {
                    episode.refreshStatus(item.getUri());
                    // Cached progress is applied only when there is no audio service, or when the
                    // service is not playing this playlist at the selected track. This way a live
                    // service position is not replaced by the stored one.
                    if(episode.audioService != null) {
                        boolean isCurrent = episode.playlist.matches(episode.audioService.getPlaylist()) && (episode.audioService.getTrackIndex() == episode.currentTrack) ? true : false;
                        if(!isCurrent) {
                            episode.updateCachedProgress(item.getUri());
                        }
                    }
                    else {
                        episode.updateCachedProgress(item.getUri());
                    }
                }

                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }
}
