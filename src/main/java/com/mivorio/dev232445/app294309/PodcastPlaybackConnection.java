/*
 * Binds the podcast screen to the audio service and aligns playlists. A service with an empty
 * playlist receives this screen's playlist, and a matching one is adopted and pushed to the list
 * adapter. In both cases the service is prepared and told to use the cache, and controls update. A
 * different, non-empty service playlist is left untouched.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastPlaybackConnection implements ServiceConnection {
	final Podcast6538 podcast;

	PodcastPlaybackConnection(Podcast6538 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
		podcast.serviceBound = true;

		if (podcast.playlist != null && podcast.audioService != null) {
			Playlist incoming = podcast.audioService.getPlaylist();
			if (incoming == null || incoming.size() == 0) {
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.prepare();

				podcast.audioService.setUseCache(true);
			}
			else if (podcast.playlist.matches(incoming)) {
				podcast.playlist = incoming;
				podcast.audioService.prepare();

				podcast.audioService.setUseCache(true);
				
				PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(incoming);
				}
			}
			podcast.updateControls();
		}
		// The options menu is rebuilt even when no playlist is loaded.
		podcast.invalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		podcast.serviceBound = false;
	}
}
