/*
 * Binds a Podcast6522_Episode screen to the audio cache service. On connect it stores the service,
 * sets cacheServiceBound and calls playItem with this screen's cache file name. It then refreshes
 * the download status of the item at trackIndex and, unless the playback service is already on
 * that track, its saved progress, before updating menu items. On disconnect it clears both the
 * flag and the reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection2 implements ServiceConnection {

    final Podcast6522_Episode episode;

    EpisodeCacheServiceConnection2(Podcast6522_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        EpisodeCacheServiceConnection2.this.episode.audioCache = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // The bound flag is set before the null check, so it is true even when getService returned
        // null. Everything after is skipped in that case.
        EpisodeCacheServiceConnection2.this.episode.cacheServiceBound = true;
        if(EpisodeCacheServiceConnection2.this.episode.audioCache != null)
        {
            EpisodeCacheServiceConnection2.this.episode.audioCache.playItem("Podcast6522_cache.dat");
            if(EpisodeCacheServiceConnection2.this.episode.playlist != null)
            {
                AudioItem audioitem = EpisodeCacheServiceConnection2.this.episode.playlist.getItem(EpisodeCacheServiceConnection2.this.episode.trackIndex);
                if(audioitem != null)
                {
                    EpisodeCacheServiceConnection2.this.episode.updateDownloadStatus(audioitem.getUri());
                    boolean isCurrentTrack;
                    // The track counts as current only when a playback service is bound, its
                    // playlist matches this screen's and its track index equals trackIndex.
                    if(EpisodeCacheServiceConnection2.this.episode.audioService != null && EpisodeCacheServiceConnection2.this.episode.playlist.matches(EpisodeCacheServiceConnection2.this.episode.audioService.getPlaylist()) && EpisodeCacheServiceConnection2.this.episode.audioService.getTrackIndex() == EpisodeCacheServiceConnection2.this.episode.trackIndex)
                        isCurrentTrack = true;
                    else
                        isCurrentTrack = false;
                    // updateProgress from the cache is applied only when the service is not on
                    // this track.
                    if(!isCurrentTrack)
                        EpisodeCacheServiceConnection2.this.episode.updateProgress(audioitem.getUri());
                }
                // Menu items are refreshed only when a playlist is present, even if no item exists
                // at trackIndex.
                EpisodeCacheServiceConnection2.this.episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        EpisodeCacheServiceConnection2.this.episode.cacheServiceBound = false;
        EpisodeCacheServiceConnection2.this.episode.audioCache = null;
    }
}
