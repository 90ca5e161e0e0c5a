/*
 * Binds an episode screen to the audio cache service and stores the service when the connection
 * comes up. It then calls playItem with the episode's cache file name, and if a playlist is loaded
 * it refreshes the track's status and the menu items. Saved progress is restored only when the
 * audio service is not already on this exact track, so a saved position is not applied over the
 * track the service holds. Disconnection clears the reference and the bound flag.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Podcast6520_Episode episode;

    CacheServiceConnection2(Podcast6520_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
        episode.audioCache = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        // The flag is set even when getService returns null; the null check below then skips all
        // further steps.
        episode.cacheServiceBound = true;

        if (episode.audioCache != null) {
            episode.audioCache.playItem("Podcast6520_cache.dat");
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.trackIndex);
                if (item != null) {
                    episode.refreshStatus(item.getId());

                    // active is true only when the audio service holds a matching playlist at the
                    // episode's track index; with no audio service it stays false, so progress is
                    // restored.
                    boolean active = false;
                    if (episode.audioService != null) {
                        active = episode.playlist.matches(episode.audioService.getPlaylist()) &&
                                episode.audioService.getTrackIndex() == episode.trackIndex;
                    }

                    if (!active) {
                        episode.restoreProgress(item.getId());
                    }
                }

                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheServiceBound = false;
        episode.audioCache = null;
    }
}
