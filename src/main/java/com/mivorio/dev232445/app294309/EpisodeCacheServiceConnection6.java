/*
 * Connects the episode screen to the audio cache service. Once bound, it loads the cache file,
 * shows the cache status of the item at trackIndex and, unless the playback service is on that
 * track, restores the saved position from the cache. Disconnecting clears both the flag and the
 * service reference.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection6 implements ServiceConnection {
    private final Podcast6540_Episode episode;
    
    EpisodeCacheServiceConnection6(Podcast6540_Episode _episode)
    {
        episode = _episode;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
        episode.cacheBound = true;
        if (episode.audioCache != null) {
            // The cache file loads first, so the status and progress reads below run against the
            // loaded data.
            episode.audioCache.loadCache("Podcast6540_cache.dat");
            
            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.trackIndex);
                if (item != null) {
                    String url = item.getUri();
                    // Get and display the cache status for the item
                    episode.updateCacheStatus(url);
                    
                    // If the service is playing this item, then do not update progress.
                    if (episode.audioService != null) {
                        // The service is on this episode only when its playlist matches and its
                        // track index equals trackIndex. For example, a matching list at index 2
                        // with trackIndex 3 gives false, so the cached position is shown.
                        boolean isbound = episode.playlist.matches(episode.audioService.getPlaylist());
                        isbound = isbound ? episode.audioService.getTrackIndex() == episode.trackIndex : false;
                        if (!isbound) {
                            episode.updateProgressFromCache(url);
                        }
                    }
                    // Update the progress based on the cached position
                    else {
                        episode.updateProgressFromCache(url);
                    }
                }
                // Menu items refresh whenever a playlist is set, even if the item at trackIndex is
                // null.
                episode.updateMenuItems();
            }
        }
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Unlike the list screen's cache connection, the reference is dropped too, so later null
        // checks on audioCache skip cache work.
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
