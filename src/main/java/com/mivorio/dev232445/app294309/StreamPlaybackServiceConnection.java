package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service to the stream screen and reconciles its playlist with the service's
 * list.
 */
final class StreamPlaybackServiceConnection implements ServiceConnection {
    private final Podcast6541 podcast;
    
    StreamPlaybackServiceConnection(Podcast6541 _podcast)
    {
        podcast = _podcast;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		// The binder must be a ServiceBinder, or this cast throws ClassCastException.
		podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.audioServiceBound = true;
        // If we have a playlist then hand it to the service unless the service
        // already holds an equal one
        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist servicelist = podcast.audioService.getPlaylist();
            // If the playlist is blank then assign the current list to the service.
            if (servicelist == null || servicelist.size() == 0) {
                // An empty or missing service list takes this screen's list, which is prepared and
                // keeps its positions in the cache.
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
            }
            // Otherwise, compare the service's list with the new one and if they match
            // use the service's playlist reference.
            else if (podcast.playlist.matches(servicelist)) {
                // The service's instance replaces the screen's so both share one list, and the
                // adapter follows it. A non-empty list with different items stays in the service.
                podcast.playlist = servicelist;
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicelist);
                }
            }
            
            podcast.startCacheLoadTask();
        }
        
        // We need the menu options to update
        podcast.invalidateOptionsMenu();
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
    	// Only the flag is cleared, and audioService still points at the disconnected service.
    	podcast.audioServiceBound = false;
    }
}
