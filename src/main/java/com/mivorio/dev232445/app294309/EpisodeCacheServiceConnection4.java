/*
 * Connects the episode screen to the cache service, then refreshes the shown track's cache status,
 * its stored progress and the download menu items. Stored progress is applied only when the audio
 * service is not already on this exact track. In that case the progress tickers copy the live
 * position instead.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection4 implements ServiceConnection {
    final Podcast6526_Episode episode;

    EpisodeCacheServiceConnection4(Podcast6526_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        episode.cacheServiceBound = true;
        if(episode.cacheService != null) {
            // Called before any status reads, in the same order as CacheServiceConnection5.
            episode.cacheService.playItem("Podcast6526_cache.dat");
            if(episode.playlist != null) {
                // A null item skips the status and progress updates, but the menu items below are
                // still refreshed.
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if(item != null) {
                    episode.updateStatus(item.getUri());
                    boolean updateProgress = true;
                    if(episode.audioService != null) {
                        boolean isCurrentTrack = false;
                        if(episode.playlist.matches(episode.audioService.getPlaylist()) && episode.audioService.getTrackIndex() == episode.currentTrack)
                            isCurrentTrack = true;
                        if(isCurrentTrack)
                            updateProgress = false;
                    }
                    if(updateProgress)
                        episode.updateProgress(item.getUri());
                }
                episode.updateDownloadMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheServiceBound = false;
        episode.cacheService = null;
    }
}
