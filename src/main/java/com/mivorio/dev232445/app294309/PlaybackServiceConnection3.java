package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service to the podcast screen and reconciles the screen's playlist with
 * whatever list the service already holds.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {
    private final Podcast6540 podcast;
    
    PlaybackServiceConnection3(Podcast6540 _podcast)
    {
        podcast = _podcast;
    }
    
	@Override
    public final void onServiceConnected(ComponentName cn, IBinder service) {
		// The binder is cast to ServiceBinder, so binding any other kind of service here throws
		// ClassCastException.
		podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        podcast.serviceBound = true;
        // If we have a playlist then hand it to the service unless the service
        // already holds an equal one
        if (podcast.playlist != null && podcast.audioService != null) {
            // A non-empty service list with different items is left in place, and the screen keeps
            // its own list.
            Playlist servicelist = podcast.audioService.getPlaylist();
            // If the playlist is blank then assign the current list to the service.
            if (servicelist == null || servicelist.size() == 0) {
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
            }
            // Otherwise, compare the service's list with the new one and if they match
            // use the service's playlist reference.
            else if (podcast.playlist.matches(servicelist)) {
                // Screen and service then share one list instance, and the adapter is repointed to
                // that same instance.
                podcast.playlist = servicelist;
                podcast.audioService.prepare();
                podcast.audioService.setUseCache(true);
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicelist);
                }
            }

            podcast.startCacheSync();
        }
        
        // We need the menu options to update
        podcast.invalidateOptionsMenu();
    }

	@Override
    public final void onServiceDisconnected(ComponentName arg0) {
    	// audioService keeps its reference, so serviceBound is what marks the link as gone.
    	podcast.serviceBound = false;
    }
}
