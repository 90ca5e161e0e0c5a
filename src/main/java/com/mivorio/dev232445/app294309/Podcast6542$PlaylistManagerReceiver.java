package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED replace this screen's list and push it to the service. NOT_LOADED falls back
 * to expanding from resources. Progress is hidden after EXPANDED, even when the list is null, and
 * on ERROR_EXPANDING.
 */
public class Podcast6542$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6542 activity;
	
	public Podcast6542$PlaylistManagerReceiver(Podcast6542 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the list is replaced, so it compares against the old list. A service
			// without a playlist counts as a match.
			boolean wasMatch = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			
			RepeatMode oldRepeatMode = RepeatMode.OFF;
			ShuffleMode oldShuffleMode = this.activity.getShuffleMode();
			
			Playlist loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				
				// syncServicePlaylist then replaces this repeat mode with the service's when the
				// service holds a playlist.
				this.activity.playlist.setRepeatMode(oldRepeatMode);
				this.activity.playlist.setShuffleMode(oldShuffleMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				// A loaded list is saved again at once; an expanded one is not, since the manager
				// saves it after expanding.
				this.activity.savePlaylist();
				if (wasMatch) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}

				// Recomputes menu visibility, such as the current-track and refresh items, for the
				// new list.
				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.activity.expandPlaylist();
		} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasMatch = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			
			RepeatMode oldRepeatMode = RepeatMode.OFF;
			ShuffleMode oldShuffleMode = this.activity.getShuffleMode();
			
			Playlist expandedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (expandedPlaylist != null) {
				this.activity.playlist = expandedPlaylist;
				
				this.activity.playlist.setRepeatMode(oldRepeatMode);
				this.activity.playlist.setShuffleMode(oldShuffleMode);
				this.activity.syncServicePlaylist(this.activity.playlist);
				this.activity.refreshListAdapter(this.activity.getListView());
				if (wasMatch) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.reset();
				}

				this.activity.invalidateOptionsMenu();
			}
			this.activity.hideRefreshProgress();
		} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.Podcast6542.PlaylistManager.broadcast.ERROR".equals(action)) {
			PlaylistStatus status;
			String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
