package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6521$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6521 activity;

	public Podcast6521$PlaylistManagerReceiver(final Podcast6521 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
			boolean audioIsPreparingToPlay = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlaybackOrder();
			Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.attachPlaylistToService(activity.playlist);
				activity.updateListAdapter (activity.getListView());
				activity.savePlaylist();
				if (audioIsPreparingToPlay) {
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
			boolean audioIsPreparingToPlay = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			
			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlaybackOrder();
			Playlist playlist = (Playlist) intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.attachPlaylistToService(activity.playlist);
				activity.updateListAdapter (activity.getListView());
				if (audioIsPreparingToPlay) {
					activity.audioService.setPlaylist (activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
			activity.hideProgress();
		}
		else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {
		}
		else if ("com.mivorio.dev232445.app294309.Podcast6521.PlaylistManager.broadcast.ERROR".equals (action)) {
			String value = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if (value != null) {
				LoadState state = LoadState.valueOf(value);
				switch (state) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
