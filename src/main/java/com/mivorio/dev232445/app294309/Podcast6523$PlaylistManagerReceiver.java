package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for updates from the playlist manager (usually a service).
 */
public class Podcast6523$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6523 activity; 

	public Podcast6523$PlaylistManagerReceiver(Podcast6523 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean startedFromThis = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist)));

			RepeatMode repeatModeUsed = RepeatMode.OFF;

			PlayOrder playOrderUsed = activity.getOrderMode();

			Playlist loadedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST"); 
			if (loadedPlaylist != null) {
				// Replace the existing playlist with the loaded one.
				activity.playlist = loadedPlaylist;
				
		        // Start with the current repeat mode, play order.
		        activity.playlist.setRepeatMode(repeatModeUsed);
		        activity.playlist.setPlayOrder(playOrderUsed);

				activity.bindPlaylist(activity.playlist);

				// Refresh the adapter list
				activity.refreshList(activity.getListView());

				// Save the loaded playlist.
				activity.savePlaylist();
				
				if (startedFromThis) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist, expand it.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean startedFromThis = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().matches(activity.playlist)));

			RepeatMode repeatModeUsed = RepeatMode.OFF;

			PlayOrder playOrderUsed = activity.getOrderMode();

			Playlist expandedPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST"); 
			if (expandedPlaylist != null) {
				// Replace the existing playlist with the expanded version.
				activity.playlist = expandedPlaylist;
				
				// Set repeat mode, play order
				activity.playlist.setRepeatMode(repeatModeUsed);
		        activity.playlist.setPlayOrder(playOrderUsed);

				activity.bindPlaylist(activity.playlist);

				// Refresh the adapter list
				activity.refreshList(activity.getListView());
				
				if (startedFromThis) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refreshPlaylist();
				}
				activity.invalidateOptionsMenu();
			}

			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.mivorio.dev232445.app294309.Podcast6523.PlaylistManager.broadcast.ERROR".equals(action)) 
		{
			String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if (status != null) {
				LoadState state = LoadState.valueOf(status);
				switch (state)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
