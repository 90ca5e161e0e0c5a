/*
 * Reconciles the episode screen's playlist with the audio service once bound. With a local
 * playlist, it hands that playlist to the service if the service's playlist is empty or neither
 * preparing, playing nor paused, or it adopts the service's matching playlist. It then restarts
 * the ticker when the current track is paused. Without a local playlist, it adopts the service's
 * playlist only when the service reports status 2 and the playlist belongs to this screen.
 */
package com.mivorio.dev232445.app294309;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackConnection implements ServiceConnection {
	final Podcast6538_Episode episode;

	EpisodePlaybackConnection(Podcast6538_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
		
		if (episode.audioService != null) {
			episode.audioBound = true;
			episode.updateSeekBar();

			if (episode.playlist != null) {
				Playlist incoming = episode.audioService.getPlaylist();
				if (incoming == null || incoming.size() == 0) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.prepare();
				}
				else if (episode.playlist.matches(incoming)) {
					// Adopting the service's instance makes both sides share one playlist object
					// and its current index.
					episode.playlist = incoming;
				}
				else if (!(incoming.getState() == PlaybackState.Preparing ||
						incoming.getState() == PlaybackState.Playing ||
						incoming.getState() == PlaybackState.Paused)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.prepare();
				}
				
				episode.invalidateOptionsMenu();
				
				if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.trackIndex) {
					if (episode.audioService.state == PlaybackState.Paused) {
						AudioItem item = episode.playlist.getCurrentItem();
						if (item != null && item.isSameAs(episode.audioService.getCurrentItem())) {
							episode.startTicker();
						}
					}
				}
			}
			else {
				Playlist incoming = episode.audioService.getPlaylist();
				if (incoming != null && incoming.size() > 0 && episode.audioService.getStatus() == 2) {
					String pageName = episode.getClass().getName();
					// The playlist counts as this screen's when its activity class name equals
					// this class name, or when this class name contains the playlist id.
					if (pageName.equals(incoming.getActivityClassName()) || pageName.contains(incoming.getId())) {
						episode.playlist = incoming;
						episode.showTrack(episode.playlist.getCurrentIndex());
					}
				}
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		episode.audioBound = false;
		episode.audioService = null;
	}
}
