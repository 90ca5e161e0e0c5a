/*
 * Runs when the Podcast6542_Episode screen binds to the audio cache service. It stores the service
 * and calls playItem with a fixed file name. For the shown track it loads the cache status, and
 * the saved progress unless the audio service is already on that track, then refreshes the
 * controls. It reads audioService, which the audio connection sets, so the progress outcome
 * depends on which service connects first.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and fills in the track's status and saved progress.
 */
final class Episode6542CacheServiceConnection implements ServiceConnection {
    final Podcast6542_Episode episode;

    Episode6542CacheServiceConnection(Podcast6542_Episode activity) {
        episode = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder)service;
        episode.audioCacheService = (AudioCacheService)binder.getService();
        // Set before the null check, so cacheBound can be true while audioCacheService is null.
        episode.cacheBound = true;
        if(episode.audioCacheService != null) {
            episode.audioCacheService.playItem("Podcast6542_cache.dat");
            
            // Populate status and progress bar
            if(episode.playlist != null) {
                // Uses trackIndex, the track this screen shows, not the playlist's current index.
                AudioItem playlistItem = episode.playlist.getItem(episode.trackIndex);
                if(playlistItem != null) {
                    // Status always comes from the cache.
                    episode.updateStatusFor(playlistItem.getId());
                    if(episode.audioService != null) {
                        // Two steps: the playlists must match first, and only then is the
                        // service's track index compared with this screen's.
                        boolean isCurrentTrack = episode.playlist.matches(episode.audioService.getPlaylist());
                        if(isCurrentTrack) {
                            isCurrentTrack = episode.audioService.getTrackIndex() == episode.trackIndex;
                        }
                        // Saved progress is loaded only when the service is not on this track; the
                        // service updater handles the current one.
                        if(!isCurrentTrack) {
                            episode.updateProgressFor(playlistItem.getId());
                        }
                    } else {
                        // With no audio service bound yet, saved progress is always loaded from
                        // the cache.
                        episode.updateProgressFor(playlistItem.getId());
                    }
                }
                // Called only when a playlist exists.
                episode.updateControls();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        // Both the flag and the reference are cleared here, whereas a bind sets the flag even when
        // the service is null.
        episode.audioCacheService = null;
    }
}
