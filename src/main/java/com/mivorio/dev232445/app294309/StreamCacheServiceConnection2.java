package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for the stream screen. It loads its own cache file, separate from
 * Podcast6540_cache.dat.
 */
final class StreamCacheServiceConnection2 implements ServiceConnection {
    private final Podcast6541 podcast;
    
    StreamCacheServiceConnection2(Podcast6541 _podcast)
    {
        podcast = _podcast;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;
        podcast.audioCacheService.playItem("Podcast6541_cache.dat");
        if (podcast.audioService != null && podcast.playlist != null) {
        	if (podcast.playlist.matches(podcast.audioService.getPlaylist())) {
	        	// Keeping positions in the cache is switched on only when the service already holds
	        	// this screen's playlist.
	        	podcast.audioService.setUseCache(true);
	        }
        }
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
        	adapter.setStatusSource(podcast.audioCacheService);
        }
        
        podcast.startCacheLoadTask();        
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
		// The flag is cleared before the status source is dropped. The adapter then drops its
		// status source too, though audioCacheService keeps its reference.
		podcast.audioCacheBound = false;
        podcast.statusSource = null;
        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
        	adapter.setStatusSource(null);
        }
    }
}
