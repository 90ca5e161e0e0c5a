/*
 * Fills in the episode screen's cache fields when the cache service binds and clears them when it
 * drops. On connecting, it calls playItem with the cache file name. For the current track it then
 * refreshes the cache state and, unless the audio service is on that very track of this playlist,
 * the stored position. Last, it updates the menu items. The episode's playlist, current track and
 * audio service must already be set for any of this to happen.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast6525_Episode screen to the cache service and, once connected, shows the
 * current track's cache state and stored position.
 */
final class AudioCacheConnection implements ServiceConnection {

    final Podcast6525_Episode episode;

    AudioCacheConnection(Podcast6525_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast expects a ServiceBinder that wraps an AudioCacheService.
        episode.audioCache = ((AudioCacheService) ((ServiceBinder) binder).getService());
        episode.cacheBound = true;
        if (episode.audioCache != null) {
            episode.audioCache.playItem("Podcast6525_cache.dat");
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.currentTrack);
                if (item != null) {
                    episode.updateCacheState(item.getUri());
                    // The stored position is shown unless the service is on this playlist and
                    // track, where the live position drives the seek bar.
                    if (episode.audioService == null || !episode.playlist.matches(episode.audioService.getPlaylist())
                            || episode.audioService.getTrackIndex() != episode.currentTrack) {
                        episode.updateProgressFromCache(item.getUri());
                    }
                }
                // The menu is refreshed even when the current index has no item in the playlist.
                episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
