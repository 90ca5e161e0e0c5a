/*
 * Binding callback for the cache service on the episode screen. On connect it stores the service,
 * has it play the fixed cache item, and refreshes the status of the episode's current track. It
 * then restores saved progress unless the playback service is already on that same playlist and
 * track. On disconnect it clears both the service reference and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection3 implements ServiceConnection {
    final Podcast6528_Episode episode;

    EpisodeCacheConnection3(Podcast6528_Episode episode) {
        this.episode = episode;
    }

    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        episode.cacheBound = true;
        if (episode.cacheService == null) return;
        episode.cacheService.playItem("Podcast6528_cache.dat");
        if (episode.playlist != null) {
            AudioItem playlistItem = episode.playlist.getItem(episode.trackIndex);
            if (playlistItem != null) {
                String targetKey = playlistItem.getId();
                episode.refreshStatus(targetKey);
                // Without a playback service matchesPlayback stays false, so progress is always
                // restored from the cache in that case.
                boolean matchesPlayback = false;
                if (episode.audioService != null) {
                    boolean playlistMatches = episode.playlist.matches(episode.audioService.getPlaylist());
                    boolean trackMatches = episode.audioService.getTrackIndex() == episode.trackIndex;
                    matchesPlayback = playlistMatches && trackMatches;
                }
                if (!matchesPlayback) {
                    episode.restoreProgress(targetKey);
                }
            }
            // Menu items refresh whenever a playlist exists, even if the track lookup returned
            // null.
            episode.updateMenuItems();
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }
}
