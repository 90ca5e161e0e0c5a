package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio cache service, loads the stored cache file and makes the cache the adapter's
 * status source.
 */
final class CacheServiceConnection12 implements ServiceConnection {
    private final Podcast6540 podcast;
    
    CacheServiceConnection12(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.loadCache("Podcast6540_cache.dat");
        if (podcast.audioService != null && podcast.playlist != null) {
        	if (podcast.playlist.matches(podcast.audioService.getPlaylist())) {
	        	// Keeping positions in the cache is switched on only when the service already
	        	// holds this screen's own playlist.
	        	podcast.audioService.setUseCache(true);
	        }
        }
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
        	adapter.setStatusSource(podcast.audioCacheService);
        }
        
        podcast.startCacheSync();        
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
		// The flag is cleared and the cache store listener dropped. audioCacheService keeps its
		// reference.
		podcast.audioCacheBound = false;
        podcast.playlistLoader = null;
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
        	adapter.setStatusSource(null);
        }
    }
}
