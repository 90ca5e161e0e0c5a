package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Receives PlaylistManager results for the owning activity. It installs loaded or expanded
 * playlists and hides the refresh spinner.
 */
public class Podcast6537$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast6537 activity;
	public Podcast6537$PlaylistManagerReceiver(Podcast6537 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the test compares the service's
			// playlist with the old one.
			boolean restartPlayer = (activity.audioService != null) 
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlayOrder();
			Parcelable parcel = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (parcel != null) {
				activity.playlist = (Playlist) parcel;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				// The loaded playlist is written back to the JSON file; the expanded one was
				// already saved by the manager.
				activity.savePlaylist();
				if (restartPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// If the stored playlist cannot be loaded, it is rebuilt from the resources by
			// expanding.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean restartPlayer = (activity.audioService != null) 
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlayOrder playOrder = activity.getPlayOrder();
			Parcelable parcel = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (parcel != null) {
				activity.playlist = (Playlist) parcel;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				if (restartPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.invalidateOptionsMenu();
			}
			// The spinner is hidden even when the broadcast carries no playlist.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Don't need to do anything
		} else if ("com.mivorio.dev232445.app294309.Podcast6537.PlaylistManager.broadcast.ERROR".equals(action)) {
			String esString = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if (esString != null) {
				// valueOf throws IllegalArgumentException for a status name that LoadState does
				// not define.
				LoadState state = LoadState.valueOf(esString);
				switch (state) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					// Do nothing
				}
			}
		}
	}
}
