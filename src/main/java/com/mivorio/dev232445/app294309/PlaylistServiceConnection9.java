package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection9 implements ServiceConnection {

	final Podcast6536 podcast;

	PlaylistServiceConnection9(Podcast6536 activity) {
		podcast = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
		podcast.serviceBound = true;

		Playlist svcPlaylist = null;

		// Make sure the activity has a playlist built.
		if (podcast.playlist != null && podcast.audioService != null) {
			// If so, get the service's playlist.
			svcPlaylist = podcast.audioService.getPlaylist();

			// A missing or empty service playlist is replaced by the local one; playback and the
			// auto-play setting follow.
			if (svcPlaylist == null || svcPlaylist.size() == 0) {
				// If the playlist is empty, set the local playlist and start
				// playing.
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.prepare();

				podcast.audioService.setUseCache(true);
			} else if (podcast.playlist.matches(svcPlaylist)) {
				// Use the service's playlist so both stay in sync.
				podcast.playlist = svcPlaylist;

				// A matching playlist is replaced by the service's own instance and handed to the
				// adapter, so the list and the service share one object. A differing playlist is
				// left with the service.
				podcast.audioService.prepare();

				podcast.audioService.setUseCache(true);

				PlaylistAdapter adapter = (PlaylistAdapter) podcast
						.getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(svcPlaylist);
				}
			}

			podcast.cacheLoadTask = new PlaylistRefreshTask4(podcast);
			podcast.cacheLoadTask.execute();
		}

		// The options menu is refreshed on every connect.
		podcast.invalidateOptionsMenu();
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		podcast.serviceBound = false;
	}
}
