/*
 * Binds the audio service into a Podcast6534 activity. When the activity has a playlist, an empty
 * service playlist is replaced with it. A matching service playlist is adopted as the activity's
 * instance and handed to the list adapter, while a non-matching, non-empty one is left alone. Both
 * replacing and adopting prepare the service and enable cache use. The cache load starts whenever
 * a playlist and service exist, and the options menu is invalidated on every connect.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection8 implements ServiceConnection {
	final Podcast6534 activity;
	
	PlaylistServiceConnection8(final Podcast6534 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		final ServiceBinder audioBinder = (ServiceBinder) service;
		activity.audioService = (AudioService) audioBinder.getService();
		activity.serviceBound = true;
		if(activity.playlist != null && activity.audioService != null) {
			// Check what we are playing on the service already
			final Playlist current = activity.audioService.getPlaylist();
			if(current == null || current.size() == 0) {
				// Empty, bind our playlist
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.prepare();
				activity.audioService.setUseCache(true);
			} else {
				// The service already holds our playlist, adopt its instance
				if(activity.playlist.matches(current)) {
					
					// Replace old with active
					activity.playlist = current;
					
					activity.audioService.prepare();
					activity.audioService.setUseCache(true);
					
					
					final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if(adapter != null) {
						adapter.setPlaylist(current);
					}
				}
			}
			activity.startCacheLoad();
		}
		activity.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the flag is cleared; activity.audioService keeps its last reference.
		activity.serviceBound = false;
	}
}
