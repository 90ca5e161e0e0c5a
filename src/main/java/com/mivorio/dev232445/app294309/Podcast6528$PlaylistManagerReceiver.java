package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the manager. Repeat is forced off, the current play
 * order is applied, state is synced with the service and the adapter is refreshed.
 */
public class Podcast6528$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6528 activity;
	
	public Podcast6528$PlaylistManagerReceiver(Podcast6528 act) {
		activity = act;
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean samePlaylist = false;
			if(activity.audioService != null) {
				Playlist currentPlaylist = activity.audioService.getPlaylist();
				// Judged against the old playlist before it is replaced. A service with no
				// playlist counts as the same, so it takes the new one.
				samePlaylist = (currentPlaylist == null) || currentPlaylist.matches(activity.playlist);
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlayOrder();
			Playlist loaded = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if(loaded != null) {
				activity.playlist = loaded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncWithService(activity.playlist);
				activity.restoreListAdapter(activity.getListView());
				// A loaded list is written back at once. An expanded list was already saved by the
				// manager because of SAVE_AFTER_EXPANDING.
				activity.savePlaylistToFile();
				if(samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
		} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist was found, so the list is expanded from resources instead.
			activity.expandPlaylist();
		} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean samePlaylist = false;
			if(activity.audioService != null) {
				Playlist currentPlaylist = activity.audioService.getPlaylist();
				samePlaylist = (currentPlaylist == null) || currentPlaylist.matches(activity.playlist);
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlayOrder();
			Playlist expanded = (Playlist)intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if(expanded != null) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncWithService(activity.playlist);
				activity.restoreListAdapter(activity.getListView());
				if(samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
			activity.hideRefreshProgress();
		} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("com.mivorio.dev232445.app294309.Podcast6528.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if(statusStr != null) {
				// valueOf throws IllegalArgumentException for a status name it does not know.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch(status) {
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
