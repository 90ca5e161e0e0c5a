package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast6531$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6531 activity;

	public Podcast6531$PlaylistManagerReceiver(final Podcast6531 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			final boolean canUpdateAudioService = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlayOrder playOrder = this.activity.getPlaylistOrder();
			final Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playOrder);

				this.activity.updateServicePlaylist(this.activity.playlist);

				this.activity.refreshList(this.activity.getListView());
				this.activity.savePlaylist();

				if (canUpdateAudioService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reset();
				}

				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			this.activity.expandPlaylist();
		} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean canUpdateAudioService = this.activity.audioService != null
					&& (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlayOrder playOrder = this.activity.getPlaylistOrder();
			final Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");

			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlayOrder(playOrder);

				this.activity.updateServicePlaylist(this.activity.playlist);

				this.activity.refreshList(this.activity.getListView());

				if (canUpdateAudioService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.reset();
				}

				this.activity.invalidateOptionsMenu();
			}

			this.activity.hideRefreshing();
		} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.Podcast6531.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");

			if (statusString != null) {
				final LoadState status = LoadState.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshing();
					break;
				default:
					break;
				}
			}
		}
	}
}
