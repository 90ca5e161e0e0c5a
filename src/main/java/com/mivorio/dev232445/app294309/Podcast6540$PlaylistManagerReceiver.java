package com.mivorio.dev232445.app294309;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles playlist manager results. LOADED and EXPANDED install the received playlist with repeat
 * off and the current play order, hand it to the audio service and redraw. NOT_LOADED starts a
 * fetch through expandPlaylist.
 */
public class Podcast6540$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast6540 podcast;

	public Podcast6540$PlaylistManagerReceiver(Podcast6540 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, since afterwards the comparison
			// would use the new playlist. It is true when the bound service has no playlist or one
			// of this screen's source.
			boolean playing = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
					podcast.audioService.getPlaylist().isSameSource(podcast.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;

			PlayOrder playOrder = podcast.getPlayOrder();

			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setPlayOrder(playOrder);
				podcast.attachPlaylist(podcast.playlist);

				podcast.refreshList(podcast.getListView());

				podcast.savePlaylist();

				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.prepareQueue();
				}

				podcast.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			podcast.expandPlaylist();
		} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playing = podcast.audioService != null && (podcast.audioService.getPlaylist() == null ||
					podcast.audioService.getPlaylist().isSameSource(podcast.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;

			PlayOrder playOrder = podcast.getPlayOrder();

			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				podcast.playlist = playlist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setPlayOrder(playOrder);
				podcast.attachPlaylist(podcast.playlist);

				podcast.refreshList(podcast.getListView());

				if (playing) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.prepareQueue();
				}

				podcast.invalidateOptionsMenu();
			}

			// Runs even when the playlist extra is absent, so the spinner does not stay on.
			podcast.hideRefreshProgress();
		} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev232445.app294309.Podcast6540.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev232445.app294309.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that LoadState does
				// not define.
				LoadState state = LoadState.valueOf(status);
				switch (state) {
				case ERROR_EXPANDING:
					podcast.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
