/*
 * Connects the episode screen to the audio cache service and brings the current track's stored
 * status and progress into the views. It calls playItem with a fixed name and looks up the item at
 * currentTrack. It refreshes that item's status, then its saved progress unless the audio service
 * is already playing that same track, and finally updates the download menu.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

    final Podcast6532_Episode episode;

    CacheConnection(Podcast6532_Episode component) {
        episode = component;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // The bound flag is set before the null check, so it is true even when getService returned
        // null.
        episode.cacheServiceBound = true;
        if (episode.audioCacheService != null) {
            final String receiverName = "Podcast6532_cache.dat";
            episode.audioCacheService.playItem(receiverName);
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null) {
                    episode.refreshStatus(item.getId());
                    if (episode.audioService != null) {
                        // When the service plays this playlist at currentTrack, the live position
                        // drives the views and the stored progress is skipped.
                        boolean state = (episode.playlist.matches(episode.audioService.getPlaylist())) && (episode.audioService.getTrackIndex() == episode.currentTrack);
                        if (!state) {
                            episode.refreshProgress(item.getId());
                        }
                    } else {
                        episode.refreshProgress(item.getId());
                    }
                }
                episode.updateDownloadMenu();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheServiceBound = false;
        episode.audioCacheService = null;
    }

}
